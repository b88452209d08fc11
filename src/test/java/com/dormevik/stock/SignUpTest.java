/*
 * Drives MainActivity's first-run flow under Robolectric against the ApiServer that AppTest builds
 * before each test: the storage gate, update dialog, terms, phone number and SMS code, profile
 * with a cropped photo, guide, survey, device registration and the back key. The helpers chain:
 * newUser launches with storage granted until the terms popup shows, atCodeStep agrees to terms 1
 * and 2 and sends a number, and atProfileStep submits the code the server logged for it. Tests
 * seed and check the "inside" preferences, UserManager's fields and the server's users map. The
 * inherited now field is the server's clock, so time limits are crossed by adding to it instead of
 * waiting.
 */
package com.dormevik.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormevik.stock.Fragment.CropFrag;
import com.dormevik.stock.Fragment.WebFrag;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import stubs.ApiServer;

/** The sign-up gate, auth, guide, survey, device registration, back key. */
public class SignUpTest extends AppTest {
    /**
     * A new ApiServer is started before each test, so this number carries no server state over
     * from an earlier test.
     */
    private static final String PHONE = "01012345678";

    /**
     * The file launchAs in AppTest also writes; tests seed and read the app's saved keys here,
     * such as deviceKey, userNick, AGREE, isSetPush and qnaDate.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("inside", Context.MODE_PRIVATE);
    }

    /** A new user with storage granted: the update check passes and the terms show. */
    private MainActivity newUser() {
        // Granting before launch skips the device popup; without it the flow stops there, as
        // deviceGateAsksForStorageAndStartsOnceGranted shows.
        grantStorage();
        MainActivity activity = launch();
        // idleFor runs the delayed main-looper work, and waitFor then polls while the update
        // check's reply arrives on a worker thread.
        idleFor(1000);
        waitFor(() -> shown(activity, R.id.agreePopup));
        return activity;
    }

    /** The words a view shows: the text or description of each visible leaf. */
    private static java.util.List<String> words(View view) {
        java.util.List<String> words = new java.util.ArrayList<>();
        // A hidden view drops its whole subtree, so a button that is not VISIBLE adds no word.
        if (view.getVisibility() != View.VISIBLE) {
            return words;
        }
        // Children are read depth-first in child order, so the list follows the layout; on the
        // guide's first page only the next button is visible and the result is just ["다음"].
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                words.addAll(words(((android.view.ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView) {
            words.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null) {
            words.add(view.getContentDescription().toString());
        }
        return words;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Terms 1 and 2, then the phone step: the number is typed and sent after the confirm dialog. */
    private MainActivity atCodeStep(String phone) {
        MainActivity activity = newUser();
        click(activity, R.id.agree1Btn);
        click(activity, R.id.agree2Btn);
        click(activity, R.id.AgreeSubmit);
        // The terms submit switches popups at once; no wait is needed.
        assertTrue(shown(activity, R.id.phonePopup));
        sendNumber(activity, phone);
        // Frame 2 is the code entry, shown only after the server accepts the number.
        waitFor(() -> shown(activity, R.id.phone_frame2));
        return activity;
    }

    private void sendNumber(MainActivity activity, String phone) {
        ((EditText) activity.findViewById(R.id.edit_phone)).setText(phone);
        // The number is sent only after the confirm dialog with phone_msg; assertShows waits for
        // it and fails with the message it saw instead.
        click(activity, R.id.phoneSubmit);
        assertShows(activity.getString(R.string.phone_msg));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private void submitCode(MainActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.edit_code)).setText(code);
        // No wait here: each caller waits for the result it expects, whether a popup or an error
        // dialog.
        click(activity, R.id.codeSubmit);
    }

    private MainActivity atProfileStep(String phone) {
        MainActivity activity = atCodeStep(phone);
        // smsCode reads the server's log, so it works only after atCodeStep has sent the number.
        submitCode(activity, smsCode(phone));
        waitFor(() -> shown(activity, R.id.profilePopup));
        return activity;
    }

    @Test
    public void deviceGateAsksForStorageAndStartsOnceGranted() {
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.devicePopup));

        click(activity, R.id.deivceSubmit);
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // -1 is PERMISSION_DENIED; Robolectric does not answer the request itself, so the result
        // is delivered by hand.
        activity.onRequestPermissionsResult(100, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{-1, -1});
        assertTrue("refused: the popup stays", shown(activity, R.id.devicePopup));

        // The application's permission state is granted before the granted result (0) is
        // delivered.
        grantStorage();
        activity.onRequestPermissionsResult(100, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        assertFalse(shown(activity, R.id.devicePopup));
        idleFor(1000);
        waitFor(() -> shown(activity, R.id.agreePopup));
    }

    @Test
    public void updateDialogShowsForANewOrForcedVersionAndEndsTheActivity() {
        // The app reports version 1.0.0 (see the device string checked below), so a current
        // version of 1.1.0 offers an update that may be declined.
        api.currentVersion = "1.1.0";
        grantStorage();
        MainActivity activity = launch();
        idleFor(1000);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_desc), shadowOf(dialog).getMessage().toString());
        assertFalse(shown(activity, R.id.agreePopup));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Declining the update still ends the activity.
        assertTrue(activity.isFinishing());

        // A minimum of 2.0 is above 1.0.0, so this launch must update.
        api.minimumVersion = "2.0";
        MainActivity forced = launch();
        idleFor(1000);
        // getLatestDialog still returns the first dialog until the new one opens, so the wait
        // compares identity.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for the app's own package.
        assertEquals(Uri.parse("market://details?id=com.dormevik.stock"), shadowOf(forced).getNextStartedActivity().getData());
        assertTrue(forced.isFinishing());
    }

