package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorsavio.lib.component.adapter.FragmentListAdapter;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;

import java.util.List;

/**
 * A screen of several pages, one fragment each, switched by a row of tab buttons or by swiping.
 * getFragments and getTabTitles must list the pages in the same order.
 */
public abstract class AbstractMultTabActivity extends BaseActivity {

    private RadioGroup tabGroup;
    private ViewPager viewPager;

    /**
     * The pages, created once in onCreate.
     */
    protected abstract List<Fragment> getFragments();

    /**
     * One title per page, in page order.
     */
    protected abstract List<String> getTabTitles();

    protected abstract String getPageTitle();

    /**
     * Called in onCreate before the pages are built.
     */
    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_mult_tab);
        initData();
        initViews();
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        tabGroup = (RadioGroup) findViewById(R.id.panel_tabs);
        viewPager = (ViewPager) findViewById(R.id.panel_viewpager);

        topBar.setTitle(getPageTitle());
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });

        List<Fragment> fragments = getFragments();
        List<String> titles = getTabTitles();
        final int blue = getResources().getColor(R.color.text_blue);
        final int gray = getResources().getColor(R.color.text_gray);
        // A button's id is its page index + 1 (0 is not a valid view id).
        for (int i = 0; i < titles.size(); i++) {
            RadioButton tab = new RadioButton(this);
            tab.setId(i + 1);
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setButtonDrawable(null);
            tab.setTextColor(gray);
            tabGroup.addView(tab, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 1));
        }
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton tab = (RadioButton) group.getChildAt(i);
                    tab.setTextColor(tab.getId() == checkedId ? blue : gray);
                }
                int index = checkedId - 1;
                if (index >= 0 && viewPager.getCurrentItem() != index) {
                    viewPager.setCurrentItem(index, true);
                }
            }
        });

        viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), fragments));
        // Every page stays alive, so switching back does not reload it.
        viewPager.setOffscreenPageLimit(Math.max(1, fragments.size() - 1));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabGroup.check(position + 1);
            }
        });
        if (!titles.isEmpty()) {
            tabGroup.check(1);
        }
    }
}
