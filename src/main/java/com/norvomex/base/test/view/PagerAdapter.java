/*
 * Serves a fixed list of fragments to a ViewPager2: each page index maps straight to the list
 * entry at that position, and the page count is the list size.
 */
package com.norvomex.base.test.view;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class PagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments;

    public PagerAdapter(@NonNull FragmentActivity activity, List<Fragment> fragments) {
        super(activity);
        // The list is kept, not copied, so a later change to it changes the pages this adapter
        // reports.
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
