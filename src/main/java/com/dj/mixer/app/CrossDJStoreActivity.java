/*
 * Lays out a tab strip above a pager in code, then ties them with setupWithViewPager so the strip
 * takes its titles and count from the adapter. TAB_TITLES drives both the page count and the
 * labels, while getItem gives position 0 the in-apps fragment and any other position the packs
 * fragment.
 */
package com.dj.mixer.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.concrete.CrossDJStoreInAppsFragment;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;

/**
 * The store that the deck screen opens: a tab for the feature in-apps and one for the sample
 * packs. The extra TAB_KEY picks the tab shown first; -1 keeps the first one.
 */
public class CrossDJStoreActivity extends AppCompatActivity {
    public static final String TAB_KEY = "tab";

    private static final int[] TAB_TITLES = {R.string.store_tab_inapps, R.string.store_tab_packs};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(this);
        root.addView(tabs, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewPager pager = new ViewPager(this);
        // FragmentPagerAdapter tags its fragments with the pager's id, so the pager needs a fixed
        // id for them to be found again after recreation.
        pager.setId(R.id.view_pager);
        // Height 0 with weight 1 lets the pager fill whatever space the tabs leave.
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new CrossDJStoreInAppsFragment() : new CrossDJStorePackFragment();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        tabs.setupWithViewPager(pager);

        int tab = getIntent().getIntExtra(TAB_KEY, -1);
        // The requested tab applies only on a fresh start, because a restored pager keeps its own
        // page; out-of-range values such as the default -1 or 2 leave the first tab showing.
        if (savedInstanceState == null && tab >= 0 && tab < TAB_TITLES.length) {
            pager.setCurrentItem(tab);
        }
    }
}
