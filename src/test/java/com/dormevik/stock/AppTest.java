package com.dormevik.stock;

import static org.junit.Assert.assertTrue;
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
        api = new ApiServer(Paths.get("stubs/data.tsv"), new PrintStream(apiLog, true, "UTF-8"), () -> now);
        api.start(Uri.parse(app.getString(R.string.url_api)).getPort());
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Runs the main looper until the condition holds; worker threads answer in real time. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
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
        String key = registeredUser(phone, nick);
        SharedPreferences.Editor prefs = app.getSharedPreferences("inside", Context.MODE_PRIVATE).edit();
        prefs.putString("deviceKey", key).putString("userNick", nick).putInt("AGREE", 1)
                .putString("isGuide", "on").putString("qnaDate", today()).commit();
        grantStorage();
        MainActivity activity = launch();
        idleFor(1000);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagFreeFrag") != null);
        return activity;
    }

    protected static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static Fragment visible(MainActivity activity, String tag) {
        return ViewManager.getInstance().getVisibleFragment(activity, tag);
    }

    /** The message of the dialog shown last, once it is up. */
    protected static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    protected static void assertShows(String expected) {
        String message = dialogMessage();
        assertTrue(message, message.contains(expected));
    }
}
