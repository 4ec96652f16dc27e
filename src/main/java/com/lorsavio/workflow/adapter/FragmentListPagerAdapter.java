/*
 * PagerAdapter that shows a fixed list of fragments by attaching each fragment's own view to the
 * pager. Fragments are added once without a container and then stay added. Pages are created and
 * destroyed only by adding and removing their views.
 */
package com.lorsavio.workflow.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends PagerAdapter {

    private FragmentManager fragmentManager;
    private List<Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super();
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes only the view; the fragment stays added, so instantiateItem later attaches the
        // same view again.
        container.removeView(this.fragments.get(position).getView());
    }

    @Override
    public int getCount() {
        return this.fragments != null ? this.fragments.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = this.fragments.get(position);
        // The fragment is added without a container; its view is attached to the pager below
        if (!fragment.isAdded()) {
            FragmentTransaction ft = this.fragmentManager.beginTransaction();
            ft.add(fragment, fragment.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
            // Runs the add at once so that getView is ready on the next line.
            this.fragmentManager.executePendingTransactions();
        }
        // A view that is still inside the pager is not added twice.
        if (fragment.getView().getParent() == null) {
            container.addView(fragment.getView());
        }
        return fragment.getView();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key for each page is the fragment's view itself.
        return view == object;
    }
}
