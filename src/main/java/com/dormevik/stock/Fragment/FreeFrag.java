/*
 * Shows a swipeable set of seven pages under a tab strip, and on each resume opens a board post
 * whose identifiers were left in the UserManager singleton. The tab strip and ViewPager are kept
 * in step in both directions. The inner adapter builds each page only when first asked for and
 * stores it in the outer fragment's fields, so later requests reuse it. autoBoardView reads
 * open_group_id, open_board_idx and open_category. When all three are set, it either refuses with
 * the VIP dialog or opens the post in a web view half a second later, and in both cases empties
 * those fields so the same post is not opened again.
 */
package com.dormevik.stock.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.Module.hUtil;
import com.dormevik.stock.R;

public class FreeFrag extends Fragment {

    /**
     * Set from getActivity() in onCreate and used later to build the post URL and show dialogs;
     * getActivity() returns null if the fragment is not attached at that point.
     */
    Context context;

    /**
     * Page fragments are cached here and created by the adapter the first time they are requested.
     */
    InsideHomeFrag insideHomeFrag;
    InsideBoardFrag issueplusBoardFrag;
    InsideBoardFrag reportsBoardFrag;
    InsideBoardFrag briefingBoardFrag;
    InsideBoardFrag recommendationBoardFrag;
    InsideBoardFrag newsBoardFrag;
    InsideBoardFrag othernewsBoardFrag;


    TabPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_free, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);

        tabLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Tab order must match the positions in TabPagerAdapter.getItem: position 0 is the home
        // page, and 1 to 6 are boards with categories issueplus, recommendation, briefing, news,
        // reports and othernews.
        tabLayout.addTab(tabLayout.newTab().setText("홈"));
        tabLayout.addTab(tabLayout.newTab().setText("HOT테마"));
        tabLayout.addTab(tabLayout.newTab().setText("오늘의추천주"));
        tabLayout.addTab(tabLayout.newTab().setText("시황브리핑"));
        tabLayout.addTab(tabLayout.newTab().setText("비공개찌라시"));
        tabLayout.addTab(tabLayout.newTab().setText("주요이슈리포트"));
        tabLayout.addTab(tabLayout.newTab().setText("경제뉴스"));

        viewPager = view.findViewById(R.id.pager);
        // With a limit of 10 and only seven pages, every page stays within the limit of whichever
        // page is current, so all seven are built up front and none is destroyed while swiping;
        // each board page starts its first request when its view is created.
        viewPager.setOffscreenPageLimit(10);


        // The page count comes from the tab count, seven here, so getItem's default branch is not
        // reached while the tabs and the switch cases stay in step.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // Swipes move the tab indicator, and the listener below moves the pager on tab taps;
        // together they keep the two in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }

    /**
     * Supplies the page fragments by position; it is an inner class so that getItem can fill and
     * reuse the fields of the enclosing FreeFrag.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        private int tabCount;

        private TabPagerAdapter(FragmentManager mFragmentManager, int tabCount) {
            super(mFragmentManager);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {

            // Each case creates its fragment only on first request and sets the board category
            // before handing it out, so the page's first request already uses that category.
            switch (position) {

                case 0:
                    if (insideHomeFrag == null) {
                        insideHomeFrag = new InsideHomeFrag();
                    }
                    return insideHomeFrag;

                case 1:
                    if (issueplusBoardFrag == null) {
                        issueplusBoardFrag = new InsideBoardFrag();
                        issueplusBoardFrag.setCategory("issueplus");
                    }
                    return issueplusBoardFrag;

                case 2:
                    if (recommendationBoardFrag == null) {
                        recommendationBoardFrag = new InsideBoardFrag();
                        recommendationBoardFrag.setCategory("recommendation");
                    }
                    return recommendationBoardFrag;

                case 3:
                    if (briefingBoardFrag == null) {
                        briefingBoardFrag = new InsideBoardFrag();
                        briefingBoardFrag.setCategory("briefing");
                    }
                    return briefingBoardFrag;
                case 4:
                    if (newsBoardFrag == null) {
                        newsBoardFrag = new InsideBoardFrag();
                        newsBoardFrag.setCategory("news");
                    }
                    return newsBoardFrag;

                case 5:
                    if (reportsBoardFrag == null) {
                        reportsBoardFrag = new InsideBoardFrag();
                        reportsBoardFrag.setCategory("reports");
                    }
                    return reportsBoardFrag;
                case 6:
                    if (othernewsBoardFrag == null) {
                        othernewsBoardFrag = new InsideBoardFrag();
                        othernewsBoardFrag.setCategory("othernews");
                    }
                    return othernewsBoardFrag;
                // Positions beyond 6 have no page, so adding a tab needs a matching case here.
                default:
                    return null;
            }


        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a post whose identifiers were set in UserManager before this
        // screen resumed opens at that point.
        autoBoardView();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }
    public void autoBoardView() {

        hLog("autoBoardView" +UserManager.getInstance().open_group_id);
        hLog("autoBoardView" +UserManager.getInstance().open_board_idx);
        hLog("autoBoardView" +UserManager.getInstance().open_category);

        // All three fields must be non-empty; if any one is empty nothing happens and the fields
        // keep their values.
        if (UserManager.getInstance().open_board_idx.length() > 0
                && UserManager.getInstance().open_category.length() > 0
                && UserManager.getInstance().open_group_id.length() > 0) {

            // VIP-only board opened by a non-VIP user
            if (UserManager.getInstance().open_group_id.equals("1") && UserManager.getInstance().roomidx != 1) {

                // Cleared before the dialog is shown so the refused post is not offered again on
                // the next resume.
                UserManager.getInstance().open_board_idx = "";
                UserManager.getInstance().open_category = "";
                UserManager.getInstance().open_group_id = "";

                hUtil.vipmsgBox(context);

                return ;

            }


            // The post opens 500 ms after this check, and the URL is built inside the runnable, so
            // it uses the device key and post index as they are at that moment rather than at
            // resume time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    String murl = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key=" + UserManager.getInstance().deviceKey + "&idx="+UserManager.getInstance().open_board_idx;
                    ViewManager.getInstance().WebViewShow(context, murl,UserManager.getInstance().open_board_title );
                    // Cleared only after the web view is shown, which stops the next resume from
                    // opening the same post again.
                    UserManager.getInstance().open_board_idx = "";
                    UserManager.getInstance().open_category = "";
                    UserManager.getInstance().open_group_id = "";

                }
            }, 500);



        }
    }

    public void hLog(String msg) {
        Log.d("FreeFrag", msg);
    }
}
