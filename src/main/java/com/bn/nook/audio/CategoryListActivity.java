/*
 * Screen that lists store categories page by page and opens a category, or a search, in
 * CategoryActivity. onCreate binds views, takes the injected StoreDatabase and requests page 1;
 * each page reaches onNext, which appends its categories to CategoryListAdapter and asks for the
 * next page while pages come back full. Row taps come back to onClick through the tags the adapter
 * set. Between onResume and onPause the activity also listens to the playback engine to show or
 * hide the mini player, and it reloads the list from page 1 when PromoComplete receives one
 * specific code.
 */
package com.bn.nook.audio;

import android.app.ActivityOptions;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.bn.nook.model.Category;
import com.bn.nook.model.Store;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.localytics.android.LocalyticsSession;

import javax.inject.Inject;

import rx.Observer;
import rx.Subscription;

public class CategoryListActivity extends MiniPlayerActivity implements View.OnClickListener, PromoCompleteListener, PlaybackListener, Observer<Store> {
	private static final String TAG = "CategoryListActivity";
	
	ListView listView;
	RelativeLayout emptyLayout;
	ProgressBar emptyProgress;
	FrameLayout playerFragment;
	FrameLayout mainLayout;
	@Inject StoreDatabase categoryDatabase;
	private PlayerFragment player;
	private LocalyticsSession localyticsSession;
	private PlaybackEngine pbEngine;
	/**
	 * Last page requested from categoryDatabase; set to 1 whenever loading starts over and raised
	 * only in onNext.
	 */
	private int page;
	/**
	 * Read from the launch intent and forwarded to each CategoryActivity opened from a row.
	 */
	private String accountId;
	private CategoryListAdapter adapter;
	/**
	 * Subscription of the newest page load; each loadStore call replaces it, so only the latest
	 * load can be unsubscribed.
	 */
	private Subscription request;
	private LocalyticsActivityLifecycleCallbacks lifecycleCallbacks;

