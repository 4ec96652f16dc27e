/*
 * Shows a department hierarchy list and passes chosen departments to a caller-supplied callback
 * that opens a report. launch packs three display flags, a report-mode flag and the callback into
 * intent extras. onCreate reads them back into fields before the base setup, and createFragment
 * uses them to configure YumDeptLevelListFragment and wire its click events. Depending on the
 * event and the mode, a click either shows the filter only for certain next levels or forwards the
 * item to OnReportShowListener.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorsavio.lib.component.activity.CommonFragmentActivity;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.fragment.YumDeptLevelListFragment;

import java.io.Serializable;

public class YumReportDeptLevelListActivity extends CommonFragmentActivity {
    private YumDeptLevelListFragment deptFragment;

    private boolean showDeptQueryBtn;
    private boolean showEmpQueryBtn;
    private boolean needLevelCheck;
    /**
     * Defaults to true both here and as the fallback when reading the extra, so a launch that
     * omits it behaves as report mode.
     */
    private boolean reportMode = true;

    private OnReportShowListener reportListener;

    public static void launch(Activity from, boolean showDeptQueryBtn, boolean showEmpQueryBtn,
                              boolean needLevelCheck, boolean reportMode,
                              OnReportShowListener listener) {
        Intent it = new Intent(from, YumReportDeptLevelListActivity.class);
        it.putExtra("EXTRA_SHOWDEPTQUERYBTN", showDeptQueryBtn);
        it.putExtra("EXTRA_SHOWEMPQUERYBTN", showEmpQueryBtn);
        // Extra keys do not match the field names: EXTRA_DATA carries needLevelCheck and
        // EXTRA_TYPE carries reportMode, and onCreate must read them with the same keys.
        it.putExtra("EXTRA_DATA", needLevelCheck);
        it.putExtra("EXTRA_TYPE", reportMode);
        // The listener travels as a Serializable extra, which is why OnReportShowListener extends
        // Serializable.
        it.putExtra("param", listener);

        from.startActivity(it);
    }

    @Override
    protected String getTopBarTitle() {
        return null;
    }

    private void refreshLevelFilter(YumDeptLevelListFragment fragment, YumAddressBookItemInfo item) {
        // The filter depends on the level below the tapped item, not on the item's own level.
        YumAddressBookLevel level = fragment.nextLevel(item.getLevel());

        // Only these four next levels show the filter; for example, if the next level is Sales the
        // filter appears, and any other level hides it.
        boolean visible = level == YumAddressBookLevel.Area || level == YumAddressBookLevel.AccountingCenter
                || level == YumAddressBookLevel.Sales || level == YumAddressBookLevel.PerformanceCenter;

        fragment.setFilterVisible(visible);
    }

    @Override
    public void finishWithAnimation() {
        if (deptFragment != null) {
            // Finishing happens only when deptFragment exists and its department tab is not
            // selected; in every other case the call does nothing.
            if (!deptFragment.isDeptTabSelected()) {
                super.finishWithAnimation();
            }
        }
    }

    @Override
    protected Fragment createFragment() {
        deptFragment = new YumDeptLevelListFragment();
        // The first argument is always null here; the three flags come from the intent extras read
        // in onCreate.
        deptFragment.setArguments(null, showDeptQueryBtn, showEmpQueryBtn, needLevelCheck);

        if (!reportMode) {
            deptFragment.setAllowSelect(false);
        }

        deptFragment.setItemClickListener(new YumDeptLevelListFragment.OnItemClickListener() {
            @Override
            public void onDeptTabClick(YumAddressBookItemInfo item) {
                if (needLevelCheck) {
                    refreshLevelFilter(deptFragment, item);
                }
            }

            @Override
            public boolean onItemClick(YumAddressBookItemInfo item) {
                // Outside report mode, tapping a PerformanceCenter item hands it to the listener
                // and returns true; every other tap refreshes the filter when needed and returns
                // false.
                if (!reportMode && item.getLevel() == YumAddressBookLevel.PerformanceCenter) {
                    if (reportListener != null) {
                        reportListener.onReportShow(YumReportDeptLevelListActivity.this, deptFragment, item);
                    }

                    return true;
                }

                if (needLevelCheck) {
                    refreshLevelFilter(deptFragment, item);
                }

                return false;
            }

            @Override
            public void onLastLevelClick(YumAddressBookItemInfo item) {
                // Both reaching the last level and pressing a query button forward the item to the
                // same callback; with no listener supplied, these events do nothing.
                if (reportListener != null) {
                    reportListener.onReportShow(YumReportDeptLevelListActivity.this, deptFragment, item);
                }
            }

            @Override
            public void onQueryBtnClick(YumAddressBookItemInfo item) {
                if (reportListener != null) {
                    reportListener.onReportShow(YumReportDeptLevelListActivity.this, deptFragment, item);
                }
            }
        });

        return deptFragment;
    }

    @Override
    protected void onTopBarCreated(TopBar topBar) {
        topBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are set before super.onCreate so that, if the base onCreate calls
        // createFragment, the flags it reads already hold the intent values.
        showDeptQueryBtn = getIntent().getBooleanExtra("EXTRA_SHOWDEPTQUERYBTN", false);
        showEmpQueryBtn = getIntent().getBooleanExtra("EXTRA_SHOWEMPQUERYBTN", false);
        needLevelCheck = getIntent().getBooleanExtra("EXTRA_DATA", false);
        reportMode = getIntent().getBooleanExtra("EXTRA_TYPE", true);
        // Casts the deserialized extra; without a "param" extra the listener is null, and the null
        // checks above then skip every report callback.
        reportListener = (OnReportShowListener) getIntent().getSerializableExtra("param");

        super.onCreate(savedInstanceState);
    }

    /**
     * The callback receives this activity, the list fragment and the chosen item, so the
     * implementer decides how the report is shown.
     */
    public interface OnReportShowListener extends Serializable {
        void onReportShow(BaseActivity activity, YumDeptLevelListFragment fragment, YumAddressBookItemInfo item);
    }
}