    @Test
    public void termsNeedItemsOneAndTwoAndAllFollowsTheItems() {
        MainActivity activity = newUser();
        View submitButton = activity.findViewById(R.id.AgreeSubmit);

        click(activity, R.id.agreeAllBtn);
        // #950D10 marks the submit button as usable, #B8B8B8 as not.
        assertEquals(Color.parseColor("#950D10"), ((android.graphics.drawable.ColorDrawable) submitButton.getBackground()).getColor());
        click(activity, R.id.agree3Btn);
        // With item 3 and item 2 cleared, a required item is missing and submitting does nothing.
        click(activity, R.id.agree2Btn);
        assertEquals(Color.parseColor("#B8B8B8"), ((android.graphics.drawable.ColorDrawable) submitButton.getBackground()).getColor());
        click(activity, R.id.AgreeSubmit);
        assertTrue("item 2 missing: nothing happens", shown(activity, R.id.agreePopup));
        // The first press sets every item, the second clears every item.
        click(activity, R.id.agreeAllBtn);
        click(activity, R.id.agreeAllBtn);
        click(activity, R.id.AgreeSubmit);
        assertTrue("all cleared: nothing happens", shown(activity, R.id.agreePopup));

        // The arrow beside item 2 opens the privacy page in a WebFrag over the terms.
        click(activity, R.id.check2arrow);
        WebFrag page = (WebFrag) activity.getSupportFragmentManager().findFragmentByTag("tagWebFrag");
        assertEquals("http://localhost:18700/api/privacy", UserManager.getInstance().weburl);
        assertEquals(activity.getString(R.string.url_privacy_title), ((TextView) page.getView().findViewById(R.id.toolbar_title)).getText().toString());
        activity.onBackPressed();
        waitFor(() -> visible(activity, "tagWebFrag") == null);

        click(activity, R.id.agree1Btn);
        click(activity, R.id.agree2Btn);
        click(activity, R.id.AgreeSubmit);
        assertFalse(shown(activity, R.id.agreePopup));
        assertTrue(shown(activity, R.id.phonePopup));
        // Only items 1 and 2 were agreed: AGREE is 1 and isSetPush stays "", unlike the all-agreed
        // case below, which stores "on".
        assertEquals(1, UserManager.getInstance().getAgree(activity));
        assertEquals("", prefs().getString("isSetPush", null));
    }