	@Override
	public void PromoComplete(String promoCode) {
		// Any other code is ignored. The pending load is dropped first because onNext adds to
		// whatever adapter the list currently holds, so a late page from the old run would land in
		// the new adapter.
		if (promoCode.equals("FREELAUNCHPROMO")) {
			if (request != null) {
				request.unsubscribe();
			}
			adapter = new CategoryListAdapter(this, this);
	        listView.setAdapter(adapter);
	        page = 1;
			request = categoryDatabase.loadStore(page, CategoryListActivity.this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_list);
		
		pbEngine = NookAudio.audioEngine.getPlaybackEngine();
		
		localyticsSession = new LocalyticsSession(this.getApplicationContext());  // Context used to access device resources
		// Removed again in onDestroy, so each instance leaves none behind.
		lifecycleCallbacks = new LocalyticsActivityLifecycleCallbacks(localyticsSession);
		this.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
		localyticsSession.open();
		localyticsSession.upload();
		
		// Views must be bound and categoryDatabase injected before either is used below; both
		// fields stay null until these two calls.
		ButterKnife.inject(this);
		NookAudio.get(this).inject(this);
		
        //Need to set the listview to work behind the ActionBar without overlaying it.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
          {
        	// Example: an action bar resolving to 56 pixels gives the list a top padding of 76
        	// pixels.
        	int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        	 listView.setPadding(0, actionBarHeight + 20, 0, 0);
          }
        
		// The launch intent must carry extras; without them getExtras returns null and this line
		// throws.
		accountId = getIntent().getExtras().getString("com.bn.nook.audio.ACCOUNT");
		adapter = new CategoryListAdapter(this, this);
        listView.setAdapter(adapter);
        page = 1;
		request = categoryDatabase.loadStore(page, CategoryListActivity.this);
		
		// The same extras become the PlayerFragment's arguments.
		Bundle fragBundle = getIntent().getExtras();
        player = new PlayerFragment();
        player.setArguments(fragBundle);
        FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The fragment goes into the player_fragment container and is then handed, together with
		// both frames, to the inherited setters.
		ft.replace(R.id.player_fragment, player, "PLAYERFRAGMENT").commit();
		setPlayer(player);
		setMainframe(mainLayout);
		setPlayerFrame(playerFragment);
		
		// Paired with the unregister call in onDestroy.
		NookPromoManager.getShared().register(this);
	}
	
	@Override
	public void onDestroy() {
		NookPromoManager.getShared().unregister(this);
		// A page still loading no longer reaches this activity.
		request.unsubscribe();
		getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.category_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Search opens CategoryActivity with the search flag set, sliding in from the right on
		// Jelly Bean and later; older versions get the default transition.
		if (item.getItemId() == R.id.action_search) {
			Intent intent = new Intent(this, CategoryActivity.class);
			intent.putExtra("com.bn.nook.audio.EXTRA_INITIATE_SEARCH", true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				startActivity(intent,  ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
			} else {
				startActivity(intent);
			}
		} else {
			// Home closes this screen, yet the item is still passed to the superclass, whose
			// answer becomes the result.
			if (item.getItemId() == android.R.id.home) {
				finish();
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// These three tags are set on the row's text view by CategoryListAdapter.getView; the
		// casts assume String values.
		String id = (String)v.getTag(R.id.TAG_CATEGORY_ID);
		String name = (String)v.getTag(R.id.catName);
		String type = (String)v.getTag(R.id.catType_tag);
		Intent intent = new Intent(this, CategoryActivity.class);
		intent.putExtra("com.bn.nook.audio.EXTRA_CATEGORY_ID", id);
		intent.putExtra("com.bn.nook.audio.EXTRA_CATEGORY_NAME", name);
		intent.putExtra("com.bn.nook.audio.EXTRA_CATEGORY_TYPE", type);
		intent.putExtra("com.bn.nook.audio.ACCOUNT", accountId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
		} else {
			startActivity(intent);
		}
		
	}

	
	/**
	 * Plays the reverse slide on leaving, mirroring the slide used when opening CategoryActivity.
	 */
	@Override
	public void finish() {
		super.finish();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	public void onCompleted() {
	}

	@Override
	public void onError(Throwable e) {
		// Only logs; categories already appended stay in the list and no further page is
		// requested.
		Log.e(TAG, "Error getting categories: " + e.getMessage());
	}

	@Override
	public void onNext(Store store) {
		emptyProgress.setVisibility(View.GONE);
		// The adapter keys categories by id, so a category already seen on an earlier page
		// replaces that entry instead of adding a row.
		for (Category cat : store.categories) {
			((CategoryListAdapter)listView.getAdapter()).addCategory(cat);
		}
		((CategoryListAdapter)listView.getAdapter()).notifyDataSetChanged();
		// A full page means more may follow: a first page of exactly PAGE_SIZE categories requests
		// page 2, and a shorter page ends the chain. When the total is an exact multiple of
		// PAGE_SIZE, one extra empty page is requested and that ends it.
		if (store.categories.size() == StoreDatabase.PAGE_SIZE) {
			page++;
			request = categoryDatabase.loadStore(page, this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Engine callbacks reach this activity only while it is in the foreground.
		pbEngine.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		pbEngine.register(this);
		// Playback may have changed while the activity was paused, so visibility is recomputed on
		// every resume.
		updateMiniPlayer();
	}
	
	private void updateMiniPlayer() {
		PlaybackEngine pbe = NookAudio.audioEngine.getPlaybackEngine();
		try {
			// Playing, paused and preparing all count as active. If the engine throws, visibility
			// and padding stay as they were.
			if (pbe.isPlaying() || pbe.isPaused() || pbe.isPreparing()){
				showMiniPlayer();
				miniPlayerVisible(true);
			} else {
				hideMiniPlayer();
				miniPlayerVisible(false);
			}
		} catch (AudioEngineException e) {
			Log.e(TAG, "Error getting playback status.");
		}
	}
	
	
	@Override
	public void playbackStarted(String contentId, Integer part, Integer chapter) {
	}

	@Override
	public void playbackStopped(String contentId) {
	}

	@Override
	public void playbackPaused(String contentId) {
	}
	
	@Override
	public void playbackComplete(String contentId) {
		try {
			ContentUtils utils = new ContentUtils();
			Content content = utils.getContent(pbEngine.getCurrentContent(), true);
			// The current chapter counts as last only when both its chapter number and its part
			// number match the final entry of the content's chapter list.
			Chapter lastChapter = content.chapters.get(content.chapters.size() - 1);
			if (lastChapter.chapterNumber.equals(pbEngine.getCurrentChapter()) && lastChapter.partNumber.equals(pbEngine.getCurrentPart())) {  // This is the last chapter, close the full screen player
				collapsePlayer();
				// Hide the player after half a second
				uiHandler.postDelayed(hidePlayer, 500);
				// Recomputes mini player visibility and list padding from the engine state at
				// completion.
				updateMiniPlayer();
			}
		} catch (AudioEngineException e) {
			e.printStackTrace();
		}
	
	}
	
	@Override
	public void playerPlayed() {
	}

	@Override
	public void playbackProgressUpdate(String contentId, int part,
			int chapter, int duration, int position, int buffered) {
	}

	@Override
	public void playbackFailed(String contentId, int errorCode, String error) {
	}

	@Override
	public void playbackPreparing(String contentId, int part, int chapter) {
	}
	
	@Override
	public void seekComplete(String contentId) {
	}
	
	/**
	 * Reserves room at the bottom of the list for the mini player, posting the change to the UI
	 * thread whatever thread calls it; does nothing before the views are bound.
	 */
	public void miniPlayerVisible(final Boolean visible) {
		if (listView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (visible) {
						final float scale = getResources().getDisplayMetrics().density;
						// 72 dp converted to pixels and rounded: at density 2.0 that is 72 × 2 +
						// 0.5 = 144.5, cast to 144.
						int pixels = (int) (72 * scale + 0.5f);
						// Left, top and right padding are kept, so the action bar offset set in
						// onCreate survives.
						listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), pixels);
					} else {
						listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
					}
				}
			});
		}
	}
}
