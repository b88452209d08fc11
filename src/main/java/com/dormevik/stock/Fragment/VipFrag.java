/*
 * Builds a three-tab screen: a TabLayout over a ViewPager whose adapter hands out a VIP main board
 * and two category grids. Tabs and pages are linked both ways, so a swipe selects the matching tab
 * and a tap on a tab turns the pager. The adapter creates each page fragment once, on first
 * request, and keeps it in a field of the outer fragment. Later requests for the same position
 * return that instance. Tests read those fields directly to reach the pages.
 */
package com.dormevik.stock.Fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dormevik.stock.R;

/**
 * The VIP tab: the VIP main board, then the paid categories as grids, in a ViewPager.
 */
public class VipFrag extends Fragment {

    /**
     * Null until the adapter first asks for that position; after that they hold the page
     * fragments.
     */
    BoardMainFrag boardMainFrag;
    BoardListFrag boardListFrag1;
    BoardListFrag boardListFrag2;

    private ViewPager viewPager;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the frag_free layout, so it must contain the tabLayout and pager views found
        // below.
        View view = inflater.inflate(R.layout.frag_free, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Tab order must match the position cases in TabPagerAdapter.getItem.
        tabLayout.addTab(tabLayout.newTab().setText("VIP홈"));
        tabLayout.addTab(tabLayout.newTab().setText("오늘의추천주"));
        tabLayout.addTab(tabLayout.newTab().setText("비공개찌라시"));

        viewPager = view.findViewById(R.id.pager);
        // With three pages, a limit of ten keeps every page alive once created, so switching tabs
        // never drops a loaded grid.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount()));
        // The two listeners together keep tab and page in step: this one moves the tab indicator
        // when the pager moves, and the next one turns the pager when a tab is chosen.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        return view;
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        private int tabCount;

        /**
         * tabCount comes from the tabs added above (three), so getCount matches the cases of
         * getItem.
         */
        private TabPagerAdapter(FragmentManager mFragmentManager, int tabCount) {
            super(mFragmentManager);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the main board and 1 the recommendation grid; default covers 2 and any
            // higher position.
            switch (position) {
                case 0:
                    if (boardMainFrag == null) {
                        boardMainFrag = new BoardMainFrag();
                        // Configured only on creation, so a returned cached instance keeps its
                        // first settings.
                        boardMainFrag.setVip(true);
                    }
                    return boardMainFrag;
                case 1:
                    if (boardListFrag1 == null) {
                        boardListFrag1 = new BoardListFrag();
                        boardListFrag1.setCategory("recommendation", true);
                    }
                    return boardListFrag1;
                default:
                    if (boardListFrag2 == null) {
                        boardListFrag2 = new BoardListFrag();
                        boardListFrag2.setCategory("news", true);
                    }
                    return boardListFrag2;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
