/*
 * Shows one lock fragment at a time (gesture, number or fingerprint), chosen by verifyMode, and
 * can switch between gesture and number. onCreate reads three intent extras and records the
 * instance in a static list of open lock screens. It then builds the header and bottom bar in
 * initViews and shows the chosen fragment through showLockMode. lockType 0 keeps a back button and
 * closes only lock screens; any other lockType hides back and ends at the login screen after
 * storing a hold_login flag. exitAfterLock decides what closes after the lock step.
 */
package com.lorsavio.lib.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.fragment.FingerprintLockFragment;
import com.lorsavio.lib.main.fragment.GestureLockFragment;
import com.lorsavio.lib.main.fragment.NumberLockFragment;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.AppIntents;
import com.lorsavio.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 加密锁设置界面
 *
 */
public class EncryptLockSetActivity extends BaseActivity
{
    private GestureLockFragment gestureLockFragment;
    private NumberLockFragment numberLockFragment;
    private FingerprintLockFragment fingerprintLockFragment;

    //数据属性
    /**
     * 当前确认类型
     */
    private int verifyMode;
    /**
     * Either 0 or any other value; it picks the back-button and exit behaviour and is passed to
     * the gesture and number fragments.
     */
    private int lockType;

    /**
     * When false, the bottom switch bar is hidden, and with lockType 0 exitAfterLock closes every
     * open lock screen.
     */
    private boolean hasSwitch=false;
    private String titleText;

    //静态方法区
    private static List<BaseActivity> openActivities = new ArrayList<>();
    public static void pushActivity(BaseActivity backTimeActivity) {
        // Each instance is added in onCreate and removed when it closes itself, so the list holds
        // the lock screens still open.
        openActivities.add(backTimeActivity);
    }

    public static void popActivity(BaseActivity backTimeActivity) {
        openActivities.remove(backTimeActivity);
    }

    /**
     * 关闭所有的锁屏界面
     */
    public static void finishAllActivities() {
        // Skips screens already finishing, then empties the list so no screen is finished twice.
        for(BaseActivity activity:openActivities){
            if(activity != null&&!activity.isFinishing()){
                activity.finishWithAnimation();
            }
        }
        openActivities.clear();
    }

    public static void start(Activity context, int type,int mode,boolean isSwich){
        Intent intent =new Intent(context, EncryptLockSetActivity.class);
        // The type argument goes under the empty key and is read back as verifyMode. The mode
        // argument goes under "EXTRA_TYPE" and becomes lockType, and isSwich becomes hasSwitch.
        intent.putExtra("",type);
        intent.putExtra("EXTRA_TYPE",mode);
        intent.putExtra("param", isSwich);
        context.startActivity(intent);
    }

    //逻辑方法区
    public FingerprintLockFragment getFingerprintFragment(){
        if(this.fingerprintLockFragment==null){
            this.fingerprintLockFragment = new FingerprintLockFragment();
        }
        // The cached fragment is reused, and clear runs on every call, so the fragment starts
        // fresh each time it is requested; the gesture and number getters below work the same way.
        this.fingerprintLockFragment.clear();
        return fingerprintLockFragment;
    }

    public GestureLockFragment getGestureFragment()
    {
        if(this.gestureLockFragment ==null){
            this.gestureLockFragment =new GestureLockFragment();
            // The lock type is set only when the fragment is first created; the fingerprint
            // fragment never gets one.
            this.gestureLockFragment.setType(lockType);
        }
        this.gestureLockFragment.clear();
        return this.gestureLockFragment;
    }

    private NumberLockFragment getNumberLockFragment()
    {
        if(this.numberLockFragment ==null){
            numberLockFragment =new NumberLockFragment();
            numberLockFragment.setType(lockType);
        }
        numberLockFragment.clear();
        return numberLockFragment;
    }

    public void exitAfterLock(){
        // With lockType 0 and a switch bar, only this screen closes; without the bar, all open
        // lock screens close.
        if(this.lockType==0){
            if(this.hasSwitch){
                //关闭
                popActivity(this);
                finishWithAnimation();
            }else{
                finishAllActivities();
            }
        } else {
            //关闭
            DbEditor.INSTANCE.putPromptly("hold_login",true);
            popActivity(this);
            finishWithAnimation();
            AppIntents.startLoginActivity(this,false,null);
        }
    }

