/*
 * Serves a list of fragments to a ViewPager one page at a time. It keeps the caller's list object
 * rather than copying it.
 */
package com.lorsavio.lib.component.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
    private List<? extends Fragment> fragments;

    public FragmentListAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        // With this behaviour only the page on screen reaches the resumed state, and off-screen
        // pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        if (fragments == null) return null;
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        if (fragments == null) return 0;
        return fragments.size();
    }
}
