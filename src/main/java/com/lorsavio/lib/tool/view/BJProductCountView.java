/*
 * A counter widget with a minus button, an editable number field, a plus button and a title, all
 * inflated from one layout. Button clicks step the number in the field between minCount and
 * maxCount. A TextWatcher is attached only while the field has focus, and it clamps typed text,
 * switches the minus icon and stores the value in content. Changes reach the host through
 * OnCountChangeListener. setEditType(2) swaps typing for a numeric input dialog, and getContent
 * returns the last stored value.
 */
package com.lorsavio.lib.tool.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.tool.R;
import com.lorsavio.utils.NumberUtil;

public class BJProductCountView extends LinearLayout {
    private Context context;
    private ImageView subButton;
    private ImageView addButton;
    private EditText countInput;
    private TextView titleText;
    /**
     * The count last stored by a button, the watcher or the dialog; the field's text can run ahead
     * of it while typing.
     */
    private double content = 0;
    private boolean deleteIconEnabled = true; // 减号按钮是否显示可用的删除图标
    /**
     * Unbounded until setMax is called; minCount defaults to 0.
     */
    private int maxCount = Integer.MAX_VALUE;
    private int minCount = 0;
    private OnCountChangeListener countChangeListener;
    private OnMinCountClickListener minCountClickListener;

    // 数量已到最小值时点击减号的回调
    public interface OnMinCountClickListener {
        void onMinCountClick(double minCount);
    }

    public BJProductCountView(Context context) {
        super(context);
        initView(context);
    }

