/*
 * Builds the app settings screen from a preference XML resource, keeps three checkbox settings in
 * sync with the default shared preferences, and opens web pages or a feedback email when other
 * entries are tapped. onCreate looks up each preference and registers this fragment as its click
 * listener, and onPreferenceClick then dispatches on the preference key. Turning the message lock
 * off goes through a confirm-password dialog that calls back authenticationSuccess or
 * authenticationFailed. onCreateView binds the list so that miniPlayerVisible can pad it, and
 * onResume picks that padding from the playback engine state.
 */
package com.bn.nook.audio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.norleno.audioengine.AudioEngineProvider;
import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.util.FindawayLog;
import com.google.gson.Gson;
import com.stripe.android.model.Card;
import com.urbanairship.push.PushManager;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, AuthenticateListener {
	/**
	 * Filled in onCreate and read later for the version summary and for the diagnostics text.
	 */
	private PackageInfo packageInfo;
	private final static String TAG = "SettingsFragment";

	private Preference feedbackPreference;
	private Preference appTosPreference;
	private Preference storeTosPreference;
	private Preference privacyPreference;
	private Preference trademarksPreference;
	private Preference faqPreference;
	private CheckBoxPreference wifiPreference;
	private CheckBoxPreference passwordPreference;
	private Preference versionPreference;
	private CheckBoxPreference notificationPreference;



	/**
	 * Package-private so the view injector can assign it in onCreateView and null it on reset;
	 * miniPlayerVisible does nothing while it is null.
	 */
	ListView list;

	/**
	 * Assembles the plain-text body of the feedback email from stored login values, the saved card
	 * JSON, device build info, /data storage figures, the engine provider's row count and the
	 * connectivity state.
	 */
	private String getDiagnostics() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		
		Gson gson = new Gson();
		String cardJson = prefs.getString("com.bn.nook.audioCARD", null);
		// Gson returns null for a null string, so when no card was saved the profile name line
		// below is left out.
		Card card = gson.fromJson(cardJson, Card.class);
		
        StatFs statFs = new StatFs("/data");

		// Query over all rows of the audio engine provider; only the row count is used, as the
		// profile count, and the cursor is closed right after reading it.
		Cursor cursor = getActivity().getContentResolver().query(AudioEngineProvider.CONTENT_URI, null, null, null, null);
		
		
		String diagnostics = "NOOK Diagnostic Information:\n\n";
		
		diagnostics += "Login:\t" + prefs.getString("com.bn.nook.audio.EMAIL", "Not Logged In") + "\n";

		diagnostics += "\nApp Version:\t" + packageInfo.versionName;
		
		diagnostics += "\nModel:\t" + Build.MODEL;
		diagnostics += "\nSystem Name:\tAndroid";
		diagnostics += "\nSystem Version:\t" + Build.VERSION.RELEASE+" ("+Build.VERSION.SDK_INT+")";
		diagnostics += "\n";

		diagnostics += "\nLanguage:\t" + locale.toString();
		diagnostics += "\nCountry:\tUS";
		diagnostics += "\n";

		if (card != null && card.getName() != null) {
			diagnostics += "\nProfile Name:\t" + card.getName();
		}
		
		diagnostics += "\nProfile ID:\t" + prefs.getString("com.bn.nook.audio.CUSTOMER_ID", "Not Logged In");
		diagnostics += "\nProfile Count:\t" + cursor.getCount();
		cursor.close();
		diagnostics += "\n";
		diagnostics += "\nOrientation:\tPortrait";
		// Block counts are cast to long before multiplying so large volumes do not overflow int:
		// 3,000,000 blocks of 4096 bytes gives 12,288,000,000, well past the int limit of about
		// 2.1 billion.
		diagnostics += "\nFree Space:\t" + Math.abs((long) statFs.getAvailableBlocks() * statFs.getBlockSize());
		diagnostics += "\nTotal Space:\t" + Math.abs((long) statFs.getBlockCount() * statFs.getBlockSize());
		diagnostics += "\nNetwork Connection:\t" + Boolean.toString(isOnline());
		diagnostics += "\n";
		diagnostics += "\n";
		diagnostics += "(Enter your feedback below. Please do not remove any information above).\n\n";
		return diagnostics;
	}

	/**
	 * True when there is an active network that is connected or still connecting; having no active
	 * network counts as offline.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Called by the confirm-password dialog when the password is wrong: the lock is stored as on
	 * and the checkbox the user had cleared is ticked again.
	 */
	@Override
	public void authenticationFailed(){
		PreferenceManager.getDefaultSharedPreferences(getActivity())
		.edit()
		.putBoolean(getResources().getString(R.string.key_lock_messages), true)
		.commit();
		passwordPreference.setChecked(true);
	}
	/**
	 * Called once the password is confirmed; only here is the lock stored as off, so clearing the
	 * checkbox does not take effect without the password.
	 */
	@Override
	public void authenticationSuccess(){
		PreferenceManager.getDefaultSharedPreferences(getActivity())
		.edit()
		.putBoolean(getResources().getString(R.string.key_lock_messages), false)
		.commit();
		passwordPreference.setChecked(false);
	}

	/**
	 * Adds or removes bottom padding on the list so its last rows are not hidden under the mini
	 * player; the change is posted to the UI thread so callers on other threads can use it.
	 */
	public void miniPlayerVisible(final Boolean visible) {
		if (list!=null && getActivity()!=null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (visible) {
						// Set a non-zero bottom padding of 72dp to offset the miniplayer fragment
						int bottomPadding = (int)(72 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
						list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), bottomPadding);
					} else {
						list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), 0);
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before findPreference can locate them by key.
		addPreferencesFromResource(R.xml.settings);

		feedbackPreference = findPreference(getResources().getString(R.string.key_feedback));
		appTosPreference = findPreference(getResources().getString(R.string.key_app_tos));
		storeTosPreference = findPreference(getResources().getString(R.string.key_store_tos));
		privacyPreference = findPreference(getResources().getString(R.string.key_store_privacy));
		trademarksPreference = findPreference(getResources().getString(R.string.key_store_trademarks));
		faqPreference = findPreference(getResources().getString(R.string.key_faq));
		wifiPreference = (CheckBoxPreference) findPreference(getResources().getString(R.string.key_wifi));
		passwordPreference = (CheckBoxPreference) findPreference(getResources().getString(R.string.key_lock_messages));
		versionPreference = findPreference(getResources().getString(R.string.key_version));
		notificationPreference = (CheckBoxPreference) findPreference(getResources().getString(R.string.key_settings_notifications));
		try {
			packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			FindawayLog.e("SettingsFragment", "Error getting version name: " + e.getMessage());
		}

		versionPreference.setTitle("App Version");
		versionPreference.setSummary(packageInfo.versionName);

		feedbackPreference.setOnPreferenceClickListener(this);
		appTosPreference.setOnPreferenceClickListener(this);
		storeTosPreference.setOnPreferenceClickListener(this);
		privacyPreference.setOnPreferenceClickListener(this);
		trademarksPreference.setOnPreferenceClickListener(this);
		faqPreference.setOnPreferenceClickListener(this);
		wifiPreference.setOnPreferenceClickListener(this);
		passwordPreference.setOnPreferenceClickListener(this);
		notificationPreference.setOnPreferenceClickListener(this);

		// Each of the three checkboxes defaults to checked when no value has been stored yet.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
		Boolean useWifi = settings.getBoolean(getResources().getString(R.string.key_wifi), true);
		wifiPreference.setChecked(useWifi);

		Boolean requirePassword = settings.getBoolean(getResources().getString(R.string.key_lock_messages), true);
		passwordPreference.setChecked(requirePassword);
		
		Boolean notifications = settings.getBoolean(getResources().getString(R.string.key_settings_notifications), true);
		notificationPreference.setChecked(notifications);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// ButterKnife.inject must run on the inflated view before it is returned, since it fills
		// the list field that miniPlayerVisible pads.
		View v = inflater.inflate(R.layout.settingsfragment, null);
		ButterKnife.inject(this, v);
		return v;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(getResources().getString(R.string.key_app_tos))) {
			Intent terms = new Intent(getActivity(), WebViewActivity.class);
			terms.putExtra(getResources().getString(R.string.intent_url_title), getResources().getString(R.string.url_app_tos_title));
			startActivity(terms);
		}
		else if (preference.getKey().equals(getResources().getString(R.string.key_store_tos))){
			Intent storeTerms = new Intent(getActivity(), WebViewActivity.class);
			storeTerms.putExtra(getResources().getString(R.string.intent_url_title), getResources().getString(R.string.url_app_tos));
			startActivity(storeTerms);
		}
		else if (preference.getKey().equals(getResources().getString(R.string.key_store_privacy))) {
			Intent storePrivacy = new Intent(getActivity(), WebViewActivity.class);
			storePrivacy.putExtra(getResources().getString(R.string.intent_url_title), getResources().getString(R.string.url_app_privacy));
			startActivity(storePrivacy);
		}
		else if (preference.getKey().equals(getResources().getString(R.string.key_store_trademarks))) {
			Intent trademarks = new Intent(getActivity(), WebViewActivity.class);
			trademarks.putExtra(getResources().getString(R.string.intent_url_title), getResources().getString(R.string.url_app_trademarks));
			startActivity(trademarks);
		}
		else if (preference.getKey().equals(getResources().getString(R.string.key_faq))) {
			Intent faq = new Intent(getActivity(), WebViewActivity.class);
			faq.putExtra(getResources().getString(R.string.intent_url_title), getResources().getString(R.string.url_app_faq));
			startActivity(faq);
		}
		else if (preference.getKey().equals(getResources().getString(R.string.key_feedback))) {

			// ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject and
			// the diagnostics text are filled in beforehand.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
			Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.key_email_target));

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_email_subject));
			emailIntent.putExtra(Intent.EXTRA_TEXT, getDiagnostics());
			emailIntent.setData(uri);

			try {
				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.feedback_title)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), getResources().getString(R.string.error_feedback_no_activity), Toast.LENGTH_SHORT).show();
			}
		}
		else if (preference.getKey().equals(getResources().getString(R.string.key_wifi))){
			PreferenceManager.getDefaultSharedPreferences(getActivity())
			.edit()
			.putBoolean(getResources().getString(R.string.key_wifi), wifiPreference.isChecked())
			.commit();
		}
		else if (preference.getKey().equals(getResources().getString(R.string.key_lock_messages))){
			// Turning the lock on is saved directly; turning it off is only saved once the
			// password dialog reports success through authenticationSuccess, and
			// authenticationFailed restores it.
			if (passwordPreference.isChecked()){
				PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit()
				.putBoolean(getResources().getString(R.string.key_lock_messages), true)
				.commit();
			}
			else{
				ConfirmPasswordDialog.newInstance(this).show(getChildFragmentManager(), "ConfirmPassword");
			}
		}
		else if (preference.getKey().equals(getResources().getString(R.string.key_settings_notifications))) {
			PreferenceManager.getDefaultSharedPreferences(getActivity())
			.edit()
			.putBoolean(getResources().getString(R.string.key_settings_notifications), notificationPreference.isChecked())
			.commit();
			// Push delivery follows the stored notification setting right away.
			if (notificationPreference.isChecked()){
				PushManager.enablePush();
			}
			else{
				PushManager.disablePush();
			}
		}
		return false;
	}
	/**
	 * Pads the list for the mini player while playback is playing, paused or preparing; an engine
	 * error is only printed and leaves the padding as it was.
	 */
	@Override
	public void onResume(){
		super.onResume();
		PlaybackEngine playbackEngine = NookAudio.audioEngine.getPlaybackEngine();
		try {
			if (playbackEngine.isPlaying() || playbackEngine.isPaused() || playbackEngine.isPreparing()) {
				miniPlayerVisible(true);
			} else {
				miniPlayerVisible(false);
			}
		} catch (AudioEngineException e) {
			e.printStackTrace();
		}
	}
}
