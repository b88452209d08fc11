package com.dormevik.stock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.Module.hApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.ApiServer;

/**
 * Runs the app under Robolectric against the API stand-in, started fresh for each test on the port
 * that url_api names, with a clock the test moves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected org.robolectric.android.controller.ActivityController<MainActivity> controller;
    protected ApiServer api;
    protected long now = System.currentTimeMillis();
    private final ByteArrayOutputStream apiLog = new ByteArrayOutputStream();

    @Before
    public void startApi() throws Exception {
        // The app's singletons outlive a test; a new process would start with none.
        for (Class<?> c : new Class<?>[]{UserManager.class, ViewManager.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Events stay queued for the tests to read: a timed flush would wait on Facebook's server.
        com.facebook.appevents.AppEventsLogger.setFlushBehavior(com.facebook.appevents.AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        api = new ApiServer(Paths.get("stubs/data.tsv"), new PrintStream(apiLog, true, "UTF-8"), () -> now);
        api.start(Uri.parse(app.getString(R.string.url_api)).getPort());
    }

    @After
    public void stopApi() {
        api.stop();
        // Glide too is a singleton of the process, bound to this test's cache folder.
        com.bumptech.glide.Glide.tearDown();
    }

    /** Runs the main looper until the condition holds; worker threads answer in real time. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idleFor(20);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** How often the app called an endpoint of the stand-in. */
    protected int calls(String endpoint) {
        String log = new String(apiLog.toByteArray(), StandardCharsets.UTF_8);
        return log.split("\\] POST " + endpoint + " ", -1).length - 1;
    }

    /** The code of the last SMS the stand-in logged for this phone. */
    protected String smsCode(String phone) {
        Matcher m = Pattern.compile("to " + phone + ": 인증번호 \\[(\\d+)]").matcher(new String(apiLog.toByteArray(), StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** A user verified and named on the stand-in, through the app's own API client; returns the device key. */
    protected String registeredUser(String phone, String nick) throws Exception {
        final String[] reply = new String[1];
        hApi.HiroApiHandler keep = result -> reply[0] = result;
        new hApi().smsReg(app, phone, keep);
        new hApi().smsAuth(app, phone, smsCode(phone), keep);
        String key = new JSONObject(reply[0]).getString("result_msg");
        new hApi().updateProfile(app, key, nick, null, 0, keep);
        return key;
    }

    protected static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Launches the app for a user that has passed the gate before and waits for the main screen. */
    protected MainActivity signedIn(String phone, String nick) throws Exception {
        return launchAs(registeredUser(phone, nick), nick, null);
    }

    protected MainActivity launchAs(String key, String nick, android.content.Intent intent) {
        SharedPreferences.Editor prefs = app.getSharedPreferences("inside", Context.MODE_PRIVATE).edit();
        prefs.putString("deviceKey", key).putString("userNick", nick).putInt("AGREE", 1)
                .putString("isGuide", "on").putString("qnaDate", today()).commit();
        grantStorage();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        idleFor(1000);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagFreeFrag") != null);
        return activity;
    }

    /** A paid month recorded on the stand-in, as if its receipt had been verified. */
    protected void recordPurchase(String key) {
        api.users.get(key).purchases.add(new ApiServer.Purchase("GPA.0000-0000-0000-00001", now - 86_400_000L, now + 30 * 86_400_000L));
    }

    /** The fragments of a type in the activity and in its fragments' own managers. */
    protected static <T extends Fragment> java.util.List<T> fragments(androidx.fragment.app.FragmentManager manager, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                found.add(type.cast(fragment));
            }
            if (fragment.isAdded()) {
                found.addAll(fragments(fragment.getChildFragmentManager(), type));
            }
        }
        return found;
    }

    /** Names of the analytics events logged and not yet sent. */
    protected static java.util.List<String> loggedEvents() throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        Object collection = field(Class.forName("com.facebook.appevents.AppEventQueue"), null, "appEventCollection");
        for (Object state : ((java.util.Map<?, ?>) field(collection.getClass(), collection, "stateMap")).values()) {
            for (String list : new String[]{"accumulatedEvents", "inFlightEvents"}) {
                for (Object event : (java.util.List<?>) field(state.getClass(), state, list)) {
                    names.add(((com.facebook.appevents.AppEvent) event).getName());
                }
            }
        }
        return names;
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Pulls a SwipeRefreshLayout as a finger would, through its refresh listener. */
    protected static void pull(View layout) throws Exception {
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                field(androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class, layout, "mListener")).onRefresh();
    }

    protected static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static Fragment visible(MainActivity activity, String tag) {
        return ViewManager.getInstance().getVisibleFragment(activity, tag);
    }

    /** The message of the dialog shown last, or "" when none shows. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    protected static void assertShows(String expected) {
        try {
            waitFor(() -> dialogMessage().contains(expected));
        } catch (AssertionError e) {
            throw new AssertionError("expected a dialog with \"" + expected + "\" but saw \"" + dialogMessage() + "\"");
        }
    }

    /** Clicks a button of the dialog shown last; its listener runs through the main looper. */
    protected static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
