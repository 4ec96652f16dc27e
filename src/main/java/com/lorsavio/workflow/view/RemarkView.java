/*
 * A labelled multi-line remark field with a live character counter. The constructors inflate the
 * layout and read the XML attributes, then install a length filter, a touch listener and a text
 * watcher. maxCount is shared by the filter, the watcher and the counter. A positive value caps
 * input and shows "length/max"; zero or less skips installing the cap and hides the counter.
 * setMaxCount reapplies all of this at runtime.
 */
package com.lorsavio.workflow.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.utils.DensityUtils;
import com.lorsavio.workflow.R;

public class RemarkView extends LinearLayout {
    private Context context;
    private EditText contentEdit;
    private TextView labelView;
    private TextView countView;
    /**
     * Stays 150 only when no AttributeSet is given; with attributes, applyAttributes sets it to
     * the maxCount attribute, or to 50 when that attribute is absent.
     */
    private int maxCount = 150;            //最多输入字数，默认150
    /**
     * Updated only by the text watcher, so it stays 0 until the first edit, even if text came from
     * XML.
     */
    private int textLength = 0;                //当前输入的字符长度


    @SuppressLint("ClickableViewAccessibility")
    private void initView(AttributeSet set) {
        LayoutInflater.from(context).inflate(R.layout.layout_common_remark, this);

        labelView = findViewById(R.id.remark_lebel);
        contentEdit = findViewById(R.id.remark_content);
        countView = findViewById(R.id.remark_contentcount);

        // Attributes are read first so that a maxCount from XML is in place before the filter and
        // the counter are set up.
        applyAttributes(set);
        updateLengthFilter();

        //滚动嵌套
        contentEdit.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 解决滑动冲突
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // The call above stops ancestors from intercepting this gesture, so the EditText
                // can scroll its own text; on ACTION_UP, interception is allowed again.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event to the EditText's normal handling, so typing
                // and cursor placement still work.
                return false;
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                textLength = s.length();
                // Text longer than maxCount is cut back to its first maxCount characters, with the
                // cursor at the end; setText runs this watcher again with the shorter text.
                if (maxCount > 0 && textLength > maxCount) {
                    contentEdit.setText(s.toString().substring(0, maxCount));
                    contentEdit.setSelection(maxCount);
                }
                // The counter reads, for example, 12/150.
                countView.setText(textLength + "/" + maxCount);
            }
        });
    }

    private void applyAttributes(AttributeSet set){
        if (set != null) {
            TypedArray array = context.obtainStyledAttributes(set, R.styleable.RemarkView);
            setLabel(array.getString(R.styleable.RemarkView_remarkLabel));
            int textColor = array.getColor(R.styleable.RemarkView_remarkTextColor, Color.BLACK);
            contentEdit.setTextColor(textColor);
            int textSizePx = array.getDimensionPixelSize(R.styleable.RemarkView_remarkTextSize, 0);
            // A size of 0 means the attribute is absent, which gives 14; otherwise the pixel size
            // is converted back to sp, because setTextSize(float) takes sp.
            float textSize = textSizePx == 0 ? 14 : DensityUtils.pxToSp(context, textSizePx);
            contentEdit.setTextSize(textSize);
            String text = array.getString(R.styleable.RemarkView_remarkText);
            contentEdit.setText(text);
            String hint = array.getString(R.styleable.RemarkView_remarkHint);
            if (hint != null) {
                contentEdit.setHint(hint);
            }
            maxCount = array.getInt(R.styleable.RemarkView_maxCount,50);

            array.recycle();
        }
    }

    private void updateLengthFilter() {
        if (maxCount > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxCount);
            contentEdit.setFilters(filters);
            // The counter is set here from the current text, since the watcher only updates it on
            // later edits.
            countView.setText(contentEdit.length() + "/" + maxCount);
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    public RemarkView(Context context) {
        this(context, null);
    }

    public RemarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }


    public String getContent() {
        return contentEdit.getText().toString().trim();
    }


    /**
     * Changes the enabled, touch-focus and clickable states together, unlike setContextEnable,
     * which changes only the enabled state.
     */
    public void setCanModify(boolean state) {
        if (state) {
            contentEdit.setEnabled(true);
            contentEdit.setFocusableInTouchMode(true);
            contentEdit.setClickable(true);
        } else {
            contentEdit.setEnabled(false);
            contentEdit.setFocusableInTouchMode(false);
            contentEdit.setClickable(false);
        }
    }

    public void setContent(String content) {
        contentEdit.setText(content);
    }

    public void setContextEnable(boolean bool) {
        contentEdit.setEnabled(bool);
    }


    public void setLabel(String label) {
        // Null or empty hides the label, so it takes no space.
        if (TextUtils.isEmpty(label)) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setText(label);
            labelView.setVisibility(View.VISIBLE);
        }
    }

    public void setHint(String hint){
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        updateLengthFilter();
    }

}
