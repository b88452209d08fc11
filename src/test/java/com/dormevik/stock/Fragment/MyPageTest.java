/*
 * Robolectric tests for the my page and the pages its rows open. Each test launches the app signed
 * in as PHONE and opens the my page from the toolbar. It then clicks list rows by position and
 * checks the views, saved preferences and what the stub ApiServer recorded. myPage must run before
 * open, because open clicks rows on the fragment that myPage returns. Back presses are checked to
 * close only the top page, leaving the page under it visible.
 */
package com.dormevik.stock.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.dormevik.stock.AppTest;
import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.MyFirebaseMessagingService;
import com.dormevik.stock.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.RandomAccessFile;

import stubs.ApiServer;

/** The my page and the pages it opens. */
public class MyPageTest extends AppTest {
    private static final String PHONE = "01077778888";

    /**
     * Clicks the toolbar's right button and returns whatever is visible under "tagMyFrag" at once.
     * Unlike open, it does not wait, so the click has to show the fragment within the same call.
     */
    private static MyFrag myPage(MainActivity activity) {
        activity.findViewById(R.id.toolbarright).performClick();
        return (MyFrag) visible(activity, "tagMyFrag");
    }

    /**
     * Position counts the header as row 0. The first row title is 1 and purchase history is 2. The
     * cast is unchecked, so a wrong tag and type pair fails with ClassCastException at the
     * caller's assignment, not here.
     */
    private static <T> T open(MainActivity activity, MyFrag my, int position, String tag) {
        my.listView.performItemClick(null, position, 0);
        waitFor(() -> visible(activity, tag) != null);
        @SuppressWarnings("unchecked")
        T page = (T) visible(activity, tag);
        return page;
    }