    public BJProductCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.bj_product_count, this);
        subButton = (ImageView) findViewById(R.id.imgSub);
        addButton = (ImageView) findViewById(R.id.imgAdd);
        countInput = (EditText) findViewById(R.id.etCount);
        titleText = (TextView) findViewById(R.id.title);
        subButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field text rather than content, so a half-typed value is what gets
                // decremented.
                int currentCount = NumberUtil.parseInt(countInput.getText().toString());
                // At or below the minimum nothing is decremented and the min callback fires
                // instead, e.g. min 1 with text "1" calls onMinCountClick(1).
                if (currentCount > minCount) {
                    currentCount--;
                    countInput.setText(String.valueOf(currentCount));
                    // When the field is focused, the watcher reacts to the setText above and
                    // stores and reports the value itself, so this branch only handles the
                    // unfocused case to avoid reporting twice.
                    if (!countInput.hasFocus()) {
                        content = currentCount;
                        if (countChangeListener != null) {
                            countChangeListener.changeLinster(currentCount);
                        }
                    }
                } else {
                    // 当数量小于等于最小值时，触发最小值点击事件
                    if (minCountClickListener != null) {
                        minCountClickListener.onMinCountClick(minCount);
                    }
                }
            }
        });
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentCount = NumberUtil.parseInt(countInput.getText().toString());
                // With setMax(5), maxCount is 4, so clicks stop once the field shows 4.
                if (currentCount < maxCount) {
                    currentCount++;
                    countInput.setText(String.valueOf(currentCount));
                    if (!countInput.hasFocus()) {
                        content = currentCount;
                        if (countChangeListener != null) {
                            countChangeListener.changeLinster(currentCount);
                        }
                    }
                }
            }
        });
        // Rewriting the text inside afterTextChanged re-enters this watcher, so clamping branches
        // rely on a second pass to update the icon and notify.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (countInput.hasFocus()) {
                    String input = s.toString();
                    // Empty text with min 2 is rewritten to "2", and the re-entry then takes the
                    // equals-minimum branch, which stores 2 and notifies.
                    if (input.length() == 0) {
                        if (minCount > 0) {
                            // 当最小值大于0时，自动设置为最小值
                            countInput.setText(String.valueOf(minCount));
                        } else {
                            // 否则显示0，并更新状态
                            countInput.setHint("0");
                            content = 0;
                            if (0 == minCount && deleteIconEnabled) {
                                // 只在条件满足时禁用并更新UI
                                deleteIconEnabled = false;
                                subButton.setImageResource(R.drawable.icon_delete_gray);
                            }
                            if (countChangeListener != null) {
                                countChangeListener.changeLinster(content);
                            }
                        }
                    } else if (input.equals(String.valueOf(minCount))) {
                        content = minCount;
                        // 同上，确保仅在状态真正需要改变时更新
                        if (deleteIconEnabled) {
                            deleteIconEnabled = false;
                            subButton.setImageResource(R.drawable.icon_delete_gray);
                        }
                        if (countChangeListener != null) {
                            countChangeListener.changeLinster(content);
                        }
                    } else if (NumberUtil.parseInt(input) < minCount) {
                        countInput.setText(String.valueOf(minCount));
                        content = minCount;
                    } else {
                        if (!deleteIconEnabled) {
                            deleteIconEnabled = true;
                            subButton.setImageResource(R.drawable.inputnum_bg_delete);
                        }
                        // Above the maximum, e.g. "9" with maxCount 4, the field becomes "4" and
                        // this pass returns; the re-entry reaches the last lines and reports 4.
                        if (NumberUtil.parseInt(input) > maxCount) {
                            countInput.setText(String.valueOf(maxCount));
                            content = maxCount;
                            return;
                        }
                        content = NumberUtil.parseInt(input);
                        if (countChangeListener != null) {
                            countChangeListener.changeLinster(content);
                        }
                    }
                }
            }
        };
        // Adding the watcher only on focus keeps setText calls made by buttons and setContent from
        // reaching it while the field is unfocused.
        countInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    countInput.addTextChangedListener(watcher);
                } else {
                    countInput.removeTextChangedListener(watcher);
                }
            }
        });
    }

    public double getContent() {
        return content;
    }

    /**
     * Below or at the minimum the count is raised to minCount. Only the flag changes here: the
     * icon image and content change only if the watcher is attached when the text is set.
     */
    public void setContent(int count) {
        if (count <= minCount) {
            deleteIconEnabled = false; // 当计数小于等于最小值时，禁用删除图标
            count = minCount;
        } else {
            deleteIconEnabled = true; // 当计数大于最小值时，启用删除图标
        }
        countInput.setText(String.valueOf(count));
    }

    /**
     * Type 2 makes the field tap-only and opens a dialog bounded by the current maxCount and
     * minCount; any other type restores touch editing and drops the tap handler.
     */
    public void setEditType(int type) {
        if (type == 2) {
            countInput.setClickable(true);
            countInput.setFocusableInTouchMode(false);
            countInput.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(final View v) {
                    final double currentCount = NumberUtil.parseDouble(countInput.getText().toString());
                    CommonTools.showNumInputDialogWithRange(context, "数量", currentCount, (double) maxCount, (double) minCount, new CommonTools.OnNumInputListener() {
                        @Override
                        public void confirm(double value) {
                            double num = value;
                            content = num;
                            // The field shows the value truncated to int, while content and the
                            // listener get the full double, e.g. 3.7 shows "3".
                            countInput.setText(String.valueOf((int) num));
                            if (countChangeListener != null) {
                                countChangeListener.changeLinster(num);
                            }
                        }
                    }, false);
                }
            });
        } else {
            countInput.setOnClickListener(null);
            countInput.setFocusableInTouchMode(true);
        }
    }

    public void setLabel(String label) {
        titleText.setText(label);
    }

    /**
     * Stores one less than the given value, e.g. setMax(10) lets the count reach 9; zero or
     * negative gives 0.
     */
    public void setMax(int max) {
        if (max <= 0) {
            this.maxCount = 0;
        } else {
            this.maxCount = max - 1;
        }
    }

    public void setMin(int min) {
        // The current text is not re-clamped; the new bound applies from the next click or edit.
        minCount = min;
    }

    // 设置最小值点击事件监听器
    public void setMinCountClickListener(OnMinCountClickListener listener) {
        this.minCountClickListener = listener;
    }

    public void setOnCountChangeLinster(OnCountChangeListener listenter) {
        this.countChangeListener = listenter;
    }

    public interface OnCountChangeListener {
        void changeLinster(double content);
    }
}
