/*
 * Shows one audiobook's detail screen and drives buying, sampling, downloading and playing it. A
 * CursorLoader over the audio engine's provider fills purchasedContent for an owned title, and a
 * storeDatabase subscription delivers storeContent through onNext. Each arrival posts
 * updateContentInfo, which fills text and covers, and updateUI, which picks button labels from
 * purchase, download and playback state. onClick dispatches on those labels, so they act as screen
 * state. Engine callbacks, registered in onResume and removed in onPause, repost updateUI. A
 * HandlerThread owns the static sample player, and the two animations zoom the cover between the
 * list thumbnail and this screen.
 */
package com.bn.nook.audio;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bn.nook.model.NookContent;
import com.bn.nook.model.Promo;
import com.bn.nook.util.OverScrollView;
import com.norleno.audioengine.AudioEngineProvider;
import com.norleno.audioengine.ContentListener;
import com.norleno.audioengine.DownloadEngine;
import com.norleno.audioengine.DownloadListener;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;
import com.google.gson.Gson;
import com.squareup.picasso.RequestCreator;
import com.stripe.android.model.Card;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

import rx.Observer;
import rx.Subscription;

public class DetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, CardListener, PurchaseListener, ContentListener,
		DownloadListener, PlaybackListener, Observer<NookContent> {
	/**
	 * Static, so every instance of this fragment shares one sample player. It is created and
	 * driven on mediaThread, while updateDownloadStatusUi reads isPlaying from the UI thread to
	 * choose between the Sample and Stop labels.
	 */
	static MediaPlayer mMediaPlayer;
	// Intent extra for the thumbnail size
	public static final String EXTRA_THUMB_HEIGHT = "com.bn.nook.audio.EXTRA_THUMB_HEIGHT";
	/**
	 * Screen position and size of the tapped thumbnail, read from getArguments. addPreDraw and
	 * runExitAnimation treat all four summing to 0 as having no thumbnail: they skip the zoom, and
	 * the exit case just finishes the activity.
	 */
	public static final String EXTRA_THUMB_LEFT = "com.bn.nook.audio.EXTRA_THUMB_LEFT";
	public static final String EXTRA_THUMB_TOP = "com.bn.nook.audio.EXTRA_THUMB_TOP";
	public static final String EXTRA_THUMB_WIDTH = "com.bn.nook.audio.EXTRA_THUMB_WIDTH";
	/**
	 * Loader id used by initLoader in onCreate and by restartLoader in updateContentId, so both
	 * calls address the same loader.
	 */
	private static final int DETAILS_LOADER = 12;
	private static final TimeInterpolator decelerator = new DecelerateInterpolator();
	private static final String TAG = "DetailsFragment";
	/**
	 * Durations in milliseconds. The zoom and the sheet slide use ANIM_DURATION; the backdrop fade
	 * uses FADE_DURATION and is chained after the zoom.
	 */
	private static final int ANIM_DURATION = 650;
	private static final int FADE_DURATION = 425;
	private static final TimeInterpolator accelerator = new AccelerateInterpolator();
	public static final String EXTRA_CONTENT_ID = "com.bn.nook.audio.EXTRA_CONTENT_ID";
	public static final String EXTRA_DETIALS_TYPE = "com.bn.nook.audio.EXTRA_DETAILS_TYPE";
	private DetailsActivity parent;
	private Handler delayedHandler;
	/**
	 * Formats megabytes with one decimal place. The pattern has no leading digit, so 0.5 shows as
	 * .5.
	 */
	DecimalFormat sizeFormat = new DecimalFormat("#.0");
	/**
	 * Turns the card JSON saved in preferences into a Card, so its last four digits can go to the
	 * confirm dialog. onCreate replaces it with a fresh instance.
	 */
	Gson gson = new Gson();

	/**
	 * Account id read from preferences in onCreate and passed to each download call and to the
	 * content reload after a purchase. It is null when nothing was stored.
	 */
	String accountId;
	SharedPreferences prefs;
	/**
	 * Price and card digits copied from storeContent and the saved card just before the confirm
	 * dialog is shown.
	 */
	Float mSalePrice;
	String mLast4;
	/**
	 * Id of the title shown. It keys the store subscription, the loader query and the three cover
	 * URLs, and updateContentId changes it in place.
	 */
	private String detailsContentId;
	/**
	 * Scale and offset that map fullCover onto the thumbnail. They are measured once in
	 * addPreDraw's pre-draw listener and reused by runExitAnimation to shrink the cover back to
	 * the same spot.
	 */
	float mWidthScale;
	float mHeightScale;
	int mTopDelta;
	int mLeftDelta;
	/**
	 * Screen height in pixels, set in onCreateView. The cover rests a quarter of it above its
	 * laid-out place, for example (-1 * 1920) / 4 = -480, and the scroll sheet starts a full
	 * height below.
	 */
	private int displayHeight;
	/**
	 * True while the description is expanded to full height. Only the collapse button in onClick
	 * toggles it.
	 */
	private boolean descriptionExposed = false;
	/**
	 * Callbacks from any thread post this to uiHandler, so updateDownloadStatusUi runs on the main
	 * thread. The isAdded check skips the run once the fragment has left its activity, when
	 * getActivity and resources are not usable.
	 */
	private Runnable updateUI = new Runnable() {
		@Override
		public void run() {
				if (isAdded()) {
					updateDownloadStatusUi();
				}
		}
	};
	/**
	 * URL last loaded into fullCover. Each run compares the wanted URL against it, so repeated
	 * posts of updateContentInfo do not restart the same image load.
	 */
	String imageString = "";
	/**
	 * True while the cover is at or moving to thumbnail size, so the smaller list image is shown.
	 * addPreDraw and runExitAnimation set it; the end of the enter animation clears it.
	 */
	Boolean useListImage = false;
	/**
	 * Uses purchasedContent before storeContent for the text fields, and returns early when
	 * neither has arrived, so posting it before any data has loaded does nothing.
	 */
	Runnable updateContentInfo = new Runnable() {
		@Override
		public void run() {
			if (isAdded()) {
				Content content = null;
				if (purchasedContent != null) {
					content = purchasedContent;
				} else if (storeContent != null) {
					content = storeContent;
				} else {
					return;
				}
				// Switches fullCover between the list and full images only when the wanted URL
				// differs from the one loaded. The list image is fitted to the view and shows a
				// transparent placeholder while it loads.
				if (useListImage && !imageString.equals(listImage)) {
					imageString = listImage;
					RequestCreator creator = NookAudio.picasso.load(imageString);
					creator.fit();
					creator.placeholder(R.drawable.transparent_background).error(R.drawable.transparent_background).into(fullCover, null);
				} else if (!useListImage && !imageString.equals(fullImage)) {
					imageString = fullImage;
					NookAudio.picasso.load(imageString).error(R.drawable.transparent_background).into(fullCover, null);
				}
				// Unlike the cover, the blurred backdrop is requested again on every run.
				NookAudio.picasso.load(blurredImage).error(R.drawable.transparent_background).into(blurredCover, null);
				title.setText(content.title);
				author.setText(ContentUtils.concatAttributeList(content.author).toUpperCase());
				genre.setText(content.genre);
				narrator.setText(ContentUtils.concatAttributeList(content.narrator));
				publisher.setText(content.publisher);
				runtime.setText(content.runtime);
				// content.size is in bytes, and dividing twice by 1024 gives megabytes. For
				// example, 52428800 bytes shows as 50.0MB.
				size.setText(sizeFormat.format(((float) content.size / 1024 / 1024)) + "MB");
				// Sets the percent scale that updateDownloadProgress fills.
				progress.setMax(100);
				// The description is HTML and is rendered through Html.fromHtml. A null
				// description leaves the previous text in place.
				if (content.description != null) {
					description.setText(Html.fromHtml(content.description));
				}
				((DetailsActivity) getActivity()).getSupportActionBar().setTitle(content.title);
			}

		}
	};
	/**
	 * Store listing delivered by onNext from the storeDatabase subscription. While
	 * purchasedContent is null it supplies the price, the sample URL and the data for the purchase
	 * dialogs.
	 */
	NookContent storeContent;
	/**
	 * The confirm dialog shown last, kept so that purchaseSuccess and purchaseFailed can dismiss
	 * it.
	 */
	private ConfirmPurchaseDialog mConfirmPurchaseDialog;
	// BIND ALL THE THINGS!
	@InjectView(R.id.details_title) TextView title;
	@InjectView(R.id.details_blurred_cover) ImageView blurredCover;
	@InjectView(R.id.details_cover) ImageView fullCover;
	@InjectView(R.id.details_readability_image) ImageView readabilityImage;
	@InjectView(R.id.details_author) TextView author;
	@InjectView(R.id.details_description) TextView description;
	@InjectView(R.id.details_pause_resume) Button pauseResumeButton;
	@InjectView(R.id.details_action_button) Button actionButton;
	@InjectView(R.id.details_secondary_button) Button secondaryButton;
	@InjectView(R.id.details_downloading_spinner) ProgressBar indeterminateSpinner;
	@InjectView(R.id.details_download_percentage) TextView percentage;
	@InjectView(R.id.details_download_progress) ProgressBar progress;
	@InjectView(R.id.details_genre) TextView genre;
	@InjectView(R.id.details_narrator) TextView narrator;
	@InjectView(R.id.details_publisher) TextView publisher;
	@InjectView(R.id.details_runtime) TextView runtime;
	@InjectView(R.id.details_size) TextView size;
	@InjectView(R.id.details_collapse_button) ImageButton collapseButton;
	@InjectView(R.id.details_metadata_container) LinearLayout metadataContainer;
	@InjectView(R.id.details_root_view) RelativeLayout movementContainer;
	@InjectView(R.id.details_progress_container) LinearLayout downloadLayout;
	@InjectView(R.id.details_scroll_view) OverScrollView scrollView;
	@InjectView(R.id.details_blurred_container) RelativeLayout blurredContainer;
	@InjectView(R.id.details_root_frame) FrameLayout detailsFrame;
	@InjectView(R.id.details_scroll_child) LinearLayout scrollChild;
	/**
	 * Set by the injector call at the start of onCreate, before the subscription uses it.
	 */
	@Inject StoreDatabase storeDatabase;
	
	/**
	 * A handy reference to the content we should be displaying, should one exist
	 */
	Content purchasedContent;
	/**
	 * Handler that exists so we can post runnables to the UI thread
	 */
	Handler uiHandler;
	/**
	 * Engine that manages downloads
	 */
	DownloadEngine dlEngine;
	/**
	 * Engine that manages playback
	 */
	private PlaybackEngine pbEngine;
	/**
	 * Common helper class that handles various tasks
	 */
	private ContentUtils contentUtils;
	/**
	 * ID of content currently playing
	 */
	private String currentlyPlayingContentId;
	/**
	 * Byte count for downloading book
	 */
	private long downloaded;
	/**
	 * Handler for Media Playback
	 */
	private Handler mediaHandler;
	/**
	 * Thread for MediaPlayer stuff
	 */
	private HandlerThread mediaThread;
	/**
	 * US-locale currency formatter built in updateDownloadStatusUi for the Buy label; for example,
	 * 14.99 shows as $14.99.
	 */
	private NumberFormat formatter;
	private DecimalFormat percentageFormat = new DecimalFormat("#");
	/**
	 * Cover URLs for the thumbnail, blurred and full variants. updateContentInfo chooses between
	 * the thumbnail and full images according to useListImage.
	 */
	String listImage;
	String blurredImage;
	String fullImage;
	/**
	 * Store-content subscription. onCreate, onResume and updateContentId assign a new one; onPause
	 * and updateContentId unsubscribe the current one.
	 */
	private Subscription subscription;

	/**
	 * Runs once the views exist, posted from onCreateView. With saved state or no thumbnail
	 * coordinates, it places the cover at its resting offset and shows the styled action bar at
	 * once. Otherwise it loads the list image and waits for the first pre-draw, when fullCover has
	 * a size and a screen position, to measure the zoom and start runEnterAnimation.
	 */
	final void addPreDraw(final Bundle savedInstanceState) {
		final int thumbnailTop = getArguments().getInt(EXTRA_THUMB_TOP);
		final int thumbnailLeft = getArguments().getInt(EXTRA_THUMB_LEFT);
		final int thumbnailWidth = getArguments().getInt(EXTRA_THUMB_WIDTH);
		final int thumbnailHeight = getArguments().getInt(EXTRA_THUMB_HEIGHT);

		// Both paths shift the blurred backdrop up by a quarter screen; only fullCover's placement
		// depends on whether the zoom runs.
		blurredCover.setTranslationY((-1 * displayHeight) / 4);
		Log.d(TAG, "thumb coords " + thumbnailTop + " " + thumbnailLeft + " " + thumbnailHeight + " " + thumbnailWidth);

		// A non-null saved state means the fragment is being recreated. The zoom is then skipped,
		// as it is when all four coordinates are 0.
		if (savedInstanceState != null || (thumbnailTop + thumbnailLeft + thumbnailHeight + thumbnailWidth) == 0) {
			fullCover.setTranslationY((-1 * displayHeight) / 4);
			((DetailsActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.arrow_back));
			((DetailsActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_gradient));
			// Looks up the platform's own action-bar title view by resource name. When the lookup
			// finds nothing, findViewById returns null and the text colour is left as it was.
			int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			TextView yourTextView = (TextView) getActivity().findViewById(titleId);
			if (yourTextView != null) yourTextView.setTextColor(getResources().getColor(R.color.details_description));
			((DetailsActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
			((DetailsActivity) getActivity()).getSupportActionBar().show();
			return;
		}

		// Only handle calculations if we know where to zoom back to
		useListImage = true;
		// Requests the thumbnail-sized image first, so the cover starts the zoom showing the same
		// image as the list row.
		uiHandler.post(updateContentInfo);
		ViewTreeObserver observer = fullCover.getViewTreeObserver();

		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed at once, so the measurement and the animation run for the first frame
				// only; returning true lets that frame draw.
				fullCover.getViewTreeObserver().removeOnPreDrawListener(this);
				// Figure out where the thumbnail and full size versions are, relative
				// to the screen and each other
				int[] screenLocation = new int[2];
				fullCover.getLocationOnScreen(screenLocation);
				// Offsets from fullCover's laid-out screen position to the thumbnail's. For
				// example, a thumbnail at (40, 300) and a cover at (100, 200) give deltas of (-60,
				// 100).
				mLeftDelta = thumbnailLeft - screenLocation[0];
				mTopDelta = thumbnailTop - screenLocation[1];
				// Scale factors to make the large version the same size as the thumbnail
				mWidthScale = (float) thumbnailWidth / fullCover.getWidth();
				mHeightScale = (float) thumbnailHeight / fullCover.getHeight();
				Log.d(TAG, "DELTA: (" + mLeftDelta + ", " + mTopDelta + ")");
				runEnterAnimation();
				return true;
			}
		});
	}

	/**
	 * Shows ErrorDialog as a child fragment; it is called from onClick on the main thread.
	 */
	private void displayErrorDialog(String header, String message) {
		ErrorDialog dialog = ErrorDialog.newInstance(header, message);
		dialog.show(getChildFragmentManager(), ErrorDialog.class.getSimpleName());
	}

	/**
	 * Toast helper for engine callbacks on any thread: it moves to the UI thread itself and logs
	 * the text at error level. getActivity must be non-null when it is called.
	 */
	private void displayMessage(final String message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "Displaying msg: " + message);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Hides only the spinner. updateDownloadStatusUi has already made the right buttons visible
	 * before it calls this.
	 */
	private void endIndeterminateTask() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				indeterminateSpinner.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Stops the sample and shows a toast. When called from playSample or the error listener it
	 * runs on mediaThread, so the toast is posted to the UI thread; the getActivity check skips
	 * the toast after the fragment detaches.
	 */
	final void mediaPlayerFailed() {
		stopSample();
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), "Playback Failed. " + getActivity().getResources().getString(R.string.sample_error),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Posts all player work to mediaThread, so prepare(), which blocks while the sample URL is
	 * fetched, stays off the UI thread. It pauses the engine's book playback first so the two do
	 * not play together, and it needs storeContent with a sampleUrl.
	 */
	final void playSample() {
		mediaHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The player is created once. Later calls reuse it after reset(), which returns
					// it to the idle state that setDataSource requires. The error listener is set
					// each time, as the player made in onCreate has none.
					if (mMediaPlayer == null) {
						mMediaPlayer = new MediaPlayer();
					} else {
						mMediaPlayer.reset();
					}
					mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
							mediaPlayerFailed();
							return true;
						}
					});
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					if (NookAudio.audioEngine.getPlaybackEngine().isPlaying()) {
						NookAudio.audioEngine.getPlaybackEngine().pause();
					}
					// When offline, mediaPlayerFailed runs inline here. The player is not playing,
					// so stopSample's stop step sets mMediaPlayer to null and the start below is
					// skipped.
					if (isOnline()) {
						mMediaPlayer.setDataSource(storeContent.sampleUrl);
						mMediaPlayer.prepare();
					} else {
						mediaPlayerFailed();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mediaPlayerFailed();
				}
				// After a failure in either branch, stopSample has already nulled the idle player
				// on this thread, so this check skips start.
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
			}
		});
	}

	/**
	 * Removes the three resume keys built from the content's _id. The next Play then starts at
	 * part, chapter and position 0 through the defaults in onClick; apply writes the change
	 * asynchronously.
	 */
	private void removeLastPlayedPosition() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(purchasedContent._id + "LAST_PART_PLAYED");
		editor.remove(purchasedContent._id + "LAST_CHAPTER_PLAYED");
		editor.remove(purchasedContent._id + "LAST_POSITION_PLAYED");
		editor.apply();
	}

	/**
	 * Changes the label only when it differs. The button fades out over 150 ms and back in over
	 * 150 ms, and the text is swapped through uiHandler after the first 150 ms, while the button
	 * is invisible. It can be called from any thread because the work runs through runOnUiThread.
	 */
	final void setPauseResumeTitle(final String title) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!pauseResumeButton.getText().toString().equals(title)) {
					ObjectAnimator anim = ObjectAnimator.ofFloat(pauseResumeButton, "alpha", 1.0f, 0.0f);
					anim.setDuration(150);
					anim.setRepeatCount(1);
					anim.setRepeatMode(ObjectAnimator.REVERSE);
					anim.start();
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pauseResumeButton.setText(title);
						}
					}, 150);
				}
			}
		});
	}

	/**
	 * Does nothing when the fragment is not visible. An earlier AddCardDialog found under the tag
	 * is removed in its own committed transaction before the new one is added to the back stack.
	 */
	private void showAddCardDialog() {
		if (isVisible()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			Fragment prev = getChildFragmentManager().findFragmentByTag(AddCardDialog.class.getSimpleName());
			if (prev != null) {
				ft.remove(prev).commit();
				// prev was not null, but we popped it, so instantiate a new ft;
				ft = getChildFragmentManager().beginTransaction();
			}
			ft.addToBackStack(null);
			AddCardDialog dialog = new AddCardDialog();
			dialog.show(ft, AddCardDialog.class.getSimpleName());
		}
	}

	/**
	 * Uses the same remove-then-show steps as showAddCardDialog and keeps the new dialog in
	 * mConfirmPurchaseDialog. oneClick and type are passed to the dialog unchanged.
	 */
	final void showConfirmDialog(String contentId, String title, String author, String last4, Float price, Boolean oneClick, String type) {
		if (isVisible()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			Fragment prev = getChildFragmentManager().findFragmentByTag(ConfirmPurchaseDialog.class.getSimpleName());
			if (prev != null) {
				ft.remove(prev).commit();
				// prev was not null, but we popped it, so instantiate a new ft;
				ft = getChildFragmentManager().beginTransaction();
			}
			ft.addToBackStack(null);
			mConfirmPurchaseDialog = ConfirmPurchaseDialog.newInstance(contentId, title, author, last4, price, oneClick, type);
			mConfirmPurchaseDialog.show(ft, ConfirmPurchaseDialog.class.getSimpleName());
		}
	}

	/**
	 * Busy state: the spinner is shown and both buttons are hidden. The buttons come back only
	 * when a later updateDownloadStatusUi run reaches a branch that sets them.
	 */
	final void startIndeterminateTask() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				indeterminateSpinner.setVisibility(View.VISIBLE);
				actionButton.setVisibility(View.GONE);
				secondaryButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Stops the engine only when it is on this title, compared by contentId, so another book that
	 * is playing is left alone. Engine errors are only printed.
	 */
	private void stopPlayback() {
		try {
			Log.d(TAG, "playing is " + (pbEngine.isPlaying() ? "TRUE" : "FALSE") + " and current is " + pbEngine.getCurrentContent() + " and " + purchasedContent.contentId);
			if (pbEngine.getCurrentContent() != null && pbEngine.getCurrentContent().equals(purchasedContent.contentId)) {
				pbEngine.stop();
			}
		} catch (AudioEngineException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates progress bar based on last known percentage completion
	 */
	private void updateDownloadProgress() {
		// Percent of bytes received, truncated; for example, 3,000,000 of 12,000,000 gives 25.
		final int percent = (int) (((float) downloaded / (float) purchasedContent.size) * 100f);
		// Posts only when the bar would change, which limits the UI posts to one per percent step.
		if (percent != progress.getProgress()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Negative percentages leave the bar and the label unchanged.
					if (percent < 0) {
						return;
					}
					progress.setProgress(percent);
					percentage.setText(percent + "%");
				}
			});
		}
	}

	/**
	 * Picks the buttons from state in a fixed order. With no data, or with a pending or finished
	 * purchase not yet found locally, it keeps the spinner. Unowned titles show Buy or Free with
	 * Sample or Stop. Owned titles are matched on downloadStatus, and Play or Pause depends on
	 * whether the engine is playing this _id. onClick compares against the labels set here. It
	 * touches views, so it runs on the main thread through updateUI.
	 */
	final void updateDownloadStatusUi() {
		getActivity().invalidateOptionsMenu();
		if (purchasedContent == null && storeContent == null) {
			startIndeterminateTask();
			return;
		} else if (purchasedContent == null && (prefs.getBoolean(storeContent.contentId + ".purchasing", false))) {
			startIndeterminateTask();
			return;
		} else if (purchasedContent == null && (prefs.getBoolean(storeContent.contentId + ".purchased", false))) {
			startIndeterminateTask();
			return;
		} else if (purchasedContent == null) {
			formatter = NumberFormat.getCurrencyInstance(Locale.US);
			// A price of exactly zero reads Free. onClick treats any label containing Buy or Free
			// as the purchase action.
			if (storeContent.salePrice == 0) {
				actionButton.setText("Free");
			} else {
				actionButton.setText("Buy " + formatter.format(storeContent.salePrice));
			}
			actionButton.setVisibility(View.VISIBLE);
			// The Sample or Stop label follows the shared player, so a sample that is already
			// playing shows Stop.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				secondaryButton.setText(getResources().getString(R.string.button_stop));
			} else {
				secondaryButton.setText(getResources().getString(R.string.button_sample));
			}
			secondaryButton.setVisibility(View.VISIBLE);
		} else if (purchasedContent.downloadStatus == DownloadStatus.DOWNLOADED) {
			try {
				if (pbEngine.getCurrentContent() != null && pbEngine.getCurrentContent().equals(purchasedContent._id) && pbEngine.isPlaying()) {
					actionButton.setText(getResources().getString(R.string.button_pause));
				} else {
					actionButton.setText(getResources().getString(R.string.button_play));
				}
			} catch (AudioEngineException e) {
				// If the engine throws, the button falls back to Play.
				actionButton.setText(getResources().getString(R.string.button_play));
			}
			actionButton.setVisibility(View.VISIBLE);
			downloadLayout.setVisibility(View.GONE);
			secondaryButton.setText(getResources().getString(R.string.button_delete));
			secondaryButton.setVisibility(View.VISIBLE);
			updateDownloadProgress();
		} else if (purchasedContent.downloadStatus == DownloadStatus.DOWNLOAD_REQUESTED || (purchasedContent.downloadStatus == DownloadStatus.DOWNLOADING)) {
			try {
				if (pbEngine.getCurrentContent() != null && pbEngine.getCurrentContent().equals(purchasedContent._id) && pbEngine.isPlaying()) {
					actionButton.setText(getResources().getString(R.string.button_pause));
				} else {
					actionButton.setText(getResources().getString(R.string.button_play));
				}
			} catch (AudioEngineException e) {
				actionButton.setText(getResources().getString(R.string.button_play));
			}
			actionButton.setVisibility(View.VISIBLE);
			downloadLayout.setVisibility(View.VISIBLE);
			setPauseResumeTitle(getActivity().getResources().getString(R.string.button_pause_download));
			secondaryButton.setText(getResources().getString(R.string.button_cancel));
			secondaryButton.setVisibility(View.VISIBLE);
			updateDownloadProgress();
		} else if (purchasedContent.downloadStatus == DownloadStatus.PAUSE_REQUESTED || purchasedContent.downloadStatus == DownloadStatus.PAUSED) {
			try {
				if (pbEngine.getCurrentContent() != null && pbEngine.getCurrentContent().equals(purchasedContent._id) && pbEngine.isPlaying()) {
					actionButton.setText(getResources().getString(R.string.button_pause));
				} else {
					actionButton.setText(getResources().getString(R.string.button_play));
				}
			} catch (AudioEngineException e) {
				actionButton.setText(getResources().getString(R.string.button_play));
			}
			actionButton.setVisibility(View.VISIBLE);
			downloadLayout.setVisibility(View.VISIBLE);
			setPauseResumeTitle(getActivity().getResources().getString(R.string.button_resume_download));
			secondaryButton.setText(getResources().getString(R.string.button_delete));
			secondaryButton.setVisibility(View.VISIBLE);
			updateDownloadProgress();
		} else {
			FindawayLog.d(TAG, "Download status is " + purchasedContent.downloadStatus.name());
			actionButton.setText(getResources().getString(R.string.button_download));
			actionButton.setVisibility(View.VISIBLE);
			downloadLayout.setVisibility(View.GONE);
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				secondaryButton.setText(getResources().getString(R.string.button_stop));
			} else {
				secondaryButton.setText(getResources().getString(R.string.button_sample));
			}
			secondaryButton.setVisibility(View.VISIBLE);
		}
		// Reached only by the branches that set the buttons; the early returns above leave the
		// spinner showing.
		endIndeterminateTask();
	}

	/**
	 * Called after a card has been saved. On the UI thread it reads the card back from preferences
	 * and opens the confirm dialog, which needs both the stored card JSON and storeContent.
	 */
	@Override
	public void cardAdded() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Show purchase dialog
				Boolean oneClick = prefs.getBoolean(getResources().getString(R.string.alwaysAsk), true);
				Card audioCard = gson.fromJson(prefs.getString("com.bn.nook.audioCARD", null), Card.class);
				mLast4 = audioCard.getLast4();
				mSalePrice = storeContent.salePrice;
				// The two branches differ only in the oneClick flag, which is the alwaysAsk
				// preference and defaults to true.
				if (oneClick) {
					showConfirmDialog(storeContent.contentId, storeContent.title, ContentUtils.concatAttributeList(storeContent.author), mLast4, mSalePrice, true, storeContent.type);
				} else {
					showConfirmDialog(storeContent.contentId, storeContent.title, ContentUtils.concatAttributeList(storeContent.author), mLast4, mSalePrice, false, storeContent.type);
				}
			}
		});

	}

	@Override
	public void cardUpdated() {

	}

	@Override
	public void contentError(Integer code, String message) {
	}

	/**
	 * Content changes from the engine refresh both the text fields and the buttons.
	 */
	@Override
	public void contentUpdated() {
		uiHandler.post(updateContentInfo);
		uiHandler.post(updateUI);
	}

	/**
	 * Each download and delete callback compares the id with purchasedContent.contentId. Events
	 * for other titles are ignored, and so are all events while purchasedContent is null.
	 */
	@Override
	public void deleteCompleted(String contentId) {
		if (purchasedContent != null && contentId.equals(purchasedContent.contentId)) {
			uiHandler.post(updateUI);
		}
	}

	@Override
	public void deleteFailed(String contentId, Integer code, String message) {
	}

	@Override
	public void downloadCancelled(String id) {
		if (purchasedContent != null && id.equals(purchasedContent.contentId)) {
			uiHandler.post(updateUI);
		}
	}

	@Override
	public void downloadComplete(String contentId, Integer partNumber, Integer chapterNumber) {
		// Only completion of the whole book, reported with null part and chapter numbers, shows
		// the toast; per-chapter completions do not.
		if (purchasedContent != null && contentId.equals(purchasedContent.contentId) && (partNumber == null && chapterNumber == null)) {
			displayMessage("Download Complete.");
			uiHandler.post(updateUI);
		}
	}

	@Override
	public void downloadFailed(String contentId, Integer code, String message) {
		if (purchasedContent != null && contentId.equals(purchasedContent.contentId)) {
			displayMessage("Download failed: " + message);
			uiHandler.post(updateUI);
		}
	}

	@Override
	public void downloadPaused(String id) {
		if (purchasedContent != null && id.equals(purchasedContent.contentId)) {
			uiHandler.post(updateUI);
		}
	}

	@Override
	public void downloadStarted(String id, Integer pNumber, Integer cNumber) {
		if (purchasedContent != null && id.equals(purchasedContent.contentId)) {
			uiHandler.post(updateUI);

		}
	}

	/**
	 * Stores downloadedSize for updateDownloadProgress, which divides it by purchasedContent.size.
	 */
	@Override
	public void downloadStatus(String contentId, Long size, Long downloadedSize) {
		if (purchasedContent != null && contentId.equals(purchasedContent.contentId)) {
			this.downloaded = downloadedSize;
			updateDownloadProgress();
		}
	}

	/**
	 * True when an active network is connected or connecting; playSample checks it before fetching
	 * a sample.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Sets the scroll view's bottom padding to 72dp when visible is true and to 0 otherwise,
	 * keeping the other three sides. It returns early before the views are bound or once the
	 * fragment has detached.
	 */
	public void miniPlayerVisible(final Boolean visible) {
		if (scrollView == null || getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				if (visible) {
					// 72dp of padding, rounded to the nearest pixel
					int px = (int) (getResources().getDisplayMetrics().density * 72.0f + 0.5f);
					scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), px);
				} else {
					scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), 0);
				}
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		parent = (DetailsActivity) getActivity();
	}

	/**
	 * Dispatches on the view id and, for actionButton and secondaryButton, on the label shown, so
	 * the labels set by updateDownloadStatusUi decide which action runs. A label that matches no
	 * branch does nothing.
	 */
	@Override
	public void onClick(View v) {

		if ((v.getId() == actionButton.getId()) && (actionButton.getText().toString().equals(getResources().getString(R.string.button_download)))) {
			Log.d(TAG, "Checking out " + purchasedContent.contentId + "...");
			// A new download may start only while fewer than two are active; otherwise an error
			// dialog is shown instead.
			if (dlEngine.getCurrentDownloads().size() < 2) {
				// The Wi-Fi preference defaults to true. When it is set and Wi-Fi is not
				// connected, the download starts only after the user confirms the dialog.
				Boolean wifiRequired = prefs.getBoolean(getResources().getString(R.string.key_wifi), true);
				ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiRequired && !wifiNetwork.isConnected()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startIndeterminateTask();
							dlEngine.download(purchasedContent.contentId, null, accountId);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setTitle(R.string.dialog_wifi_required_message);
					builder.setMessage(R.string.dialog_wifi_required_message_verbose);
					builder.create().show();
				} else {
					startIndeterminateTask();
					dlEngine.download(purchasedContent.contentId, null, accountId);
				}
			} else {
				displayErrorDialog(getActivity().getResources().getString(R.string.header_download_limit), getActivity().getResources().getString(R.string.message_download_limit));
			}
		} else if (v.getId() == actionButton.getId() && (actionButton.getText().toString().equals(getResources().getString(R.string.button_play)))) {
			try {
				// Resumes only when the engine is paused on this same title. Otherwise it stops
				// any sample and starts playback at the saved part, chapter and position, each
				// defaulting to 0.
				if (pbEngine.isPaused() && pbEngine.getCurrentContent().equals(purchasedContent._id)) {
					pbEngine.resume();
				} else {
					stopSample();
					pbEngine.play(purchasedContent._id, prefs.getInt(purchasedContent._id + "LAST_PART_PLAYED", 0), prefs.getInt(purchasedContent._id + "LAST_CHAPTER_PLAYED", 0),
							prefs.getInt(purchasedContent._id + "LAST_POSITION_PLAYED", 0));
				}
			} catch (AudioEngineException e) {
				Log.e(TAG, "Exception calling play. " + e.getMessage());
				uiHandler.post(updateUI);
			}
			uiHandler.post(updateUI);
		} else if (v.getId() == actionButton.getId() && (actionButton.getText().toString().equals(getResources().getString(R.string.button_pause)))) {
			pbEngine.pause();
		} else if (v.getId() == secondaryButton.getId()) {
			Log.d(TAG, "Secondary clicked. It says " + secondaryButton.getText());
			// The label is flipped before the work is posted, so a second tap reaches the Stop
			// branch and stopSample even while the sample is still preparing.
			if (secondaryButton.getText().toString().equals(getResources().getString(R.string.button_sample))) {
				secondaryButton.setText(getResources().getString(R.string.button_stop));
				playSample();
			} else if (secondaryButton.getText().toString().equals(getResources().getString(R.string.button_stop))) {
				secondaryButton.setText(getResources().getString(R.string.button_sample));
				stopSample();
			} else if (secondaryButton.getText().toString().equals(getResources().getString(R.string.button_delete))) {
				// Delete stops this title's playback, resets progress to 0, removes the files
				// through the engine and clears the resume position. The spinner stays until a
				// deleteCompleted callback posts updateUI.
				startIndeterminateTask();
				stopPlayback();
				downloaded = 0;
				updateDownloadProgress();
				dlEngine.delete(purchasedContent.contentId);
				removeLastPlayedPosition();
			} else if (secondaryButton.getText().toString().equals(getResources().getString(R.string.button_cancel))) {
				// Cancel takes the same steps for a download in progress, through dlEngine.cancel.
				stopPlayback();
				startIndeterminateTask();
				dlEngine.cancel(purchasedContent.contentId);
				removeLastPlayedPosition();
				downloaded = 0;
				updateDownloadProgress();
			}
		} else if (v.getId() == actionButton.getId() && (actionButton.getText().toString().contains("Buy") || actionButton.getText().toString().contains("Free"))) {
			// Confirm that a card is entered
			if (prefs.getString("com.bn.nook.audioCARD", null) != null) {
				// A card saved under this preference key lets the purchase go straight to
				// confirmation; the price and the last four digits are read again on every tap.
				mSalePrice = storeContent.salePrice;
				Card audioCard = gson.fromJson(prefs.getString("com.bn.nook.audioCARD", null), Card.class);
				mLast4 = audioCard.getLast4();
				// Check one click status
				Boolean oneClick = prefs.getBoolean(getResources().getString(R.string.alwaysAsk), true);
				Log.d(TAG, "Need to Purchase book " + storeContent.title);
				if (oneClick) {
					showConfirmDialog(storeContent.contentId, storeContent.title, ContentUtils.concatAttributeList(storeContent.author), mLast4, mSalePrice, true,
							storeContent.type);
				} else {
					showConfirmDialog(storeContent.contentId, storeContent.title, ContentUtils.concatAttributeList(storeContent.author), mLast4, mSalePrice, false,
							storeContent.type);
				}
			} else {
				// With no saved card, the add-card dialog is shown, and cardAdded continues the
				// purchase once the card is stored.
				showAddCardDialog();
			}
		} else if (v.getId() == pauseResumeButton.getId()) {
			Log.d(TAG, "Pause button clicked. Status is currently " + purchasedContent.downloadStatus.name());
			// Resume repeats the Download checks, the download limit and the Wi-Fi confirmation,
			// and switches the label to Pause download once the download starts. Any other label
			// pauses this title's download and switches the label to Resume download.
			if (pauseResumeButton.getText().toString().equals(getActivity().getResources().getString(R.string.button_resume_download))) {
				if (dlEngine.getCurrentDownloads().size() < 2) {
					Boolean wifiRequired = prefs.getBoolean(getResources().getString(R.string.key_wifi), true);
					ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiRequired && !wifiNetwork.isConnected()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startIndeterminateTask();
								dlEngine.download(purchasedContent.contentId, null, accountId);
								setPauseResumeTitle(getActivity().getResources().getString(R.string.button_pause_download));
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setTitle(R.string.dialog_wifi_required_message);
						builder.setMessage(R.string.dialog_wifi_required_message_verbose);
						builder.create().show();
					} else {
						startIndeterminateTask();
						dlEngine.download(purchasedContent.contentId, null, accountId);
						setPauseResumeTitle(getActivity().getResources().getString(R.string.button_pause_download));
					}
				} else {
					displayErrorDialog(getActivity().getResources().getString(R.string.header_download_limit), getActivity().getResources().getString(R.string.message_download_limit));
				}
			} else {
				dlEngine.pause(purchasedContent.contentId);
				setPauseResumeTitle(getActivity().getResources().getString(R.string.button_resume_download));
			}
		} else if (v.getId() == collapseButton.getId()) {
			// Collapsing fixes the description at 100dp and gives the metadata block a 60dp top
			// margin without the BELOW rule. Expanding lets the description wrap its full text and
			// places the metadata below it. At density 3.0 these are 300 and 180 pixels.
			if (descriptionExposed) {
				float scale = getResources().getDisplayMetrics().density;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) metadataContainer.getLayoutParams();
				// An anchor of 0 removes the BELOW rule.
				params.addRule(RelativeLayout.BELOW, 0);
				params.setMargins(0, (int) (60 * scale), 0, 0);
				metadataContainer.setLayoutParams(params);
				description.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (100 * scale)));
				descriptionExposed = false;
				collapseButton.setImageResource(R.drawable.ic_expand_more_grey600_36dp);
			} else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) metadataContainer.getLayoutParams();
				params.addRule(RelativeLayout.BELOW, R.id.details_description);
				params.setMargins(0, 0, 0, 0);
				metadataContainer.setLayoutParams(params);
				description.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				descriptionExposed = true;
				collapseButton.setImageResource(R.drawable.ic_expand_less_grey600_36dp);
			}
		}
	}

	@Override
	public void onCompleted() {

	}

	/**
	 * The order matters. Injection must come before storeDatabase is used, and uiHandler, prefs
	 * and contentUtils are set before the subscription and the loader are started. The media
	 * thread is started here, and its first player is created on that thread rather than on the UI
	 * thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NookAudio.get(getActivity()).inject(this);
		mediaThread = new HandlerThread("MediaPlayer Thread");
		mediaThread.start();
		mediaHandler = new Handler(mediaThread.getLooper());
		mediaHandler.post(new Runnable() {
			@Override
			public void run() {
				mMediaPlayer = new MediaPlayer();
			}
		});
		// Bound to the main looper explicitly, so runnables posted from engine callbacks on other
		// threads run on the UI thread.
		uiHandler = new Handler(Looper.getMainLooper());
		detailsContentId = getArguments().getString(EXTRA_CONTENT_ID);
		// When the system property is set, it replaces the store base path. Each URL is that base,
		// then the content id, then a suffix resource for the variant.
		listImage = System.getProperty("nook.cover.url", getString(R.string.store_base_path)) + detailsContentId + getResources().getString(R.string.thumbnail_details_suffix);
		blurredImage = System.getProperty("nook.cover.url", getString(R.string.store_base_path)) + detailsContentId + getResources().getString(R.string.blurred_suffix);
		fullImage = System.getProperty("nook.cover.url", getString(R.string.store_base_path)) + detailsContentId + getResources().getString(R.string.full_suffix);
		contentUtils = new ContentUtils();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		accountId = prefs.getString("com.bn.nook.audio.ACCOUNT", null);
		Log.d(TAG, "Need details for content id " + detailsContentId);
		subscription =  storeDatabase.subscribeToContent(detailsContentId, this);
		// Starts the provider query for this content id: onCreateLoader builds it and
		// onLoadFinished receives the result.
		getLoaderManager().initLoader(DETAILS_LOADER, getArguments(), this);
		dlEngine = NookAudio.audioEngine.getDownloadEngine();
		pbEngine = NookAudio.audioEngine.getPlaybackEngine();
		gson = new Gson();
	}

	/**
	 * Queries the audio engine's content provider for rows whose contentId equals
	 * detailsContentId, passed as a selection argument instead of being put into the SQL text.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Log.d(TAG, "Querying for " + detailsContentId);
		String[] where = { detailsContentId };
		return new CursorLoader(getActivity(), AudioEngineProvider.CONTENT_URI, null, "contentId = ?", where, null);
	}

	/**
	 * Inflates, binds and wires the views, then measures the screen for the scroll layout.
	 * addPreDraw is deferred by one post, so the action bar is hidden and the views are attached
	 * before the zoom is prepared.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		/**
		 * Inflate the view
		 */
		View v = inflater.inflate(R.layout.layout_details_frame, container, false);
		/**
		 * Inject the views
		 */
		ButterKnife.inject(this, v);
		/**
		 * Set on click listeners for the buttons
		 */
		actionButton.setOnClickListener(this);
		secondaryButton.setOnClickListener(this);
		pauseResumeButton.setOnClickListener(this);
		collapseButton.setOnClickListener(this);
		/**
		 * Animate layout changes of the core view
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Animates size changes of child views, as when the description expands or collapses;
			// the CHANGING type exists from API 16.
			movementContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		}
		/**
		 * Get the display height to set the minimum height of the LinearLayout inside the scroll view, so that it fills the screen
		 */
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		displayHeight = outMetrics.heightPixels;
		float density = getResources().getDisplayMetrics().density;


		Point size = new Point();
		display.getSize(size);
		// 200dp in pixels. On a 1920 px screen at density 3.0, the scroll child is at least 1920 -
		// 600 = 1320 px tall.
		float px = 200 * (density);

		scrollChild.setMinimumHeight(displayHeight - ((int) px));

		/**
		 * Set the blurred and full cover containers and screen metrics so that the image can be offset appropriately for scrolling
		 */
		scrollView.setBlurredContainer(blurredContainer);
		scrollView.setBlurredImage(blurredCover);
		scrollView.setFullImage(fullCover);
		scrollView.setScreenHeight(displayHeight);
		scrollView.setScreenWidth(outMetrics.widthPixels);

		/**
		 * Ensure the scroll view is scroll-able even if the content doesn't overflow the view
		 */
		scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		/**
		 * Animate the cover image if available
		 */
		delayedHandler = new Handler();
		// delayedHandler uses the looper of the thread it is created on, here the main one. The
		// getActivity check skips the work if the fragment has detached by the time it runs.
		delayedHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					((DetailsActivity) getActivity()).getSupportActionBar().hide();
					addPreDraw(savedInstanceState);
				}
			}
		});

		return v;
	}

	/**
	 * Store subscription errors are only logged; if no store content has arrived, the screen stays
	 * on the spinner.
	 */
	@Override
	public void onError(Throwable e) {
		Log.e(TAG, "Exception getting content: " + e.getLocalizedMessage());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// When the title exists locally, the first row fills purchasedContent; with no rows, the
		// previous value is kept. Both refreshes are posted either way, so storeContent alone can
		// drive the screen.
		if (data.moveToFirst()) {
			try {
				purchasedContent = contentUtils.cursorToContent(data, false);
				Log.d(TAG, "LOADER finished! Got content " + purchasedContent.title + " UPDATING UI AFTER LOADER FINISHED!");
			} catch (AudioEngineException e) {
				Log.d(TAG, "Exception getting content: " + e.getMessage());
			}
		}
		uiHandler.post(updateContentInfo);
		uiHandler.post(updateUI);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Replaced with an empty Content rather than null, so later reads see an object with
		// Content's default field values.
		purchasedContent = new Content();
	}

	/**
	 * Each store emission replaces storeContent and refreshes both the text and the buttons
	 * through posts, whatever thread the subscription delivers on.
	 */
	@Override
	public void onNext(NookContent t) {
		storeContent = t;
		Log.d(TAG, "Loaded store content with name: " + t.title);
		uiHandler.post(updateContentInfo);
		uiHandler.post(updateUI);
	}

	/**
	 * Unregisters from the three engines and cancels the subscription, so no callbacks arrive
	 * while the fragment is paused; onResume restores both.
	 */
	@Override
	public void onPause() {
		super.onPause();
		pbEngine.unregister(this);
		dlEngine.unregister(this);
		NookAudio.audioEngine.getContentEngine().unregister(this);
		if (subscription != null) {
			subscription.unsubscribe();
		}
	}

	/**
	 * Shows the spinner until the next refresh, registers the listeners again and resubscribes. It
	 * then sets the bottom padding according to whether the engine is playing, paused or
	 * preparing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startIndeterminateTask();
		pbEngine.register(this);
		dlEngine.register(this);
		NookAudio.audioEngine.getContentEngine().register(this);
		subscription =  storeDatabase.subscribeToContent(detailsContentId, this);
		try {
			if (pbEngine.isPlaying() || pbEngine.isPaused() || pbEngine.isPreparing()) {
				miniPlayerVisible(true);
			} else {
				miniPlayerVisible(false);
			}
		} catch (AudioEngineException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		// Stops any sample once the screen is no longer visible.
		stopSample();
	}

	/**
	 * Ends the media thread that onCreate started, after the stop that onStop posted.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Posted, so the media thread quits after the stop already queued (quitSafely needs API 18).
		mediaHandler.post(new Runnable() {
			@Override
			public void run() {
				Looper.myLooper().quit();
			}
		});
	}
	/**
	 * Each playback callback only posts updateUI, which reads the engine state again; contentId is
	 * not checked, so events for any title refresh the buttons.
	 */
	@Override
	public void playbackComplete(String contentId) {
		uiHandler.post(updateUI);
	}

	@Override
	public void playbackFailed(String contentId, int code, String message) {
		uiHandler.post(updateUI);
	}

	@Override
	public void playbackPaused(String contentId) {
		uiHandler.post(updateUI);
	}

	@Override
	public void playbackPreparing(String contentId, int partNumber, int chapterNumber) {
		uiHandler.post(updateUI);
	}

	@Override
	public void playbackProgressUpdate(String contentId, int part, int chapter, int duration, int position, int buffered) {

	}

	@Override
	public void playbackStarted(String contentId, Integer partNumber, Integer chapterNumber) {
		uiHandler.post(updateUI);
	}

	@Override
	public void playbackStopped(String contentId) {
		uiHandler.post(updateUI);
	}

	/**
	 * Dismisses the confirm dialog, shows the failure dialog and refreshes, which brings back the
	 * Buy button from storeContent.
	 */
	@Override
	public void purchaseFailed(String contentId, String error) {
		mConfirmPurchaseDialog.dismiss();
		PurchaseFailedDialog dialog = new PurchaseFailedDialog();
		dialog.show(getChildFragmentManager(), PurchaseFailedDialog.class.getSimpleName());
		uiHandler.post(updateContentInfo);
		uiHandler.post(updateUI);
	}

	@Override
	public void purchaseStarted(String contentId, String message) {
		// Hides the buttons until a later refresh runs.
		startIndeterminateTask();
	}

	/**
	 * Records a Purchase event through the activity's session, with the screen, the purchase type
	 * and, when known, the retail ISBN, then uploads it. It asks the content engine to reload the
	 * account's content, dismisses the confirm dialog, and shows either the promo dialog or a
	 * toast. The spinner stays on until refreshed data arrives.
	 */
	@Override
	public void purchaseSuccess(String contentId, final String title, final String code) {
		HashMap<String, String> dimensions = new HashMap<String, String>();
		dimensions.put("Current Screen", "PDP");
		dimensions.put("Purchase type", "Buy");
		if (storeContent != null && storeContent.retailIsbn != null) {
			dimensions.put("EAN", storeContent.retailIsbn);
		}
		((NookBaseActivity) getActivity()).localyticsSession.tagEvent("Purchase", dimensions);
		((NookBaseActivity) getActivity()).localyticsSession.upload();
		NookAudio.audioEngine.getContentEngine().loadContent(accountId, null, null);
		if (mConfirmPurchaseDialog != null) {
			mConfirmPurchaseDialog.dismiss();
		}
		// Only this promo code gets the redemption dialog, and its message depends on how many
		// free titles remain.
		if (code != null && code.equals("FREELAUNCHPROMO")) {
			final Promo promo = NookPromoManager.getShared().promoForString(code);
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String promoMessage = "";
						if (promo.limit == promo.used) {
							promoMessage = "Thanks again for downloading NOOK Audiobooks, we hope you enjoy your two free titles. Happy listening!";
						} else {
							String pluralityOfBooks = "";
							// The word is plural unless exactly one title remains. For example,
							// limit 3 and used 2 give "1 more free audiobook", while limit 3 and
							// used 1 give "2 more free audiobooks".
							if ((promo.limit - promo.used) > 1 || (promo.limit - promo.used) == 0) {
								pluralityOfBooks = "audiobooks";
							} else {
								pluralityOfBooks = "audiobook";
							}
							promoMessage = "You can still select " + (promo.limit - promo.used) + " more free " + pluralityOfBooks + " from the free launch promotion!";
						}
						// Confirm and deny act the same: the promo is marked complete only when
						// used has reached the limit.
						ConfirmActionDialog dialog = ConfirmActionDialog.newInstance("Promo Redeemed", promoMessage, "Okay", new ConfirmationListener() {
							@Override
							public void onConfirm() {
								if (promo.limit == promo.used) {
									NookPromoManager.getShared().completePromo(code);
								}
							}

							@Override
							public void onDeny() {
								if (promo.limit == promo.used) {
									NookPromoManager.getShared().completePromo(code);
								}
							}
						});
						dialog.hideCancel();
						dialog.show(getChildFragmentManager(), ConfirmActionDialog.class.getSimpleName());
					}
				});
			}
		} else {
			displayMessage(title + " successfully purchased.");
		}
		startIndeterminateTask();
	}

	/**
	 * Places fullCover at the thumbnail's spot and size, pivoted at its top-left so that scale and
	 * translation match screen coordinates. It then zooms the cover to full size, a quarter screen
	 * up, while the scroll sheet slides up from a full screen below. The blurred backdrop fades in
	 * once the zoom ends.
	 */
	public void runEnterAnimation() {
		fullCover.setPivotX(0);
		fullCover.setPivotY(0);
		fullCover.setScaleX(mWidthScale);
		fullCover.setScaleY(mHeightScale);
		fullCover.setTranslationX(mLeftDelta);
		fullCover.setTranslationY(mTopDelta);

		blurredContainer.setAlpha(0);
		blurredCover.setAlpha(0);
		scrollView.setTranslationY(displayHeight);

		fullCover.animate().setDuration(ANIM_DURATION).scaleX(1).scaleY(1).translationX(0).translationY((-1 * displayHeight) / 4).setInterpolator(decelerator).setStartDelay(0);
		blurredContainer.animate().setDuration(FADE_DURATION).alpha(1f).setInterpolator(decelerator).setStartDelay(ANIM_DURATION);
		blurredCover.animate().setDuration(FADE_DURATION).alpha(1f).setInterpolator(decelerator).setStartDelay(ANIM_DURATION);
		scrollView.animate().translationY(0).setInterpolator(decelerator).setDuration(ANIM_DURATION).setStartDelay(0);


		// Runs after 650 + 425 = 1075 ms, when every animation has ended. It swaps in the full
		// image and restyles and shows the action bar, and the activity check skips this once the
		// fragment has detached.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				useListImage = false;
				if (getActivity() != null) {
					detailsFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.details_window_bg_open));
					((DetailsActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.arrow_back));
					((DetailsActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_gradient));
					int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
					TextView yourTextView = (TextView) getActivity().findViewById(titleId);
					if (yourTextView != null) yourTextView.setTextColor(getResources().getColor(R.color.details_description));
					((DetailsActivity) getActivity()).getSupportActionBar().show();
					uiHandler.post(updateContentInfo);
				}
			}
		}, ANIM_DURATION + FADE_DURATION);
	}

	/**
	 * Reverses the enter zoom. The backdrop fades out first; after 425 ms the cover shrinks back
	 * to the measured thumbnail spot over 650 ms while the sheet slides down. Without thumbnail
	 * coordinates it finishes the activity directly and endAction never runs. The scale and delta
	 * fields must already hold values from addPreDraw's measurement.
	 */
	public void runExitAnimation(final Runnable endAction) {
		int thumbnailTop = getArguments().getInt(EXTRA_THUMB_TOP);
		int thumbnailLeft = getArguments().getInt(EXTRA_THUMB_LEFT);
		int thumbnailWidth = getArguments().getInt(EXTRA_THUMB_WIDTH);
		int thumbnailHeight = getArguments().getInt(EXTRA_THUMB_HEIGHT);
		if ((thumbnailTop + thumbnailLeft + thumbnailHeight + thumbnailWidth) == 0) {
			if (getActivity() != null) {
				getActivity().finish();
			}
			return;
		}
		fullCover.setPivotX(0);
		fullCover.setPivotY(0);
		((DetailsActivity) getActivity()).getSupportActionBar().hide();
		// Switches back to the thumbnail image, so the shrinking cover ends showing what the list
		// row shows.
		useListImage = true;
		uiHandler.post(updateContentInfo);
		detailsFrame.setBackgroundColor(getResources().getColor(R.color.details_window_bg));
		fullCover.animate().setDuration(ANIM_DURATION).scaleX(mWidthScale).scaleY(mHeightScale).translationX(mLeftDelta).translationY(mTopDelta).setInterpolator(accelerator)
				.setStartDelay(FADE_DURATION);
		blurredContainer.animate().setDuration(FADE_DURATION).alpha(0f).setInterpolator(accelerator).setStartDelay(0);
		blurredCover.animate().setDuration(FADE_DURATION).alpha(0f).setInterpolator(accelerator).setStartDelay(0);
		scrollView.animate().translationY(displayHeight).setInterpolator(accelerator).setDuration(ANIM_DURATION).setStartDelay(FADE_DURATION);

		// Runs endAction at 425 + 650 + 50 = 1125 ms, 50 ms after the last animation ends.
		uiHandler.postDelayed(endAction, ANIM_DURATION + FADE_DURATION + 50);

	}

	@Override
	public void seekComplete(String contentId) {
		uiHandler.post(updateUI);
	}

	/**
	 * A playing sample is stopped and the player kept; an idle player is dropped, so playSample
	 * builds a new one. The player is touched on mediaThread only, so a stop from another thread
	 * runs there after a sample still being prepared. A label reading Stop is set back to Sample.
	 */
	public void stopSample() {
		Runnable stop = new Runnable() {
			@Override
			public void run() {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				} else if (mMediaPlayer != null) {
					mMediaPlayer = null;
				}
			}
		};
		// Runs inline when already on mediaThread, as from mediaPlayerFailed, so the player is
		// cleared before playSample's next step checks it.
		if (Looper.myLooper() != mediaHandler.getLooper()) {
			mediaHandler.post(stop);
		} else {
			stop.run();
		}
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (secondaryButton.getText().toString().equals(getResources().getString(R.string.button_stop))) {
						secondaryButton.setText(getResources().getString(R.string.button_sample));
					}
				}
			});
		}
	}
	/**
	 * Switches the screen to another title without recreating it. It rebuilds the cover URLs,
	 * swaps the store subscription and restarts the loader, whose results then refresh the views.
	 * purchasedContent and storeContent keep the old title's values until new data arrives, and
	 * the fragment must be attached because this reads resources.
	 */
	public void updateContentId(String id){
		this.detailsContentId = id;
		listImage = System.getProperty("nook.cover.url", getString(R.string.store_base_path)) + detailsContentId + getResources().getString(R.string.thumbnail_details_suffix);
		blurredImage = System.getProperty("nook.cover.url", getString(R.string.store_base_path)) + detailsContentId + getResources().getString(R.string.blurred_suffix);
		fullImage = System.getProperty("nook.cover.url", getString(R.string.store_base_path)) + detailsContentId + getResources().getString(R.string.full_suffix);
		Log.d(TAG, "Need details for content id " + detailsContentId);
		if (this.subscription != null) {
			this.subscription.unsubscribe();
		}
		subscription =  storeDatabase.subscribeToContent(detailsContentId, this);
		getLoaderManager().restartLoader(DETAILS_LOADER, getArguments(), this);
	}

}
