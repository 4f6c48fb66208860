/*
 * Records listening as ListenedEvent spans, keeps them in SharedPreferences as JSON so they
 * survive restarts, and uploads them in batches to a tracking server. listenToSecond extends the
 * open event or starts a new one, moving finished events into eventList. Every five minutes
 * uploadListened runs on a dedicated HandlerThread. It moves eventList into a batch, posts the
 * batch with a key from getKey, puts the batch back on failure, saves the result and schedules the
 * next run. The methods that change currentEvent and eventList synchronize on the tracker, so
 * listening calls do not interleave with the upload thread moving events.
 */
package com.norleno.audioengine;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.norleno.audioengine.model.ListenedEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class ListeningTracker {

	private ArrayList<ListenedEvent> eventList;
	private static final int MAX_EVENT_LENGTH = 60;
	private ListenedEvent currentEvent;
	private String sessionId;

	/**
	 * Field initializers run before this body, so uploadHandlerThread already exists when it is
	 * started. Saved events are loaded first, then the first upload is scheduled UPLOAD_INTERVAL
	 * later.
	 */
	public ListeningTracker(String sessionId) {
		uploadHandlerThread.start();
		uploadHandler = new Handler(uploadHandlerThread.getLooper());
		this.sessionId = sessionId;
		getUUID();
		loadEvents();
		// When no list was saved, Gson returns null for the empty default string, so an empty list
		// is used instead.
		if (eventList == null) {
			eventList = new ArrayList<ListenedEvent>();
		}
		// A restored open event with no audiobook_id is dropped rather than extended.
		if (currentEvent != null && (currentEvent.audiobook_id == null || currentEvent.audiobook_id.equals(""))) {
			currentEvent = null;
		}
		uploadHandler.postDelayed(uploadDelayed, UPLOAD_INTERVAL);
	}

	/**
	 * Reads the stream line by line and adds "\n" after each line, so non-empty output ends with a
	 * newline. On an IOException it returns what was read so far, and it closes the stream in
	 * every case.
	 */
	String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Closes the open event and queues it for upload; it does nothing when no event is open.
	 */
	synchronized void endCurrentEvent() {
		if (currentEvent != null) {
			currentEvent.end();
			eventList.add(currentEvent);
			currentEvent = null;
		}
	}

	/**
	 * If dailyID is null, sends GET /keys with the session id. A 200 response is parsed as
	 * AEKeyResponse, partner_name is stored for the upload bundle, and key is returned. Any other
	 * status or an IOException returns an empty string. If dailyID is set, it is returned without
	 * a request.
	 */
	String getKey() {
		String key;
		if (dailyID == null) {
			HttpGet getRequest = new HttpGet(
					System.getProperty("audioengine.tracking.url", "https://tracking.example/v1") + "/keys?session_key="
							+ sessionId);
			getRequest.setHeader("Content-Type", "application/json");
			HttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(getRequest);
				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					String inputStreamStr = convertStreamToString(response.getEntity()
									.getContent());
					Gson gson = new Gson();
					AEKeyResponse keyJSONResponse = gson.fromJson(inputStreamStr, AEKeyResponse.class);
					partnerName = keyJSONResponse.partner_name;
					key = keyJSONResponse.key;
					break;
				default:
					key = "";
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				key = "";
			}
		} else {
			key = dailyID;
		}
		return key;
	}

	private String partnerName;
	private static final String TAG = "ListeningTracker";
	private final String ROOT = System.getProperty("audioengine.tracking.url", "https://tracking.example/v1");
	/**
	 * 5 * 60 * 1000 = 300000 ms, that is, five minutes between upload attempts.
	 */
	private static final int UPLOAD_INTERVAL = 5 * 60 * 1000;
	private String dailyID;
	/**
	 * Returns the install-wide id under "AEListenUUID", generating and saving a random UUID only
	 * when none is stored.
	 */
	String getUUID() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(AudioEngine.getContext());

		uuid = prefs.getString("AEListenUUID", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("AEListenUUID", uuid).apply();
		}
		return uuid;
	}

	private String uuid;
	private Handler uploadHandler;
	private HandlerThread uploadHandlerThread = new HandlerThread("Uploader Thread");

	/**
	 * An event that already spans 60 or more position units is closed first. For example, start
	 * 100 and end 160 gives 60, so the next call opens a new event at secondPosition. Every call
	 * saves state.
	 */
	public synchronized void listenToSecond(String book, int part, int chapter, int secondPosition) {
		if (currentEvent != null && currentEvent.end_position - currentEvent.start_position >= MAX_EVENT_LENGTH) {
			endCurrentEvent();
		}

		if (currentEvent != null
				&& currentEvent.canExtendWith(book, part, chapter,
						secondPosition)) {
			currentEvent.end_position = secondPosition;
		} else {
			this.endCurrentEvent();
			currentEvent = new ListenedEvent(book, part, chapter, secondPosition);
		}
		persistEvents();
	}

	/**
	 * Closes any open event and saves state, so the next upload includes it.
	 */
	public synchronized void listeningEnded() {
		endCurrentEvent();
		persistEvents();
	}

	void loadEvents() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(AudioEngine.getContext());
		Gson gson = new Gson();
		currentEvent = gson.fromJson(prefs.getString("CurrentEvent", ""), ListenedEvent.class);
		Type listType = new TypeToken<ArrayList<ListenedEvent>>() {}.getType();
		eventList = gson.fromJson(prefs.getString("EventList", ""), listType);
	}

	 /**
	  * Saves JSON of copies of the open event and of the list; a clone failure is only logged and
	  * skips the rest of the save.
	  */
	 synchronized void persistEvents() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(AudioEngine.getContext());
		Gson gson = new Gson();
		try {
			if (currentEvent != null) {
				prefs.edit().putString("CurrentEvent",
						gson.toJson(currentEvent.clone())).apply();
			} else {
				// An ended event is in the list now, so it is not reloaded as the open one.
				prefs.edit().remove("CurrentEvent").apply();
			}
			prefs.edit()
					.putString("EventList", gson.toJson(eventList.clone())).apply();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted on uploadHandler, so each upload runs on the uploader thread.
	 */
	protected Runnable uploadDelayed = new Runnable() {

		@Override
		public void run() {
			uploadListened();
		}
	};

	 /**
	  * With nothing queued, it only reschedules. Otherwise the key is fetched before the batch is
	  * taken, so a slow key request does not hold the lock.
	  */
	 void uploadListened() {
		if (eventList.size() == 0) {
			uploadHandler.postDelayed(uploadDelayed, UPLOAD_INTERVAL);
		} else {
			String key =  getKey();
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(ROOT + "/events");
			ArrayList<ListenedEvent> events = new ArrayList<ListenedEvent>();
			try {
				// Moves all queued events into this batch. Events recorded during the request are
				// added to the emptied eventList.
				synchronized (this) {
					while (eventList.size() > 0) {
						events.add(eventList.remove(0));
					}
				}

				Gson gson = new Gson();
				AESystemInfo system = new AESystemInfo(android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
				AEDescriptor descriptor = new AEDescriptor("4.2.4", "v2");
				AEEventBundle bundle = new AEEventBundle(getUUID(), partnerName, descriptor,system, events);
				StringEntity se = new StringEntity(gson.toJson(bundle));
				se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				post.setEntity(se);
				post.setHeader("Content-Type", "application/json");
				// If the key fetch failed, the header carries an empty string.
				post.setHeader("DAILYPLANET-KEY", key);
				HttpResponse response = client.execute(post);

				switch (response.getStatusLine().getStatusCode()) {
				// On 200 or 204 the batch has already left eventList, so those events are dropped
				// for good.
				case HttpStatus.SC_OK:
				case HttpStatus.SC_NO_CONTENT:
					break;
				// The batch is put back at the end of eventList. A stored key is cleared and the
				// upload retried at once, which fetches a new key; a key just fetched that is
				// refused leaves the batch for the next interval.
				case HttpStatus.SC_UNAUTHORIZED:
					// Re-request and re-submit
					synchronized (this) {
						while (events.size() > 0) {
							eventList.add(events.remove(0));
						}
					}
					if (dailyID != null) {
						dailyID = null;
						uploadListened();
						return;
					}
					break;
				default:
					synchronized (this) {
						while (events.size() > 0) {
							eventList.add(events.remove(0));
						}
					}
					break;
				}

			} catch (IOException e) {
				// A failed request (ClientProtocolException included) leaves the batch queued.
				synchronized (this) {
					while (events.size() > 0) {
						eventList.add(events.remove(0));
					}
				}
			}

			// Saving after the upload makes the stored list match the removal or the restore, so
			// the rescheduled run and a later restart see the same queue.
			persistEvents();
			uploadHandler.postDelayed(uploadDelayed, UPLOAD_INTERVAL);
		}
	}
}
