/*
 * Sets or checks a four-digit lock through an on-screen keypad and reports results through the
 * EncryptLockSetActivity host. A 3-column RecyclerView shows the keys filled in by initData. Each
 * tap either resets the current entry or calls appendDigit, which fills the next of four dot views
 * and adds the digit to the current buffer. In mode 0 a first four-digit entry is followed by a
 * confirmation entry, and only matching entries are saved through EncryptLockMgr; in any other
 * mode the four digits are compared with the stored lock content. inputCount, firstInput,
 * confirmInput and confirming hold this state until it completes or clear resets it.
 */
package com.lorsavio.lib.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.activity.EncryptLockSetActivity;
import com.lorsavio.lib.tool.util.EncryptLockMgr;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class NumberLockFragment extends Fragment {
    private RecyclerView numberRecyclerView;
    private TextView digitView1, digitView2, digitView3, digitView4;
    private TextView alertView;

    private EncryptLockSetActivity activity;

    /**
     * Keypad labels in grid order; with 3 columns the 12 entries form four rows: 1-3, 4-6, 7-9,
     * then an empty cell, 0 and the reset key.
     */
    private List<String>  keys = new ArrayList<>();
    private int digitColor;
    private int resetColor;

    private int lockType;

    /**
     * Digits entered in the current pass, from 0 to 4; it selects which dot view appendDigit fills
     * and is reset by clearDots.
     */
    private int inputCount;
    private StringBuilder firstInput = new StringBuilder();
    private StringBuilder confirmInput = new StringBuilder();
    /**
     * In set mode, true while the second entry is being typed, which routes digits into
     * confirmInput.
     */
    private boolean confirming;

    /**
     * Puts the empty marker in all four slots and resets the counter; it does not touch the digit
     * buffers, so callers clear those themselves.
     */
    private void clearDots(){
        inputCount = 0;
        if(digitView1!=null) {
            digitView1.setText("─");
        }
        if(digitView2!=null) {
            digitView2.setText("─");
        }
        if(digitView3!=null) {
            digitView3.setText("─");
        }
        if(digitView4!=null) {
            digitView4.setText("─");
        }
    }

    private void verifyConfirmation(){
        String password = firstInput.toString();
        String password2 = confirmInput.toString();

        // Matching entries are saved and the host exits; otherwise both buffers are emptied and
        // the flow returns to the first entry.
        if(password.equals(password2)){
            EncryptLockMgr.setDigitLock(password);
            activity.showWarningToast("设置成功");
            activity.exitAfterLock();

        }else{
            clearDots();
            firstInput.setLength(0);
            confirmInput.setLength(0);
            confirming = false;
            alertView.setText("与上次输入不一致，请重新输入");
        }
    }

    private void appendDigit(String key){
        // The counter picks the slot: with inputCount 2 the third dot is filled and the key
        // appended, leaving inputCount at 3, while counts of 4 or more return early and record
        // nothing.
        switch(inputCount){
            case 0:digitView1.setText("●"); break;
            case 1:digitView2.setText("●"); break;
            case 2:digitView3.setText("●"); break;
            case 3:digitView4.setText("●"); break;
            default: return;
        }
        inputCount++;

        if(confirming){
            confirmInput.append(key);
        }else{
            firstInput.append(key);
        }
    }

    /**
     * firstInput holds the attempt; on a wrong code only that buffer and the dots are reset, so
     * the user can try again at once.
     */
    private void verifyPassword(){
        String password = firstInput.toString();
        String desPassword = EncryptLockMgr.getLockContent();
        if(desPassword.equals(password)){
            activity.exitAfterLock();
        }else{
            clearDots();
            firstInput.setLength(0);
            alertView.setText("密码输入错误，请重新输入");
        }
    }

    private void initData(){
        keys.add("1");
        keys.add("2");
        keys.add("3");
        keys.add("4");
        keys.add("5");
        keys.add("6");
        keys.add("7");
        keys.add("8");
        keys.add("9");
        keys.add("");
        keys.add("0");
        keys.add("重置");
    }

    private void  initUI(){
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        numberRecyclerView.setLayoutManager(layoutManager);

        CommonAdapter<String> adapter = new CommonAdapter<String>(activity, R.layout.recycle_item_numberlock, keys) {
            @Override
            protected void convert(ViewHolder holder, String key, int position) {

                TextView numberView = holder.getView(R.id.numContentView);
                // The empty key is hidden but keeps its cell, which places 0 in the middle column
                // of the last row.
                if("".equals(key)){
                    numberView.setVisibility(View.INVISIBLE);

                }else if ("重置".equals(key)){
                    numberView.setVisibility(View.VISIBLE);
                    numberView.setTextSize(16);
                    numberView.setTextColor(resetColor);
                    numberView.setBackgroundResource(0);

                }else{
                    numberView.setVisibility(View.VISIBLE);
                    numberView.setTextSize(20);
                    numberView.setTextColor(digitColor);
                    numberView.setBackgroundResource(R.drawable.numberlock_bg);
                }

                numberView.setText(key);
                numberView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset clears the dots and only the buffer for the current pass, so
                        // during confirmation the first entry survives.
                        if("重置".equals(key)) {
                            clearDots();
                            if(confirming){
                                confirmInput.setLength(0);
                            }else{
                                firstInput.setLength(0);
                            }
                            return;
                        }

                        // Taps after four digits are ignored, and the fourth digit triggers the
                        // next step at once. In set mode, typing 1, 2, 3, 4 stores "1234" in
                        // firstInput, sets confirming and clears the dots; typing the same again
                        // calls verifyConfirmation, which saves "1234".
                        if(inputCount<4) {
                            appendDigit(key);
                            if(inputCount==4) {
                                if (lockType == 0) {
                                    if (confirming) {
                                        verifyConfirmation();

                                    } else {
                                        confirming = true;
                                        clearDots();
                                        alertView.setText("请再次输入数字密码");
                                    }
                                } else {
                                    verifyPassword();
                                }
                            }
                        }
                    }
                });
            }

        };
        numberRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (EncryptLockSetActivity)getActivity();

        // Grey for the digit keys and black for the reset key; convert reads them when binding
        // each key.
        digitColor = 0xFF7C7C7C;
        resetColor = 0xFF000000;

        // initData must run before initUI because the adapter is built on the keys list.
        initData();

        initUI();
    }

    /**
     * Must be called before the fourth digit of an entry; 0 selects set mode and any other value
     * selects verify mode.
     */
    public void setType(int type){
        lockType = type;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_numberlock, null);
        digitView1 = (TextView) view.findViewById(R.id.lockContentView1);
        digitView2 = (TextView) view.findViewById(R.id.lockContentView2);
        digitView3 = (TextView) view.findViewById(R.id.lockContentView3);
        digitView4 = (TextView) view.findViewById(R.id.lockContentView4);
        alertView = (TextView) view.findViewById(R.id.lockAlertView);

        numberRecyclerView = (RecyclerView) view.findViewById(R.id.numberLockView);
        return view;
    }

    /**
     * Restores the initial prompt and empties all entry state; the null checks let it run before
     * the view exists.
     */
    public void  clear(){
        clearDots();

        if(alertView!=null){
            alertView.setText("输入数字密码");
        }
        firstInput.setLength(0);
        confirmInput.setLength(0);
        confirming = false;
    }
}