    private TextView titleView;
    private TextView bottomAlertView;
    private void initViews()
    {
        View backBtn = findViewById(R.id.backBtn);
        titleView = findViewById(R.id.titleView);
        View bottomLayout = findViewById(R.id.bottomLayout);
        ImageView bottomIcon = findViewById(R.id.bottomIconView);
        bottomAlertView = findViewById(R.id.bottomAlertView);

        // lockType 0 shows the switch icon and text; other types hide the back button.
        if(lockType==0){
            titleText="";
            //显示
            bottomIcon.setImageResource(R.drawable.icon_turn);
            bottomAlertView.setTextColor(getResources().getColor(R.color.text_blue));
            if(verifyMode==1){
                bottomAlertView.setText("");
            }else{
                bottomAlertView.setText("切换手势解锁");
            }
        }else{
            titleText="";
            backBtn.setVisibility(View.INVISIBLE);
        }

        //设置监听器
        backBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                popActivity(EncryptLockSetActivity.this);
                finishWithAnimation();
            }
        });

        if(hasSwitch){
            bottomLayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if(lockType==0){
                        //切换解锁界面
                        if(verifyMode==1){
                            showLockMode(2);
                        }else{
                            showLockMode(1);
                        }
                    }else{
                        DbEditor.INSTANCE.putPromptly("hold_login",false);
                        popActivity(EncryptLockSetActivity.this);
                        finishWithAnimation();
                        AppIntents.startLoginActivity(EncryptLockSetActivity.this,false,null);
                    }
                }
            });
        }else{
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void updateTitle()
    {
        if(verifyMode==1){
            titleView.setText(titleText+"");
            if(lockType==0){
                bottomAlertView.setText("");
            }
        }else if(verifyMode==2){
            titleView.setText(titleText+"");
            if(lockType==0){
                bottomAlertView.setText("切换手势解锁");
            }
        }else{
            // Modes other than 1 and 2 clear the title.
            titleView.setText("");
        }
    }

    private void showLockMode(int unlockMode)
    {
        this.verifyMode=unlockMode;
        updateTitle();
        Fragment fragment=null,toHideFragment=null;

        // Checked before calling the getter, because the getter creates the fragment when it is
        // missing.
        boolean isNew=false;
        if(unlockMode==1){
            if(gestureLockFragment==null){
                isNew=true;
            }
            fragment=this.getGestureFragment();
            toHideFragment=numberLockFragment;
        }else if(unlockMode==2){
            if(numberLockFragment==null){
                isNew=true;
            }
            fragment=this.getNumberLockFragment();
            toHideFragment=gestureLockFragment;
        } else {//指纹
            if(fingerprintLockFragment==null){
                isNew=true;
            }
            fragment=this.getFingerprintFragment();
            // Fingerprint mode hides no other fragment.
            toHideFragment = null;
        }

        FragmentTransaction fm =getSupportFragmentManager().beginTransaction();
        // New fragments are added to the panel; cached ones are only shown again.
        if(isNew){
            fm.add(R.id.panel_frame, fragment);
        }else{
            fm.show(fragment);
        }

        if(toHideFragment!=null){
            fm.hide(toHideFragment);
        }
        fm.commit();
    }

    @Override
    protected void setStatusBarColor() {
        StatusBarUtil.setStatusBarColor(this, Color.WHITE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lock fragments are not restored: showLockMode adds them again.
        super.onCreate(null);
        setContentView(R.layout.activity_encryptlockset);
        pushActivity(this);
        // Defaults are verifyMode 1 (gesture), lockType 0 and no switch bar.
        this.verifyMode=this.getIntent().getIntExtra("",1);
        this.lockType=this.getIntent().getIntExtra("EXTRA_TYPE",0);
        this.hasSwitch=this.getIntent().getBooleanExtra("param",false);
        //1.初始化控件
        initViews();
        //2.初始化界面
        showLockMode(verifyMode);
    }
}
