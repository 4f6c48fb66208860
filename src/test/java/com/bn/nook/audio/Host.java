package com.bn.nook.audio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norleno.audioengine.Engines;
import com.norleno.audioengine.PlaybackService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The host's part of a run under Robolectric, which does only what Android and the network do:
 * the stand-in servers on 127.0.0.1 with the app's URL settings pointed at them, the activities the
 * app starts brought up, the engine's service commands handed to PlaybackService, and the main
 * looper run while the app's background requests come back.
 */
public final class Host {
    private static StandInServer server;
    private static PlaybackService service;

    private Host() {
    }

    /** Starts the stand-in servers once per run and points the app's settings at them. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            File state = File.createTempFile("standin", ".json");
            state.delete();
            server = StandInServer.start(state.getPath());
            String base = server.getBaseUrl();
            System.setProperty("nook.api.url", base + "/v2");
            System.setProperty("audioengine.api.url", base + "/v2");
            System.setProperty("audioengine.content.url", base + "/v2");
            System.setProperty("audioengine.tracking.url", base + "/v1");
            System.setProperty("nook.cover.url", base + "/covers/");
        }
        return server;
    }

    /** Starts the app as Android does: the launcher activity of the manifest, on a new Application. */
    public static Activity launch() throws IOException {
        server();
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * Ends a run: the engine's proxy and listener lists are static and outlive the Application, so
     * they are cleared for the next one once the proxy this run started is up. The screens' loads
     * finish first: a loader posts its result to the main looper, which the next run shares, and a
     * query made after this run's providers are gone returns no cursor.
     */
    public static void end() throws Exception {
        java.lang.reflect.Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor loads = (java.util.concurrent.ThreadPoolExecutor) pool.get(null);
        until("the screens' loads", () -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
        for (int i = 0; i < 50 && !Engines.proxyRunning(); i++) {
            Thread.sleep(100);
        }
        Engines.reset();
        if (service != null) {
            Engines.destroy(service);
        }
        service = null;
    }

    /** Creates an account on the backend (test data, as a sign-up would) and returns its email. */
    public static String newAccount(String password) throws IOException {
        String email = "u" + System.nanoTime() + "@example.com";
        post("/v2/create_account", "{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"first_name\":\"Ann\",\"last_name\":\"Reader\",\"security_question_id\":1,"
                + "\"security_question_answer\":\"rover1\"}");
        return email;
    }

    /** Signs in from the start through the sign-in screen; returns the main screen that opens. */
    public static MainActivity signIn(String email, String password) throws IOException {
        LoginActivity login = next(LoginActivity.class, launch());
        login.mEmailView.setText(email);
        login.mPasswordView.setText(password);
        login.loginButton.performClick();
        until("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(MainActivity.class);
    }

    /** POSTs json to the REST backend (LASSO-KEY if given) and returns the reply: data, or an error's code and message. */
    public static com.google.gson.JsonObject call(String path, String lassoKey, String json) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server().getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        if (lassoKey != null) {
            c.setRequestProperty("LASSO-KEY", lassoKey);
        }
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Opens a section of the main screen's drawer (0 store ... 4 settings) by tapping its row. */
    public static void section(MainActivity main, int position) {
        android.widget.ListView list = main.mDrawerList;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        until("section " + position, () -> main.currentPosition == position);
    }

    /** The shown fragment (a dialog too) of the given type, at any depth of the activity's fragments, once it is up. */
    public static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        until(type.getSimpleName(), () -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null);
        return type.cast(found[0]);
    }

    private static <T extends android.support.v4.app.Fragment> T find(android.support.v4.app.FragmentManager fm, Class<T> type) {
        for (android.support.v4.app.Fragment f : fm.getFragments() == null ? java.util.Collections.<android.support.v4.app.Fragment>emptyList() : fm.getFragments()) {
            if (f != null && f.isAdded()) {
                T inner = type.isInstance(f) && f.getView() != null ? type.cast(f) : find(f.getChildFragmentManager(), type);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static void post(String path, String json) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server().getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) {
            throw new IOException(path + ": " + c.getResponseCode());
        }
    }

    /** Brings up the next activity the app started, as Android would, and returns it. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            fail("no activity was started");
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app started, which must be of the given type. */
    public static <T extends Activity> T next(Class<T> type) {
        return type.cast(next());
    }

    /** The activity that from started, after its start-up work ran. */
    public static <T extends Activity> T next(Class<T> type, Activity from) {
        until(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(type);
    }

    /** Runs the main looper, and the services' commands, until done holds; fails after 20 s. */
    public static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            deliverServiceCommands();
            // The app's clock moves on as the wall clock does, so its delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Android hands each startService intent to the running service's onStartCommand. */
    private static void deliverServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null && playbackService() != null) {
            shadowOf(app).getNextStartedService();
            if (intent.getAction() != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private static PlaybackService playbackService() {
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            app.bindService(new Intent(app, PlaybackService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service = ((PlaybackService.LocalBinder) binder).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    /** The text a user sees on the screen, one line per visible text view. */
    public static String shows(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
