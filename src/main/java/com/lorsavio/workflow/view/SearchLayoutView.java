/*
 * A search box with an alert text and an icon, built from one inflated layout. Every text change,
 * including one made by setContent, passes the untrimmed text to the OnSearchListener, while
 * getContent returns the text trimmed. Icon taps reach the OnIconClickListener through
 * DebouncedClickListener. Both listeners are read only when an event fires, so they may be set or
 * replaced at any time after construction.
 */
package com.lorsavio.workflow.view;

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

import androidx.annotation.DrawableRes;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.workflow.R;

public class SearchLayoutView extends LinearLayout {
    private Context context;

    private EditText searchEdit;

    private TextView alertView;

    private ImageView iconView;

    /**
     * Receives the full text after each edit, and an empty string when the box is cleared.
     */
    public  interface OnSearchListener {
        void onSearch(String content);
    }

    /**
     * Called from DebouncedClickListener.onNoDoubleClick when the icon is tapped.
     */
    public  interface  OnIconClickListener{
        void onClick();
    }

    private OnIconClickListener iconClickListener;
    private OnSearchListener searchListener;


    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_common_search, this);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        alertView = (TextView) findViewById(R.id.panel_alert);
        iconView = (ImageView) findViewById(R.id.panel_icon);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // There is no trimming or minimum length here; a listener that runs searches must
                // handle empty or blank text itself.
                String text = s.toString();
                if(searchListener != null){
                    searchListener.onSearch(text);
                }
            }
        });

        iconView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (iconClickListener != null) {
                    iconClickListener.onClick();
                }
            }
        });

    }

    public SearchLayoutView(Context context) {
        this(context, null);
    }

    public SearchLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public String getContent() {
        // Trimmed, so "  abc " comes back as "abc".
        return searchEdit.getText().toString().trim();
    }

    public void setAlert(String alert) {
        alertView.setText(alert);
    }

    public void setAlertColor(int color) {
        alertView.setTextColor(color);
    }

    public void setAlertVisible(boolean canVisible) {
        if (canVisible) {
            alertView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden alert takes no space.
            alertView.setVisibility(View.GONE);
        }
    }

    public void setContent(String content) {
        // setText fires the TextWatcher, so this also triggers onSearch.
        searchEdit.setText(content);
    }

    public void setHint(String content) {
        searchEdit.setHint(content);
    }

    public void setIconImageRes(@DrawableRes int res) {
        // Sets the background drawable, not the image source, so the drawable is stretched to the
        // view's bounds.
        iconView.setBackgroundResource(res);
    }

    public void setIconVisible(boolean canVisible) {
        if (canVisible) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }
    public void setOnIconClickListener(OnIconClickListener listener){
        this.iconClickListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener){
        this.searchListener = listener;
    }
}
