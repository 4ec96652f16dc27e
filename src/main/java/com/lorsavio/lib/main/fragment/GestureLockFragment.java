/*
 * Sets or checks a pattern lock drawn on a PatternLockerView and reports results through the
 * EncryptLockSetActivity host. setType picks the mode. In mode 0 a new pattern must be drawn twice
 * identically before EncryptLockMgr stores it, and in any other mode a single drawing is compared
 * with the stored lock content. Each completed drawing is turned into a digit string, and
 * hasFirstPattern, firstPattern and secondPattern carry the state between drawings until clear
 * resets them.
 */
package com.lorsavio.lib.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.ihsg.patternlocker.PatternLockerView;
import com.github.ihsg.patternlocker.DefaultStyleDecorator;
import com.github.ihsg.patternlocker.OnPatternChangeListener;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.activity.EncryptLockSetActivity;
import com.lorsavio.lib.main.pattern.PatternDotRenderer;
import com.lorsavio.lib.tool.util.EncryptLockMgr;

import java.util.List;

public class GestureLockFragment extends Fragment {
    private TextView alertView;
    private PatternLockerView patternLockerView;

    private EncryptLockSetActivity activity;

    /**
     * 0 means set mode and any other value means verify mode; it defaults to 0 until setType is
     * called.
     */
    private int lockType;

    private String firstPattern;
    private String secondPattern;

    /**
     * In set mode, this is true once a valid first drawing is held, so the next drawing is treated
     * as the confirmation.
     */
    private boolean hasFirstPattern;

    /**
     * Concatenates cell indices in drawing order, so [0, 4, 8, 5] becomes "0485"; this string is
     * what gets stored and compared.
     */
    private String patternToString(List<Integer> pattern){
        StringBuilder sb = new StringBuilder();
        for(Integer cell:pattern){
            sb.append(cell);
        }
        return sb.toString();
    }

    private void confirmSecondPattern(){
        // On a match the pattern is saved, the view is shown in its normal state and the host
        // exits; on a mismatch the flow restarts from the first drawing, which overwrites
        // firstPattern.
        if(firstPattern!=null && firstPattern.equals(secondPattern)){
            EncryptLockMgr.setGestureLock(firstPattern);
            patternLockerView.updateStatus(false);
            activity.showWarningToast("设置成功");
            activity.exitAfterLock();
        }else{
            hasFirstPattern = false;
            alertView.setText("与上次绘制不一致，请重新绘制");
            patternLockerView.updateStatus(true);
        }
    }

    private void verifyPattern(){
        // In verify mode firstPattern holds the attempt just drawn, which is compared with the
        // stored content.
        String desPattern = EncryptLockMgr.getLockContent();
        if(desPattern.equals(firstPattern)){
            patternLockerView.updateStatus(false);
            activity.exitAfterLock();
        }else{
            alertView.setText("图案绘制错误，请重新绘制");
            patternLockerView.updateStatus(true);
        }
    }

    private void initUI(){
        DefaultStyleDecorator config = new DefaultStyleDecorator();
        config.setHitColor(getResources().getColor(R.color.panelbg_statusbar));
        config.setErrorColor(0xFFf44336);
        patternLockerView.setStyleDecorator(config);
        patternLockerView.setHitCellView(new PatternDotRenderer());

        patternLockerView.setOnPatternChangedListener(new OnPatternChangeListener() {
            @Override
            public void onStart(PatternLockerView v1) {
            }
            @Override
            public void onChange(PatternLockerView v, List<Integer> pattern) {
            }

            @Override
            public void onComplete(PatternLockerView v, List<Integer> pattern) {
                // Drawings of fewer than 4 cells are rejected in both modes without touching the
                // held state, so in set mode a short confirmation keeps the first drawing.
                if(pattern.size()<4){
                    alertView.setText("至少连接4个点，请重新绘制");
                    patternLockerView.updateStatus(true);
                    return;
                }

                if(lockType==0) {
                    if (hasFirstPattern) {
                        secondPattern = patternToString(pattern);
                        confirmSecondPattern();

                    } else {
                        firstPattern = patternToString(pattern);
                        hasFirstPattern = true;
                        alertView.setText("请再次绘制解锁图案");
                    }
                }else{
                    firstPattern = patternToString(pattern);
                    verifyPattern();
                }
            }

            @Override
            public void onClear(PatternLockerView v) {
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (EncryptLockSetActivity)getActivity();

        initUI();
    }

    /**
     * Must be called before the user finishes a drawing, because the mode is read on each
     * completed drawing.
     */
    public void setType(int type){
        lockType = type;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gesturelock, null);
        alertView = (TextView)view.findViewById(R.id.lockAlertView2);
        patternLockerView = (PatternLockerView)view.findViewById(R.id.gestureLockView);
        return view;
    }

    /**
     * Returns to the initial state and drops any first drawing; the null checks allow calling it
     * before the view exists.
     */
    public void  clear(){
        hasFirstPattern = false;
        firstPattern = null;
        secondPattern = null;
        if(alertView!=null){
            alertView.setText("绘制解锁图案");
        }
        if(patternLockerView!=null){
            patternLockerView.clearHitState();
        }
    }
}