    @Test
    public void adConsentShowsItsMessageBeforeThePhoneStep() {
        MainActivity activity = newUser();
        click(activity, R.id.agreeAllBtn);
        click(activity, R.id.AgreeSubmit);
        assertShows("수신동의 처리되었습니다.");
        // With ad consent, the terms popup stays until its message dialog is confirmed.
        assertTrue(shown(activity, R.id.agreePopup));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity, R.id.phonePopup));
        assertEquals("on", prefs().getString("isSetPush", null));
    }

    @Test
    public void phoneVerificationSavesTheDeviceKeyAndOpensTheProfile() {
        MainActivity activity = atCodeStep(PHONE);
        // Once the code is sent, the number field is locked and the title changes to the code
        // prompt.
        assertFalse(activity.findViewById(R.id.edit_phone).isEnabled());
        assertEquals(activity.getString(R.string.code_text), ((TextView) activity.findViewById(R.id.phonePopupTitile)).getText().toString());

        submitCode(activity, smsCode(PHONE));
        waitFor(() -> shown(activity, R.id.profilePopup));
        assertFalse(shown(activity, R.id.phonePopup));
        String key = prefs().getString("deviceKey", "");
        assertEquals(PHONE, api.users.get(key).phone);
    }

    @Test
    public void countdownShowsMinutesThenSecondsAndExpiryReturnsToTheNumber() {
        MainActivity activity = atCodeStep(PHONE);
        TextView label = activity.findViewById(R.id.phoneTimeLabel);
        ((EditText) activity.findViewById(R.id.edit_code)).setText("123");
        java.util.List<String> labels = new java.util.ArrayList<>();
        // One simulated second per step, capped at 200, stopping as soon as frame 2 hides.
        for (int second = 0; second < 200 && shown(activity, R.id.phone_frame2); second++) {
            idleFor(1000);
            labels.add(label.getText().toString());
        }
        assertEquals("남은시간: 2분 59초", labels.get(0));
        // The label right after "1분 0초" is "59초": below a minute the minutes are dropped.
        assertEquals(labels.indexOf("남은시간: 1분 0초") + 1, labels.indexOf("남은시간: 59초"));
        assertEquals("남은시간: 0초", labels.get(labels.size() - 1));
        // 181 labels were read before frame 2 hid, the last showing zero seconds.
        assertEquals(181, labels.size());
        assertTrue(shown(activity, R.id.phone_frame1));
        assertTrue(activity.findViewById(R.id.edit_phone).isEnabled());
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_code)).getText().toString());
    }

    @Test
    public void smsErrorsMapToTheirMessages() {
        MainActivity activity = newUser();
        click(activity, R.id.agree1Btn);
        click(activity, R.id.agree2Btn);
        click(activity, R.id.AgreeSubmit);

        // A number that fails the app's check is refused and the code frame never opens.
        sendNumber(activity, "0212345678");
        assertShows(activity.getString(R.string.error_phone));
        assertFalse(shown(activity, R.id.phone_frame2));

        sendNumber(activity, PHONE);
        waitFor(() -> shown(activity, R.id.phone_frame2));
        // Going back to frame 1 happens at once; resending within 60 seconds of the server clock
        // is refused with error_60sec.
        click(activity, R.id.phoneReSubmit);
        assertTrue(shown(activity, R.id.phone_frame1));
        sendNumber(activity, PHONE);
        assertShows(activity.getString(R.string.error_60sec));

        // the code frame again, for the sent number
        now += 61_000;
        sendNumber(activity, PHONE);
        waitFor(() -> shown(activity, R.id.phone_frame2));
        // Picks a code that surely differs from the logged one.
        submitCode(activity, "000000".equals(smsCode(PHONE)) ? "111111" : "000000");
        assertShows(activity.getString(R.string.error_code));

        // Another 181 seconds passes the 180-second validity that the countdown starts from, so
        // even the right code is refused with error_time.
        now += 181_000;
        submitCode(activity, smsCode(PHONE));
        assertShows(activity.getString(R.string.error_time));

        ((EditText) activity.findViewById(R.id.edit_phone)).setText("01099998888");
        submitCode(activity, "123456");
        assertShows(activity.getString(R.string.error_nodata));
        assertEquals("", prefs().getString("deviceKey", ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileWithACroppedPhotoSavesTheNicknameAndRunsAuth() throws Exception {
        MainActivity activity = atProfileStep(PHONE);
        EditText nick = activity.findViewById(R.id.edit_nick);
        nick.setText("개미");
        // "개미" is two characters, hence the counter 2/10.
        assertEquals("2/10", ((TextView) activity.findViewById(R.id.edit_nick_size)).getText().toString());
        assertTrue(shown(activity, R.id.edit_nick_clear));

        // the photo: the album entry of the context menu opens the document picker
        activity.openContextMenu(activity.findViewById(R.id.profile_back));
        // Menu item 1 is the album entry.
        org.robolectric.fakes.RoboMenuItem album = new org.robolectric.fakes.RoboMenuItem(1);
        activity.onContextItemSelected(album);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // A 300 by 200 picture; the asserted 200 by 200 result is the largest square that fits it.
        Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        // The content URI's bytes are served from this stream when the app opens it through the
        // ContentResolver.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        activity.onActivityResult(121, Activity.RESULT_OK, new Intent().setData(uri));
        CropFrag crop = (CropFrag) visible(activity, "tagCropFrag");
        assertNotNull(crop);

        // Starts the crop, whose end sets pickBitmap and closes the crop page.
        crop.ShowProg();
        waitFor(() -> ViewManager.getInstance().pickBitmap != null && visible(activity, "tagCropFrag") == null);
        assertEquals(200, ViewManager.getInstance().pickBitmap.getWidth());
        assertEquals(200, ViewManager.getInstance().pickBitmap.getHeight());
        // Waits until no thread runs code of CropFrag's inner classes, so the crop thread has
        // finished before the profile is sent.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> java.util.Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(CropFrag.class.getName() + "$")))); // the crop thread ends

        click(activity, R.id.nickSubmit);
        // tagFreeFrag appears once the main screen is up.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagFreeFrag") != null);
        assertFalse(shown(activity, R.id.profilePopup));
        assertEquals("개미", prefs().getString("userNick", ""));
        ApiServer.User user = api.users.get(prefs().getString("deviceKey", ""));
        assertEquals("개미", user.nick);
        assertNotNull(user.image);
        assertEquals("개미", UserManager.getInstance().userNick);
        assertEquals(PHONE, UserManager.getInstance().userPhone);
    }

    @Test
    public void takenNicknameIsRefusedAndTheDefaultImageSendsNone() throws Exception {
        // Another user takes "개미" first, so this profile's attempt at it is refused.
        registeredUser("01011112222", "개미");
        MainActivity activity = atProfileStep(PHONE);
        // Menu item 2 picks the default image, which is checked below to send no image.
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(2));
        // An empty nickname sends nothing and the popup stays.
        click(activity, R.id.nickSubmit);
        assertTrue("empty nickname: nothing sent", shown(activity, R.id.profilePopup));

        ((EditText) activity.findViewById(R.id.edit_nick)).setText("개미");
        click(activity, R.id.nickSubmit);
        assertShows(activity.getString(R.string.error_notuse));
        assertTrue(shown(activity, R.id.profilePopup));
        assertEquals("", prefs().getString("userNick", ""));

        ((EditText) activity.findViewById(R.id.edit_nick)).setText("베짱이");
        click(activity, R.id.nickSubmit);
        waitFor(() -> !shown(activity, R.id.profilePopup));
        assertNull(api.users.get(prefs().getString("deviceKey", "")).image);
    }

    @Test
    public void firstAuthStartsTheMainScreenWithTheGuideThenTheSurvey() throws Exception {
        MainActivity activity = atProfileStep(PHONE);
        ((EditText) activity.findViewById(R.id.edit_nick)).setText("개미");
        click(activity, R.id.nickSubmit);
        waitFor(() -> shown(activity, R.id.guideLayout));
        // The start cover is gone and the main screen is already built under the guide.
        assertFalse(shown(activity, R.id.startBack));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tagFreeFrag"));
        // The survey waits until the guide is closed.
        assertFalse(shown(activity, R.id.qnaPopup));

        assertEquals(java.util.Arrays.asList("다음"), words(activity.findViewById(R.id.guideLayout)));
        click(activity, R.id.guideNextBtn);
        assertEquals(java.util.Arrays.asList("이전", "다음"), words(activity.findViewById(R.id.guideLayout)));
        // Back to page 1, then forward two pages to page 3, where next closes the guide.
        click(activity, R.id.guidePreBtn);
        click(activity, R.id.guideNextBtn);
        click(activity, R.id.guideNextBtn);
        assertTrue(shown(activity, R.id.guideLayout));
        click(activity, R.id.guideNextBtn);
        assertFalse(shown(activity, R.id.guideLayout));
        assertEquals("on", prefs().getString("isGuide", ""));
        // Closing the guide saves isGuide and then opens the survey.
        assertTrue(shown(activity, R.id.qnaPopup));
    }

    @Test
    public void unknownDeviceKeyAsksToVerifyAgain() {
        // "gone" is no user on the server, so the app asks for verification again and clears its
        // saved key and nickname.
        prefs().edit().putString("deviceKey", "gone").putString("userNick", "개미").putInt("AGREE", 1).commit();
        grantStorage();
        MainActivity activity = launch();
        idleFor(1000);
        assertShows(activity.getString(R.string.error_auth));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity, R.id.phonePopup));
        assertEquals("", prefs().getString("deviceKey", null));
        assertEquals("", prefs().getString("userNick", null));
    }

    @Test
    public void surveyAsksForTheFirstMissingAnswerThenSends() throws Exception {
        String key = registeredUser(PHONE, "개미");
        // No qnaDate is stored, so the survey shows at launch.
        prefs().edit().putString("deviceKey", key).putString("userNick", "개미").putInt("AGREE", 1).putString("isGuide", "on").commit();
        grantStorage();
        MainActivity activity = launch();
        idleFor(1000);
        waitFor(() -> shown(activity, R.id.qnaPopup));

        // Answers are checked in order (amount, experience, style), and the first missing one is
        // named.
        click(activity, R.id.qnaOk);
        assertShows("투자금을 선택해 주세요.");
        click(activity, R.id.qnaOne3);
        click(activity, R.id.qnaOk);
        assertShows("투자경력을 선택해 주세요.");
        click(activity, R.id.qnatwo1);
        click(activity, R.id.qnaOk);
        assertShows("투자성향을 선택해 주세요.");
        click(activity, R.id.qnathere2);
        click(activity, R.id.qnaOk);
        assertShows("설문에 참여해 주셔서 감사합니다.");
        assertFalse(shown(activity, R.id.qnaPopup));
        assertEquals(today(), prefs().getString("qnaDate", ""));
        // qnaOne3, qnatwo1 and qnathere2 arrive on the server as 3, 1 and 2.
        assertEquals(3, api.users.get(key).qna1);
        assertEquals(1, api.users.get(key).qna2);
        assertEquals(2, api.users.get(key).qna3);
    }

    @Test
    public void skippedSurveyWaitsForTheNextDay() throws Exception {
        String key = registeredUser(PHONE, "개미");
        prefs().edit().putString("deviceKey", key).putString("userNick", "개미").putInt("AGREE", 1).putString("isGuide", "on")
                .putString("qnaDate", "2000-01-01").commit();
        grantStorage();
        MainActivity activity = launch();
        idleFor(1000);
        waitFor(() -> shown(activity, R.id.qnaPopup));
        // Skipping stores today, which holds the survey back until the date changes.
        click(activity, R.id.qnaNext);
        assertFalse(shown(activity, R.id.qnaPopup));
        assertEquals(today(), prefs().getString("qnaDate", ""));

        // Reloads UserManager from the preferences the skip just wrote before launching again in
        // the same process.
        UserManager.getInstance().loadUserData(app);
        MainActivity again = launch();
        idleFor(1000);
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("tagFreeFrag") != null);
        assertFalse("already asked today", shown(again, R.id.qnaPopup));
    }

    @Test
    public void deviceRegistrationSendsThePushKeyOnlyWithPushOn() throws Exception {
        // The push token is handed over before sign-in, as FCM would.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        prefs().edit().putString("isSetPush", "on").commit();
        MainActivity activity = signedIn(PHONE, "개미");
        ApiServer.User user = api.users.get(UserManager.getInstance().deviceKey);
        // isMaketing is written once registration answers, so the server's fields are read after
        // it.
        waitFor(() -> "on".equals(prefs().getString("isMaketing", "")));
        assertEquals("token-1", user.pushkey);
        assertEquals("1", user.marketing);
        // The device string ends with the app version, 1.0.0.
        assertTrue(user.device.endsWith(",1.0.0)"));

        UserManager.getInstance().isSetPush = "";
        // With push off, the server's push key is emptied and marketing becomes "0", as checked
        // right after the call.
        activity.registerDevice();
        assertEquals("", user.pushkey);
        assertEquals("0", user.marketing);

        UserManager.getInstance().userPushkey = "";
        // Cleared first, so any new registration would show up here.
        user.device = "";
        activity.registerDevice();
        assertEquals("no push key: nothing sent", "", user.device);
    }

    @Test
    public void backClosesTheTopPageThenTwoPressesWithinTwoSecondsExit() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        ViewManager.getInstance().WebViewShow(activity, "localhost:18700/api/terms", "약관");
        assertEquals("https://localhost:18700/api/terms", UserManager.getInstance().weburl);
        activity.onBackPressed();
        waitFor(() -> visible(activity, "tagWebFrag") == null);
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        // On the main page, a first press only shows the exit toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.app_exit_toast), ShadowToast.getTextOfLatestToast());
        // Thread.sleep, not idleFor, opens the gap, so the two-second window is measured on the
        // real clock.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse("over 2 s: a first press again", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