    /**
     * Fails if the id is missing or is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myPageShowsTheMemberHeaderAndTheRows() throws Exception {
        // A purchase is recorded before launch, and the header is then expected to show the
        // tag_membership drawable.
        String key = registeredUser(PHONE, "개미");
        recordPurchase(key);
        MainActivity activity = launchAs(key, "개미", null);
        MyFrag my = myPage(activity);
        View header = my.listView.getAdapter().getView(0, null, my.listView);
        assertEquals("개미", text(header, R.id.mynick));
        assertEquals("(" + PHONE + ")", text(header, R.id.myPhone));
        assertEquals(R.drawable.tag_membership, shadowOf(((ImageView) header.findViewById(R.id.myback)).getDrawable()).getCreatedFromResId());

        ListView list = my.listView;
        // Fourteen rows: the header at 0, title and item rows in between, and the version row last
        // at 13.
        assertEquals(14, list.getAdapter().getCount());
        View title = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, title.findViewById(R.id.my_title).getVisibility());
        assertEquals("구매내역", text(title, R.id.my_title_text));
        View version = list.getAdapter().getView(13, null, list);
        assertEquals("현재버전: 1.0.0", text(version, R.id.my_sub_desc));
        View arrow = list.getAdapter().getView(7, null, list);
        assertEquals("공지사항", text(arrow, R.id.my_sub_title));
        assertEquals(View.VISIBLE, arrow.findViewById(R.id.my_sub_arrow).getVisibility());
        assertEquals(View.GONE, arrow.findViewById(R.id.my_sub_desc).getVisibility());
        // a recycled arrow row shows the switch row's description again
        View push = list.getAdapter().getView(4, arrow, list);
        assertEquals(View.VISIBLE, push.findViewById(R.id.my_sub_desc).getVisibility());
        assertEquals("거부시 중요 알림을 받지 못할 수 있습니다.", text(push, R.id.my_sub_desc));

        activity.onBackPressed();
        waitFor(() -> visible(activity, "tagMyFrag") == null);
    }

    @Test
    public void purchaseHistoryListsThePurchasesOrShowsItIsEmpty() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        HistoryFrag history = open(activity, myPage(activity), 2, "tagHistoryFrag");
        // History loads asynchronously, so the test waits for the empty-state view before reading
        // the count.
        waitFor(() -> history.buyZero.getVisibility() == View.VISIBLE);
        assertEquals("0", history.buyCount.getText().toString());

        ApiServer.User user = api.users.get(UserManager.getInstance().deviceKey);
        // At 86,400,000 ms a day, this purchase started 60 days and ended 30 days before now. It
        // is expected second and grey, after the purchase from recordPurchase, which is shown in
        // colorPrimary.
        user.purchases.add(new ApiServer.Purchase("GPA.0000-0000-0000-00000", now - 60 * 86_400_000L, now - 30 * 86_400_000L));
        recordPurchase(UserManager.getInstance().deviceKey);
        pull(history.swipeRefreshLayout);
        waitFor(() -> history.history_items.size() == 2);
        assertEquals("2", history.buyCount.getText().toString());
        assertEquals(View.GONE, history.buyZero.getVisibility());
        View active = history.listView.getAdapter().getView(0, null, history.listView);
        assertEquals("GPA.0000-0000-0000-00001", text(active, R.id.hOrderId));
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), ((TextView) active.findViewById(R.id.hEndTime)).getCurrentTextColor());
        View ended = history.listView.getAdapter().getView(1, null, history.listView);
        assertEquals(android.graphics.Color.parseColor("#b7b7b7"), ((TextView) ended.findViewById(R.id.hEndTime)).getCurrentTextColor());

        // a post opened over the history (as a push does) is the first page that back closes
        ViewManager.getInstance().WebViewShow(activity, "http://localhost:18700/api/terms", "약관");
        waitFor(() -> visible(activity, "tagWebFrag") != null);
        activity.onBackPressed();
        // The check is that the web page is gone but history remains, so the test idles a fixed
        // time instead of waiting on a condition.
        idleFor(100);
        assertNull(visible(activity, "tagWebFrag"));
        assertNotNull(visible(activity, "tagHistoryFrag"));

        activity.onBackPressed();
        waitFor(() -> visible(activity, "tagHistoryFrag") == null && visible(activity, "tagMyFrag") != null);
    }

    @Test
    public void pushSwitchSavesTheSettingShowsItAndRegistersAgain() throws Exception {
        // A token is delivered before sign-in. Push starts off, so the server is expected to hold
        // an empty pushkey until the switch is turned on.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        MainActivity activity = signedIn(PHONE, "개미");
        ApiServer.User user = api.users.get(UserManager.getInstance().deviceKey);
        // The marketing flag loads after launch; the test waits for it before reading the server
        // user.
        waitFor(() -> "on".equals(UserManager.getInstance().isMaketing));
        assertEquals("push off: no key sent", "", user.pushkey);

        MyFrag my = myPage(activity);
        View row = my.listView.getAdapter().getView(4, null, my.listView);
        SwitchCompat push = row.findViewById(R.id.my_sub_swich);
        assertEquals(false, push.isChecked());
        push.performClick();
        assertShows("수신동의 처리되었습니다.");
        // The push setting is stored under "isSetPush" in the "inside" preferences.
        assertEquals("on", app.getSharedPreferences("inside", Context.MODE_PRIVATE).getString("isSetPush", ""));
        waitFor(() -> "token-2".equals(user.pushkey));
        assertEquals("1", user.marketing);
        // Answers the dialog left open by opting in, before the switch is clicked again.
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        push.performClick();
        assertShows("수신거부 처리되었습니다.");
        // The default here is null, so this asserts the key is present and set to an empty string,
        // not just missing.
        assertEquals("", app.getSharedPreferences("inside", Context.MODE_PRIVATE).getString("isSetPush", null));
        waitFor(() -> "".equals(user.pushkey));
    }

    @Test
    public void mediaCacheShowsItsSizeAndDeletesAfterAsking() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        File cache = Glide.getPhotoCacheDir(activity);
        MyFrag my = myPage(activity);
        String empty = my.getMediaSize();
        // The cache already holds some bytes at the start. Each resize subtracts them so the
        // totals are exact: 3072 shows "3 KB", 1024 shows "1024 bytes", and 1024 plus 1572864 −
        // 1024 = 1572864 = 1.5 × 1048576 shows "1.5 MB". The last total only adds up if the size
        // counts the subdirectory.
        long journal = com.dormevik.stock.Module.hUtil.getFolderSize(cache);
        assertEquals(journal + " bytes", empty);
        resize(new File(cache, "a"), 3072 - journal);
        assertEquals("3 KB", my.getMediaSize());
        resize(new File(cache, "a"), 1024 - journal);
        assertEquals("1024 bytes", my.getMediaSize());
        new File(cache, "dir").mkdirs();
        resize(new File(cache, "dir/b"), 1572864 - 1024);
        assertEquals("1.5 MB", my.getMediaSize());

        // Row 5 is the media cache row. In its dialog the negative button is the one that deletes.
        my.listView.performItemClick(null, 5, 0);
        assertShows("임시 저장된 미디어 파일을 모두 삭제합니다.");
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> "0 bytes".equals(UserManager.getInstance().mediaSize));
        // The whole directory is emptied, including the starting bytes and the subdirectory.
        assertEquals(0, cache.list().length);
        View row = my.listView.getAdapter().getView(5, null, my.listView);
        assertEquals("0 bytes", text(row, R.id.my_sub_detail));
    }

    /**
     * setLength creates or truncates the file to exactly this length. A negative length makes it
     * throw, so the cache must start under 1024 bytes.
     */
    private static void resize(File file, long length) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
    }

    @Test
    public void noticesPageToTheEndAndOpenTheNotice() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        NoticeFrag notices = open(activity, myPage(activity), 7, "tagNoticeFrag");
        // The first page holds 10 notices. Selecting the last loaded row asks for the next page,
        // which brings the total to 13.
        waitFor(() -> notices.notice_items.size() == 10);
        assertEquals("이용약관 개정 안내", notices.notice_items.get(0).getSubject());
        notices.listView.setSelection(9);
        waitFor(() -> notices.notice_items.size() == 13);
        notices.listView.setSelection(12);
        // The third request returns nothing, which is expected to lock further paging.
        waitFor(() -> calls("get_notice") == 3);
        idleFor(200);
        assertTrue("the empty page ends paging", notices.mLockListView);

        notices.listView.performItemClick(null, 12, 0);
        waitFor(() -> visible(activity, "tagWebFrag") != null);
        WebFrag page = (WebFrag) visible(activity, "tagWebFrag");
        // The notice URL carries the device key and the notice's idx, and the page title is the
        // notice subject.
        assertEquals("http://localhost:18700/api/boardview/?key=" + UserManager.getInstance().deviceKey + "&idx=501", UserManager.getInstance().weburl);
        assertEquals("서비스 점검 안내", page.toolbar_title.getText().toString());
        activity.onBackPressed();
        waitFor(() -> visible(activity, "tagWebFrag") == null && visible(activity, "tagNoticeFrag") != null);

        // Clearing the stub's notices makes the refresh return an empty list.
        api.notices.clear();
        pull(notices.swipeRefreshLayout);
        waitFor(() -> notices.notice_items.isEmpty());
        assertEquals("an empty refresh empties the list", 0, notices.listView.getCount());
    }

    @Test
    public void cancelGuideAndTermsPagesOpenFromTheirRows() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        MyFrag my = myPage(activity);
        GuideFrag guide = open(activity, my, 8, "tagGuideFrag");
        assertTrue(guide.getView().isShown());
        activity.onBackPressed();
        waitFor(() -> visible(activity, "tagGuideFrag") == null && visible(activity, "tagMyFrag") != null);

        // Each entry is the row position, the API path, and the string resource name of the
        // expected title, resolved at run time with getIdentifier.
        String[][] pages = {{"10", "terms", "url_terms_title"}, {"11", "privacy", "url_privacy_title"}, {"12", "adterms", "url_adterms_title"}};
        for (String[] expected : pages) {
            WebFrag page = open(activity, my, Integer.parseInt(expected[0]), "tagWebFrag");
            assertEquals("http://localhost:18700/api/" + expected[1], UserManager.getInstance().weburl);
            int title = activity.getResources().getIdentifier(expected[2], "string", activity.getPackageName());
            assertEquals(activity.getString(title), page.toolbar_title.getText().toString());
            activity.onBackPressed();
            waitFor(() -> visible(activity, "tagWebFrag") == null && visible(activity, "tagMyFrag") != null);
        }
        // Row 13 is the version row; clicking it is expected to open no web page.
        my.listView.performItemClick(null, 13, 0);
        idleFor(100);
        assertNull("the version row opens nothing", visible(activity, "tagWebFrag"));
    }
}
