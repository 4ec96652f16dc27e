/*
 * Wraps an inflated search bar around an EditText whose every text change is reported to an
 * OnSearchListener. A label text and an icon each forward taps to their own listener. A search
 * button and its divider are made visible when a click listener is attached to the button. Each
 * listener is held in a field and checked for null when its event fires, so listeners can be set
 * or replaced in any order after construction. Content is read back trimmed.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.component.R;

public class SearchLayoutView extends LinearLayout {
    private OnRightTextClickListener rightTextClickListener;
    private EditText searchEdit;
    private TextView alertText;
    private TextView dividerView;
    private OnSearchListener searchListener;
    private TextView searchBtn;
    private ImageView iconView;
    private OnIconClickListener iconClickListener;
    private Context context;

    public SearchLayoutView(Context context) {
        this(context, null);
    }

    public SearchLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.common_search_layout, this);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        alertText = (TextView) findViewById(R.id.panel_alert);
        iconView = (ImageView) findViewById(R.id.panel_icon);
        dividerView = (TextView) findViewById(R.id.search_divider);
        searchBtn = (TextView) findViewById(R.id.search_btn);

        // onSearch fires after every change, so typing "ab" reports "a" and then "ab". It also
        // fires for text set through setContent.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                String content = s.toString();
                if (searchListener != null) {
                    // The listener gets the raw text, so surrounding spaces are kept here, unlike
                    // in getContent.
                    searchListener.onSearch(content);
                }

            }
        });
        // The label acts as a button through DebouncedClickListener's onNoDoubleClick, and nothing
        // happens until setRightTextClickListener supplies a listener.
        alertText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (rightTextClickListener != null) {
                    rightTextClickListener.onClick();
                }

            }
        });
        // Icon taps follow the same pattern and are ignored until setOnIconClickListener is
        // called.
        iconView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (iconClickListener != null) {
                    iconClickListener.onClick();
                }

            }
        });
    }

    public boolean isContentEmpty() {
        return TextUtils.isEmpty(getContent());
    }

    public String getContent() {
        // The text is trimmed, so whitespace-only input makes isContentEmpty return true.
        String content = searchEdit.getText().toString().trim();
        return content;
    }

    public void setAdvancedSearchBtnTextColor(int colorResId) {
        searchBtn.setTextColor(colorResId);
    }

    public void setAlert(String alert) {
        alertText.setText(alert);
    }

    public void setAlertColor(int colorResId) {
        alertText.setTextColor(colorResId);
    }

    public void setAlertVisible(boolean isVisible) {
        if (isVisible) {
            alertText.setVisibility(VISIBLE);
        } else {
            alertText.setVisibility(GONE);
        }

    }

    public void setContent(String content) {
        // setText triggers the text watcher, so the search listener receives this new text.
        searchEdit.setText(content);
    }

    public void setHint(String hint) {
        searchEdit.setHint(hint);
    }

    public void setIconImageRes(@DrawableRes int res) {
        // The drawable is set as the view's background, not as the ImageView's image source.
        iconView.setBackgroundResource(res);
    }

    public void setIconVisible(boolean isVisible) {
        if (isVisible) {
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }

    }

    public void setOnIconClickListener(OnIconClickListener iconClickListener) {
        this.iconClickListener = iconClickListener;
    }

    public void setOnSearchBtnClickListener(View.OnClickListener onClickListener) {
        // The divider is shown together with the button whenever a click listener is attached.
        dividerView.setVisibility(VISIBLE);
        searchBtn.setVisibility(VISIBLE);
        searchBtn.setOnClickListener(onClickListener);
    }

    public void setOnSearchListener(OnSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setRightTextClickListener(OnRightTextClickListener rightClickListener) {
        this.rightTextClickListener = rightClickListener;
    }

    public void setSearchBtnText(String text) {
        searchBtn.setText(text);
    }

    public interface OnIconClickListener {
        void onClick();
    }

    public interface OnRightTextClickListener {
        void onClick();
    }

    public interface OnSearchListener {
        /**
         * content is the untrimmed text of the search field after the change.
         */
        void onSearch(String content);
    }
}
