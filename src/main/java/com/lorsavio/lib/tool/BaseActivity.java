/*
 * Base activity that wires platform permission results through EasyPermissions into PermissionUtil
 * and forwards create, resume, pause and destroy to ActivityLifeCycleMgr when the manager is
 * enabled. On every pause it appends a row to statis_run_duration with the gap between the
 * inherited pause and resume timestamps. PermissionUtil state and JS plugins are reset when the
 * activity finishes with animation or is destroyed. Lifecycle overrides catch every exception and
 * only print it, so a failure in these hooks does not crash the activity.
 */
package com.lorsavio.lib.tool;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.html.JSPluginManager;
import com.lorsavio.lib.tool.controller.ActivityLifeCycleMgr;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.utils.DateUtil;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends AbstractBasicActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Fixed once in onCreate from isLifeCycleMgrEnabled, so onResume, onPause and onDestroy all
     * use the same decision even if the override's answer later changes.
     */
    protected boolean lifeCycleEnabled;
    protected String title;
    /**
     * Class name of the screen that reopens what this activity saves (drafts keep it to open the
     * draft again): this activity itself unless a subclass sets another.
     */
    public String showClass = getClass().getName();

    /**
     * Subclasses return false to keep this screen out of ActivityLifeCycleMgr.
     */
    public boolean isLifeCycleMgrEnabled() {
        return true;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void finishWithAnimation() {
        try {
            PermissionUtil.reset();
            JSPluginManager.clearPlugins();
            super.finishWithAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is passed on to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied with this activity as receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        PermissionUtil.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        PermissionUtil.onPermissionsDenied(this, requestCode, perms);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            this.title = intent.getStringExtra("EXTRA_TITLE");
            // The assignment inside the condition stores the flag for the later lifecycle methods.
            if (this.lifeCycleEnabled = isLifeCycleMgrEnabled()) {
                ActivityLifeCycleMgr.INSTANCE.onCreate(savedInstanceState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            PermissionUtil.reset();
            if (this.lifeCycleEnabled) {
                ActivityLifeCycleMgr.INSTANCE.onDestroy();
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            PermissionUtil.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses return false to stop this screen from writing run-duration rows on pause.
     */
    public boolean isRunDurationEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            if (this.lifeCycleEnabled) {
                ActivityLifeCycleMgr.INSTANCE.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            if (isRunDurationEnabled()) {
                // A negative gap, from timestamps out of order, is clamped to 0 so no negative
                // duration is stored.
                long duration = this.pauseTimeMillis - this.resumeTimeMillis;
                if (duration < 0)
                    duration = 0;
                String date = DateUtil.today();
                DbOperations.execSql("insert into statis_run_duration (duration,opdate) values(?,?)",
                        new String[]{duration + "",date });
            }

            if (this.lifeCycleEnabled) {
                ActivityLifeCycleMgr.INSTANCE.onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
