package com.dormevik.stock.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevik.stock.AppTest;
import com.dormevik.stock.Items.Inside_Item;
import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.MyFirebaseMessagingService;
import com.dormevik.stock.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Feeds, boards, web page, navigation, VIP, payment, push, billing, analytics. */
public class ContentTest extends AppTest {
    private static final String PHONE = "01055556666";
    /**
     * Tests append the device key, then "&idx=" and the post index, and for a briefing slot
     * "&briefing=" and the slot number.
     */
    private static final String BOARDVIEW = "http://localhost:18700/api/boardview/?key=";

    private static FreeFrag free(MainActivity activity) {
        // Null while another bottom tab is on screen, so callers use it only after the free tab is
        // shown.
        return (FreeFrag) activity.getSupportFragmentManager().findFragmentByTag("tagFreeFrag");
    }

    private static InsideHomeFrag home(MainActivity activity) {
        InsideHomeFrag home = free(activity).insideHomeFrag;
        // Waiting for exactly ten rows means the first page has arrived and no later page has been
        // appended yet.
        waitFor(() -> home.inside_items.size() == 10);
        return home;
    }

    private static int position(java.util.List<Inside_Item> items, String category, String payment) {
        // A null payment matches any payment flag; otherwise both category and flag must match,
        // and the first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCategory().equals(category) && (payment == null || items.get(i).getPayment().equals(payment))) {
                return i;
            }
        }
        // Throwing instead of returning -1 fails the test with the missing category named.
        throw new AssertionError("no " + category);
    }

    private static WebFrag page(MainActivity activity) {
        // Opening goes through a fragment transaction that runs on the main looper, so the page
        // appears only after waitFor has idled the looper.
        waitFor(() -> visible(activity, "tagWebFrag") != null);
        return (WebFrag) visible(activity, "tagWebFrag");
    }

    private static void closePage(MainActivity activity) {
        // The same call the toolbar's back icon makes, followed by a wait until the web page is
        // gone.
        ViewManager.getInstance().isBackFragment(activity);
        waitFor(() -> visible(activity, "tagWebFrag") == null);
    }

    private static String title(WebFrag page) {
        // WebFrag fills this text from webtitle when its view is built, so it shows the title
        // passed when the page was opened.
        return page.toolbar_title.getText().toString();
    }

    private static int imageOf(ImageView view) {
        // Compares the drawable resource an image came from, since drawables themselves cannot be
        // compared by value.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void assertVipMessage(MainActivity activity) {
        // A paid post opened by a non-member shows the vipmove_text dialog and opens no web page.
        assertShows(activity.getString(R.string.vipmove_text));
        assertNull(visible(activity, "tagWebFrag"));
    }

    /**
     * Pulls while the page that scrolling to the end asked for is on its way: the stand-in answers
     * one request at a time, so that page comes back first, and is to be dropped.
     */
    private void refreshWhilePaging(android.widget.AbsListView list, java.util.function.BooleanSupplier locked, View layout) throws Exception {
        synchronized (api) {
            list.setSelection(list.getCount() - 1);
            waitFor(locked);
            Thread.sleep(300);
            pull(layout);
        }
        Thread.sleep(500);
        idleFor(100);
    }

    @Test
    public void homeFeedShowsRowsByCategoryAndOpensPosts() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        String key = UserManager.getInstance().deviceKey;
        InsideHomeFrag home = home(activity);
        assertEquals("38", home.inside_items.get(0).getIdx());
        ListView list = home.listView;

        // The two arrays run in parallel: a row must show exactly the section whose category list
        // contains its own category, so news and recommendation rows share the recommendation
        // section.
        int[][] sections = {{R.id.home_banner}, {R.id.home_issueplus}, {R.id.home_briefing}, {R.id.home_recommendation}};
        String[][] categories = {{"banner"}, {"issueplus"}, {"briefing"}, {"news", "recommendation"}};
        for (int i = 0; i < home.inside_items.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String category = home.inside_items.get(i).getCategory();
            for (int s = 0; s < sections.length; s++) {
                boolean expected = java.util.Arrays.asList(categories[s]).contains(category);
                assertEquals(category, expected, row.findViewById(sections[s][0]).getVisibility() == View.VISIBLE);
            }
        }
        // A paid news row carries the members badge and the label of the news category.
        int paid = position(home.inside_items, "news", "1");
        View paidRow = list.getAdapter().getView(paid, null, list);
        assertEquals(R.drawable.tag_members, imageOf(paidRow.findViewById(R.id.home_recommendation_badge)));
        assertEquals("비공개찌라시", ((TextView) paidRow.findViewById(R.id.home_recommendation_category)).getText().toString());

        // briefing: the two slots with files open their part, the empty one waits
        int briefing = position(home.inside_items, "briefing", null);
        View briefingRow = list.getAdapter().getView(briefing, null, list);
        TextView closing = briefingRow.findViewById(R.id.home_briefing_layer3);
        assertEquals("브리핑\n준비중입니다..", closing.getText().toString());
        assertFalse(closing.hasOnClickListeners());
        // Clicking the briefing row as a whole opens nothing; only a slot with a file opens a
        // page.
        list.performItemClick(briefingRow, briefing, 0);
        assertNull(visible(activity, "tagWebFrag"));
        briefingRow.findViewById(R.id.home_briefing_layer2).performClick();
        WebFrag page = page(activity);
        // The second slot adds "&briefing=2" to the post address.
        assertEquals(BOARDVIEW + key + "&idx=" + home.inside_items.get(briefing).getIdx() + "&briefing=2", UserManager.getInstance().weburl);
        assertEquals("시황브리핑", title(page));
        closePage(activity);

        int issue = position(home.inside_items, "issueplus", null);
        // A null view is passed because the item click listener works from the position alone.
        list.performItemClick(null, issue, 0);
        assertEquals(BOARDVIEW + key + "&idx=" + home.inside_items.get(issue).getIdx(), UserManager.getInstance().weburl);
        assertEquals("HOT테마", title(page(activity)));
        closePage(activity);

        list.performItemClick(null, paid, 0);
        assertVipMessage(activity);
        // The negative button dismisses the membership dialog without leaving the page.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);

        // the membership banner opens the payment page as a payment page
        int banner = 0;
        // No bound on the loop: if no row links to payment2, the list index overflows and the test
        // fails.
        while (!home.inside_items.get(banner).getContents().endsWith("/api/payment2")) {
            banner++;
        }
        list.performItemClick(null, banner, 0);
        page = page(activity);
        assertEquals("http://localhost:18700/api/payment2", UserManager.getInstance().weburl);
        assertEquals("멤버십 가입 안내", title(page));
        // The banner marks its page with setPayment, so closing it must trigger the refresh
        // checked below.
        assertTrue(page.isPayment);
        // Counted before closing, so exactly one auth call is attributed to the close.
        int auths = calls("auth");
        closePage(activity);
        waitFor(() -> calls("auth") == auths + 1);
    }

    @Test
    public void homeFeedPagesToTheEndAndRefreshStartsOver() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        InsideHomeFrag home = home(activity);
        ListView list = home.listView;
        // Each scroll to the last row requests one more page and the loop waits for the list to
        // grow; with pages of ten this takes 10, 20, 30, then 33 rows after four calls.
        while (home.inside_items.size() < 33) {
            int before = home.inside_items.size();
            list.setSelection(list.getCount() - 1);
            waitFor(() -> home.inside_items.size() > before);
        }
        assertEquals("1", home.inside_items.get(32).getIdx());
        list.setSelection(list.getCount() - 1);
        // The fifth call returns an empty page, which must leave paging locked.
        waitFor(() -> calls("get_boardmain") == 5);
        idleFor(200);
        assertTrue("the empty page keeps paging locked", home.mLockListView);
        list.setSelection(0);
        // Scrolling away and back to the end again sends no request, so the count stays at five.
        list.setSelection(list.getCount() - 1);
        idleFor(200);
        assertEquals(5, calls("get_boardmain"));

        pull(home.swipeRefreshLayout);
        waitFor(() -> home.inside_items.size() < 33); // at the end of the list the next page may follow at once
        // The refresh restarts at the first page, whose first row is again the newest post.
        assertEquals("38", home.inside_items.get(0).getIdx());
        refreshWhilePaging(list, () -> home.mLockListView, home.swipeRefreshLayout);
        // The stale page reply from refreshWhilePaging was dropped, so the list still starts at
        // the first page.
        assertEquals("38", home.inside_items.get(0).getIdx());
    }

    @Test
    public void boardTabsLoadTheirCategoryPageByPage() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        String key = UserManager.getInstance().deviceKey;
        FreeFrag free = free(activity);
        InsideBoardFrag issues = free.issueplusBoardFrag;
        // A category board holds only rows of its own category.
        waitFor(() -> issues.inside_items.size() == 10);
        for (Inside_Item item : issues.inside_items) {
            assertEquals("issueplus", item.getCategory());
        }
        // Selecting the last of the ten rows asks for the next page, which holds three rows.
        issues.listView.setSelection(9);
        waitFor(() -> issues.inside_items.size() == 13);
        pull(issues.swipeRefreshLayout);
        waitFor(() -> issues.inside_items.size() == 10);
        refreshWhilePaging(issues.listView, () -> issues.mLockListView, issues.swipeRefreshLayout);
        assertEquals("the first page comes first", "38", issues.inside_items.get(0).getIdx());

        InsideBoardFrag other = free.othernewsBoardFrag;
        waitFor(() -> other.inside_items.size() == 5);
        // The other-news tab loads everything with one call and does not page.
        assertEquals(1, calls("get_newslist"));
        other.listView.performItemClick(null, 0, 0);
        // News rows open their own news address rather than a board view address.
        assertEquals("http://localhost:18700/api/news?idx=32", UserManager.getInstance().weburl);
        assertEquals("경제뉴스", title(page(activity)));
        closePage(activity);

        InsideBoardFrag briefing = free.briefingBoardFrag;
        waitFor(() -> briefing.inside_items.size() == 4);
        // A briefing row in its board opens nothing on a plain click either.
        briefing.listView.performItemClick(null, 0, 0);
        idleFor(100);
        assertNull(visible(activity, "tagWebFrag"));
        // a row with all three files reused for one whose closing slot is empty drops that load
        View full = briefing.listView.getAdapter().getView(1, null, briefing.listView);
        // Row 1's view is reused for row 0 as a scrolling list would reuse it; the image request
        // on the third slot must be cleared, so the old image is not drawn into the empty slot.
        briefing.listView.getAdapter().getView(0, full, briefing.listView);
        assertNull(new com.bumptech.glide.request.target.DrawableImageViewTarget(full.findViewById(R.id.board_briefing_thum3)).getRequest());

        InsideBoardFrag news = free.newsBoardFrag;
        waitFor(() -> news.inside_items.size() == 5);
        news.listView.performItemClick(null, position(news.inside_items, "news", "1"), 0);
        assertVipMessage(activity);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // A free news row opens the post directly, titled like its paid counterpart.
        int open = position(news.inside_items, "news", "0");
        news.listView.performItemClick(null, open, 0);
        assertEquals(BOARDVIEW + key + "&idx=" + news.inside_items.get(open).getIdx(), UserManager.getInstance().weburl);
        assertEquals("비공개찌라시", title(page(activity)));

        api.posts.clear();
        pull(news.swipeRefreshLayout);
        waitFor(() -> news.inside_items.isEmpty());
        assertEquals("an empty refresh empties the list", 0, news.listView.getCount());
    }

    @Test
    public void paidPostsOpenForAMember() throws Exception {
        String key = registeredUser(PHONE, "개미");
        // Recorded before launch, so the auth call made at start reports membership as roomidx 1.
        recordPurchase(key);
        MainActivity activity = launchAs(key, "개미", null);
        assertEquals(1, UserManager.getInstance().roomidx);
        InsideHomeFrag home = home(activity);
        int paid = position(home.inside_items, "recommendation", "1");
        // A member opens a paid recommendation post directly, without the membership dialog.
        home.listView.performItemClick(null, paid, 0);
        assertEquals(BOARDVIEW + key + "&idx=" + home.inside_items.get(paid).getIdx(), UserManager.getInstance().weburl);
        assertEquals("오늘의추천주", title(page(activity)));
    }

    @Test
    public void webPageShowsItsUrlAndTitleAndGoesBackInItsHistoryFirst() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        ViewManager.getInstance().WebViewShow(activity, "http://localhost:18700/api/terms", "약관");
        WebFrag page = page(activity);
        assertEquals("약관", title(page));
        assertEquals("http://localhost:18700/api/terms", shadowOf(page.webview).getLastLoadedUrl());
        // The chrome client is called directly, since nothing loads for real under Robolectric.
        shadowOf(page.webview).getWebChromeClient().onProgressChanged(page.webview, 40);
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        assertEquals(40, page.progressBar.getProgress());
        shadowOf(page.webview).getWebChromeClient().onProgressChanged(page.webview, 100);
        assertEquals(View.GONE, page.progressBar.getVisibility());

        // With history available, back steps the web page back once and keeps it on screen.
        shadowOf(page.webview).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page.webview).getGoBackInvocations());
        assertNotNull(visible(activity, "tagWebFrag"));
        shadowOf(page.webview).setCanGoBack(false);
        // Without history, back closes the page but must not finish the activity.
        activity.onBackPressed();
        waitFor(() -> visible(activity, "tagWebFrag") == null);
        assertFalse(activity.isFinishing());

        ViewManager.getInstance().WebViewPaymentShow(activity, "localhost:18700/api/payment", "결제");
        // WebViewPaymentShow adds https to an address given without a scheme.
        assertEquals("an address without a scheme loads over https", "https://localhost:18700/api/payment", UserManager.getInstance().weburl);
    }

    /** The chosen tab's text in red at 14 dip, the others grey at 11.33 dip (a layout rounds to whole pixels). */
    private static void assertLit(MainActivity activity, int chosen) {
        int[] texts = {R.id.navimenu1_text, R.id.navimenu2_text, R.id.navimenu3_text, R.id.navimenu4_text};
        for (int i = 0; i < 4; i++) {
            TextView text = activity.findViewById(texts[i]);
            assertEquals(Color.parseColor(i == chosen ? "#c02026" : "#b2b2b2"), text.getCurrentTextColor());
            // Sizes compare in pixels with half a pixel of slack: at density 3, 11.33 dip is 33.99
            // px and a layout may show 34.
            assertEquals((i == chosen ? 14f : 11.33f) * activity.getResources().getDisplayMetrics().density, text.getTextSize(), 0.5f);
        }
    }

    @Test
    public void bottomNavigationSwitchesTabsAndHighlightsTheChosenOne() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        assertLit(activity, 0);
        assertEquals(Color.parseColor("#c02026"), ((ImageView) activity.findViewById(R.id.navimenu1_icon)).getImageTintList().getDefaultColor());
        String[] tags = {"tagFreeFrag", "tagVipFrag", "tagPayFrag", "tagMyFrag"};
        int[] tabs = {R.id.navimenu1, R.id.navimenu2, R.id.navimenu3, R.id.navimenu4};
        // The order visits each tab once and ends back on the free tab.
        for (int chosen : new int[]{1, 3, 2, 0}) {
            activity.findViewById(tabs[chosen]).performClick();
            waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentview) != null
                    && tags[chosen].equals(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentview).getTag()));
            assertLit(activity, chosen);
        }
        waitFor(() -> free(activity).insideHomeFrag != null);
        // Only one InsideHomeFrag remains across all fragment managers, so the free tab that was
        // left did not leave its pages behind.
        assertEquals("the free tab left before took its pages along", 1, fragments(activity.getSupportFragmentManager(), InsideHomeFrag.class).size());
        // ForceInapp ends on the pay tab, and moveMenuPage(3) then reaches the my-page tab.
        activity.ForceInapp();
        idleFor(500);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagPayFrag") != null);
        activity.moveMenuPage(3);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagMyFrag") != null);
    }

    @Test
    public void vipTabFillsItsSlotsAndRunsTheAdActions() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        String key = UserManager.getInstance().deviceKey;
        java.util.function.Supplier<VipFrag> tab = () -> (VipFrag) activity.getSupportFragmentManager().findFragmentByTag("tagVipFrag");
        synchronized (api) { // the stand-in answers once the slot is tapped
            activity.moveMenuPage(1);
            // links is filled once the main board's view exists, but the held monitor keeps its
            // data from arriving.
            waitFor(() -> tab.get() != null && tab.get().boardMainFrag != null && tab.get().boardMainFrag.links != null);
            tab.get().boardMainFrag.links.get(0).performClick();
            idleFor(100);
            assertNull("a slot tapped before its board arrives opens nothing", visible(activity, "tagWebFrag"));
        }
        VipFrag vip = tab.get();
        // Eleven slots arrive; slots 5 and 10 are hidden for this user.
        waitFor(() -> vip.boardMainFrag.mainItems.size() == 11);
        BoardMainFrag main = vip.boardMainFrag;
        assertEquals("비공개: J사 신사업 진출설", main.textViews.get(1).getText().toString());
        assertEquals(View.GONE, main.links.get(5).getVisibility());
        assertEquals(View.GONE, main.links.get(10).getVisibility());
        ImageView slot = main.imageViews.get(0);
        slot.setImageDrawable(null);
        // An empty slot still takes the full width it is given, 1080 px here.
        slot.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals("a slot with no image measures", 1080, slot.getMeasuredWidth());

        main.links.get(0).performClick();
        // Slot 0 opens free post 29, and slot 4 opens the payment address.
        assertEquals(BOARDVIEW + key + "&idx=29", UserManager.getInstance().weburl);
        assertEquals("오늘의 추천주", title(page(activity)));
        closePage(activity);
        main.links.get(4).performClick();
        assertEquals("http://localhost:18700/api/payment", UserManager.getInstance().weburl);
        closePage(activity);
        main.links.get(1).performClick();
        assertVipMessage(activity);
        // The positive button of the membership dialog leads to the payment page.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> visible(activity, "tagPaymentFrag") != null);
        ViewManager.getInstance().isBackFragment(activity);
        waitFor(() -> visible(activity, "tagPaymentFrag") == null);

        // Slot 6 switches the bottom navigation to the pay tab.
        main.links.get(6).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagPayFrag") != null);

        activity.moveMenuPage(1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagVipFrag") != null);
        // Read afresh, because returning to the VIP tab yields a new fragment.
        VipFrag again = (VipFrag) activity.getSupportFragmentManager().findFragmentByTag("tagVipFrag");
        waitFor(() -> again.boardListFrag1 != null && again.boardListFrag1.board_items.size() == 5);
        BoardListFrag grid = again.boardListFrag1;
        assertEquals("recommendation", grid.board_items.get(0).getCategory());
        // Recommendation grid posts are paid, so a non-member gets the dialog.
        grid.board_grid.performItemClick(null, 0, 0);
        assertVipMessage(activity);

        for (int i = 101; i <= 106; i++) { // six more posts give the grid a second page
            java.util.Map<String, String> post = new java.util.HashMap<>(api.posts.get(0));
            post.put("idx", String.valueOf(i));
            post.put("category", "recommendation");
            // Inserting at the front makes 106 the newest post.
            api.posts.add(0, post);
        }
        pull(grid.swipeRefreshLayout);
        // The refresh restarts at a first page of ten.
        waitFor(() -> grid.board_items.size() == 10);
        refreshWhilePaging(grid.board_grid, () -> grid.mLockListView, grid.swipeRefreshLayout);
        assertEquals("106", grid.board_items.get(0).getIdx());

        api.posts.clear();
        // An empty refresh must clear the grid, just as with the lists.
        pull(grid.swipeRefreshLayout);
        waitFor(() -> grid.board_items.isEmpty());
        assertEquals("an empty refresh empties the grid", 0, grid.board_grid.getCount());
    }

    @Test
    public void vipMembersOpenTheVipSlotsAndGrids() throws Exception {
        String key = registeredUser(PHONE, "개미");
        recordPurchase(key);
        MainActivity activity = launchAs(key, "개미", null);
        activity.moveMenuPage(1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagVipFrag") != null);
        VipFrag vip = (VipFrag) activity.getSupportFragmentManager().findFragmentByTag("tagVipFrag");
        waitFor(() -> vip.boardMainFrag != null && vip.boardMainFrag.mainItems.size() == 11
                && vip.boardListFrag2 != null && vip.boardListFrag2.board_items.size() == 5);
        vip.boardMainFrag.links.get(1).performClick();
        // A member's tap on the paid slot 1 opens post 30.
        assertEquals(BOARDVIEW + key + "&idx=30", UserManager.getInstance().weburl);
        closePage(activity);
        // A member opens a grid post from the news category too.
        vip.boardListFrag2.board_grid.performItemClick(null, 1, 0);
        assertEquals(BOARDVIEW + key + "&idx=" + vip.boardListFrag2.board_items.get(1).getIdx(), UserManager.getInstance().weburl);
    }

    @Test
    public void paymentPageLoadsTheUsersPaymentUrlAndSubscribeNeedsAStore() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        String key = UserManager.getInstance().deviceKey;
        activity.findViewById(R.id.toolbarleft).performClick();
        PaymentFrag pay = (PaymentFrag) visible(activity, "tagPaymentFrag");
        // The toolbar's payment page loads payment2 with the user's key.
        assertEquals("http://localhost:18700/api/payment2?key=" + key, shadowOf(pay.webview).getLastLoadedUrl());
        assertEquals(R.drawable.btn_payment, imageOf(pay.btn_payment));

        // Without Google Play services, subscribing shows the not_google_service dialog instead of
        // a purchase.
        pay.btn_payment.performClick();
        assertShows(activity.getString(R.string.not_google_service));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // A tel: link is taken over by the client and sent to the dialer as an intent.
        assertTrue(shadowOf(pay.webview).getWebViewClient().shouldOverrideUrlLoading(pay.webview, "tel:0212345678"));
        assertEquals("a phone link goes to the dialer", "tel:0212345678", shadowOf(activity).getNextStartedActivity().getDataString());

        // With an empty paymentUrl, a refresh falls back to url_default_payment and stops the
        // spinner.
        UserManager.getInstance().paymentUrl = "";
        pull(pay.payment_refresh);
        assertEquals(activity.getString(R.string.url_default_payment), shadowOf(pay.webview).getLastLoadedUrl());
        assertFalse(pay.payment_refresh.isRefreshing());
    }

    @Test
    public void paymentButtonFollowsMembershipThenPurchase() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        activity.moveMenuPage(2);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagPayFrag") != null);
        PaymentFrag pay = (PaymentFrag) activity.getSupportFragmentManager().findFragmentByTag("tagPayFrag");
        // A purchase JSON with the membership product id switches the button to its VIP image.
        UserManager.getInstance().purchase = "{\"productId\":\"insidemembership\"}";
        pay.refreshBtn();
        assertEquals(R.drawable.btn_payment_vip, imageOf(pay.btn_payment));

        recordPurchase(UserManager.getInstance().deviceKey);
        activity.findViewById(R.id.toolbarleft).performClick();
        PaymentFrag page = (PaymentFrag) visible(activity, "tagPaymentFrag");
        // The auth run that follows the recorded purchase sets roomidx to 1 and turns both payment
        // buttons off.
        waitFor(() -> UserManager.getInstance().roomidx == 1);
        assertEquals("auth refreshes the nav tab's page", R.drawable.btn_payment_off, imageOf(pay.btn_payment));
        assertEquals("and the page the toolbar opened", R.drawable.btn_payment_off, imageOf(page.btn_payment));
        page.btn_payment.performClick();
        idleFor(100);
        // No dialog appears, so a member is never sent to subscribe.
        assertNull("a member is not sent to subscribe", ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensThePost() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The notification id comes from board_idx (38 here), and the &nbsp; entity is dropped
        // from the title, not turned into a space.
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("title", "오늘의&nbsp;HOT테마").addData("message", "2차전지 소재주 강세")
                .addData("group_idx", "2").addData("category", "issueplus").addData("board_idx", "38").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(38);
        assertEquals("inside", notification.getChannelId());
        assertEquals("오늘의HOT테마", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A message with only board_idx still produces notification 39.
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("board_idx", "39").build());
        assertNotNull("a message with no title or text still notifies", shadowOf(manager).getNotification(39));

        String key = registeredUser(PHONE, "개미");
        // Launching with the notice's tap intent opens post 38 and then clears open_board_idx.
        MainActivity activity = launchAs(key, "개미", tap);
        idleFor(500);
        assertEquals(BOARDVIEW + key + "&idx=38", UserManager.getInstance().weburl);
        assertEquals("오늘의HOT테마", title(page(activity)));
        assertEquals("", UserManager.getInstance().open_board_idx);
    }

    /** A notice tapped while the activity runs: Android pauses it, hands over the intent and resumes it. */
    private void deliver(Intent intent) {
        // The same intent object is changed with putExtra between deliveries, so each delivery
        // carries the latest extras.
        controller.pause().newIntent(intent).resume();
    }

    @Test
    public void pushedPostsFollowTheirGroup() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        Intent vipPost = new Intent(activity, MainActivity.class).putExtra("group_idx", "1")
                .putExtra("category", "recommendation").putExtra("board_idx", "29").putExtra("board_title", "추천");

        // the main page: a VIP post needs membership, and the request is dropped
        ViewManager.getInstance().WebViewShow(activity, "http://localhost:18700/api/terms", "약관");
        // On the main page a group 1 post closes the open web page, shows the membership dialog
        // and drops the request.
        deliver(vipPost);
        waitFor(() -> visible(activity, "tagWebFrag") == null);
        assertVipMessage(activity);
        assertEquals("", UserManager.getInstance().open_board_idx);

        // the payment page and my page switch to the free tab for group -1, which opens the post,
        // or to the VIP tab for group 1
        activity.moveMenuPage(2);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagPayFrag") != null);
        // From the pay tab, group -1 switches to the free tab, which opens post 28.
        deliver(vipPost.putExtra("group_idx", "-1").putExtra("board_idx", "28"));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagFreeFrag") != null);
        idleFor(500);
        assertEquals(BOARDVIEW + UserManager.getInstance().deviceKey + "&idx=28", UserManager.getInstance().weburl);
        closePage(activity);

        activity.moveMenuPage(3);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagMyFrag") != null);
        // From the my-page tab, group 1 switches to the VIP tab.
        deliver(vipPost.putExtra("group_idx", "1"));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tagVipFrag") != null);
    }

    @Test
    public void billingWithoutAStoreAnswersUnpaidAndPurchasesAreLogged() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        // Without a store, billing setup and a resume leave purchase empty, and requestSubscribe
        // shows the no-service dialog.
        activity.onBillingInitialized();
        controller.pause().resume();
        assertEquals("", UserManager.getInstance().purchase);
        activity.requestSubscribe();
        assertShows(activity.getString(R.string.not_google_service));

        // A completed purchase is logged as an analytics event even with no details.
        activity.onProductPurchased("insidemembership", null);
        assertLogged("EVENT_NAME_INAPP_PURCHASED");
        // Tears the activity down so its billing client is released within the test.
        controller.pause().stop().destroy();
    }

    private static void assertLogged(String event) {
        // Polls because events are queued, not sent: AppTest sets explicit-only flushing, and
        // reflection failures are turned into test failures.
        waitFor(() -> {
            try {
                return loggedEvents().contains(event);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void analyticsEventsMarkTheStartAndTheMenus() throws Exception {
        MainActivity activity = signedIn(PHONE, "개미");
        // The activation event is logged at start; each menu then logs its own event when opened.
        assertLogged("EVENT_NAME_ACTIVATED_APP");
        activity.moveMenuPage(1);
        assertLogged("EVENT_NAME_VIP_MENU");
        activity.findViewById(R.id.toolbarleft).performClick();
        assertLogged("EVENT_NAME_PAYMENT_MENU");
        ViewManager.getInstance().isBackFragment(activity);
        activity.findViewById(R.id.toolbarright).performClick();
        assertLogged("EVENT_NAME_MY_MENU");
    }
}
