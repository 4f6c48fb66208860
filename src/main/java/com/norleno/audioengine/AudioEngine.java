package com.norleno.audioengine;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.norleno.audioengine.config.LogLevel;
import com.norleno.audioengine.io.FindawayFileResolver;
import com.norleno.audioengine.io.SimpleStreamingWebServer;
import com.norleno.audioengine.util.FindawayLog;

/**
 * The public access point for AudioEngine SDK.
 * Controls the various managers (engines) used for loading and playing audiobooks.
 */
public class AudioEngine {

	/**
	 * Static fields are shared by every AudioEngine instance. The most recent constructor that
	 * takes a Context replaces the context, resolver and log level for all of them.
	 */
	private static final String TAG = AudioEngine.class.getSimpleName();

	static Context context;
	private static ContentResolver contentResolver;
	static SimpleStreamingWebServer proxy;
	private static LogLevel logLevel;

	private DownloadEngine dlEngine;
	private PlaybackEngine pbEngine;
	private ContentEngine  cEngine;

	private String session;
	
	/**
	 * Creates a AudioEngine object without its sessionId and LogLevel 
	 * for in application instance. 
	 */
	public AudioEngine() {
		// This constructor leaves context unset. The proxy task and any engine created later get
		// whatever context an earlier constructor stored, if any.
		logLevel = LogLevel.ERROR;
		
		// Only one proxy runs per process. It is started again only when missing or no longer
		// alive.
		if(proxy == null || !proxy.isAlive()) {
			startProxy();
		}
	}
	
	/**
	 * Creates a AudioEngine object with its sessionId. This
	 * constructor gives you access to all the other components.
	 */
	public AudioEngine(Context context, String session) {
		AudioEngine.context = context.getApplicationContext();
		contentResolver = context.getContentResolver();
		this.session = session;
		logLevel = LogLevel.ERROR;

		// The download engine is created at once. Content and playback engines are created only on
		// first access.
		getDownloadEngine();
		checkDownloadIntegrity();
		
		if(proxy == null || !proxy.isAlive()) {
			startProxy();
		}
	}

	/**
	 * Creates a AudioEngine object with its sessionId and LogLevel.
	 */
	public AudioEngine(Context context, String session, LogLevel logLevel) {
		AudioEngine.context = context.getApplicationContext();
		contentResolver = context.getContentResolver();
		this.session = session;
		AudioEngine.logLevel = logLevel;

		getDownloadEngine();
		checkDownloadIntegrity();
		
		if(proxy == null || !proxy.isAlive()) {
			startProxy();
		}
	}
	
	private void checkDownloadIntegrity() {
		DownloadIntegrityManager checker = new DownloadIntegrityManager(context);

		// From Honeycomb on, plain execute() runs tasks one at a time. The thread pool lets this
		// check run alongside the proxy start.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			checker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			checker.execute();
		}
	}
	
	/**
	 * For internal use only.<BR>
	 * Returns the {@link ContentResolver} of the context passed to the constructor.
	 */
	public static ContentResolver getContentResolver() {
	    return contentResolver;
	}
	
	/**
	 * For internal use only.<BR>
	 * <BR>
	 * Returns the application context of the context passed to the constructor.
	 */
	public static Context getContext() {
		return context;
	}
	
	/**
	 * For internal use only.<BR>
	 * <BR>
	 * Gets the current {@link LogLevel} the SDK is set to.
	 */
	public static LogLevel getLogLevel() {
		return logLevel;
	}

	/**
	 * Access to the {@link ContentEngine}
	 */
	public ContentEngine getContentEngine() {
		if (cEngine == null) {
			cEngine = new ContentEngine(context, session);
		}
		
		return cEngine;
	}

	/**
	 * Access to the {@link DownloadEngine}
	 */
	public DownloadEngine getDownloadEngine() {
		if (dlEngine == null) {
			dlEngine = new DownloadEngine(context, session);
		}
		
		return dlEngine;
	}
	
	/**
	 * Access to the {@link PlaybackEngine}
	 */
	public PlaybackEngine getPlaybackEngine() {
		if (pbEngine == null) {
			pbEngine = new PlaybackEngine(context, session);
		}
		
		return pbEngine;
	}

	/**
	 * Gets the session key set by the <pre>{@code AudioEngine(Context, sessionId)}</pre> 
	 * constructor
	 */
	public String getSession() {
	    return session;
	}
	
	protected void setContentResolver(ContentResolver resolver) {
	    contentResolver = resolver;
	}

	/**
	 * Sets the logging level
	 */
	public void setLogLevel(LogLevel logLevel) {
		AudioEngine.logLevel = logLevel;
	}

	/**
	 * Sets the session here and on every engine already created.
	 */
	public void setSession(String session) {
		// Engines created after this call read the new session from the field.
		this.session = session;
		
		if(dlEngine != null) {
			dlEngine.setSessionId(this.session);
		}
		
		if(pbEngine != null) {
			pbEngine.setSessionId(this.session);
		}
		
		if(cEngine != null) {
			cEngine.setSessionId(this.session);
		}
	}
	
	protected void startProxy() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new StartProxyTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			new StartProxyTask(context).execute();
		}
	}
	
	private class StartProxyTask extends AsyncTask<Void, Void, Void> {

		Context context;
		
		public StartProxyTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The old server is stopped first so the new one can use the same fixed port.
			if (proxy != null) {
				proxy.shutdown();
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				proxy = null;
				FindawayLog.w(TAG, "Streaming web server not supported.");
				return null;
			}

			SimpleStreamingWebServer server = null;
			try {
				// Port 10222 is fixed. The resolver maps each request path to a chapter file
				// of this context and decrypts it.
				server = new SimpleStreamingWebServer(10222, new FindawayFileResolver(context));
				server.initWebServer();
				proxy = server;
				FindawayLog.d(TAG, "Streaming web server started.");

			} catch (Exception exception) {
				FindawayLog.e(TAG, "Streaming web service failed: " + exception.getMessage());
				// Only this task's server is stopped; one another task started stays in proxy.
				// A stopped proxy is not alive, so the next constructor call tries again.
				if (server != null) {
					server.destroy();
				}
			}

			
			return null;
		}
	}
}
