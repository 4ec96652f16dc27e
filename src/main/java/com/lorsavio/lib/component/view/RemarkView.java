/*
 * Builds a labelled multi-line remark field from an inflated layout. The pieces are an EditText
 * with a separate hint text and icon, an optional "n/max" character counter, a label with a
 * divider, a required marker and a bottom description. initView reads optional XML attributes and
 * applies padding, text style, the hint and the length limit. It then installs a text watcher that
 * keeps contentLength, the hint visibility and the counter in step with each edit. Content can be
 * filled from JSON, plain text or HTML and is read back trimmed, and submitKey pairs it with a
 * form field name.
 */
package com.lorsavio.lib.component.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.common.FormComponent;
import com.lorsavio.lib.component.render.ContentSetter;
import com.lorsavio.utils.DensityUtils;

public class RemarkView extends LinearLayout implements ContentSetter, FormComponent {
    /**
     * Set from the initial text at construction and then by the text watcher.
     */
    private int contentLength;

    private Context context;

    private EditText contentEdit;
    private TextView countText;
    private TextView dividerView;
    private TextView bottomDividerView;
    private TextView requiredText;
    private TextView alertText;
    /**
     * The watcher reads this to decide whether to show hintText when the field empties; while it
     * is null or empty the watcher keeps the hint hidden.
     */
    private String hint;
    private TextView hintText;
    private ImageView hintIcon;
    /**
     * A positive value sets a length filter and shows the counter; otherwise updateMaxCount hides
     * the counter.
     */
    private int maxCount;
    private TextView describeText;
    /**
     * Returned by getSubmitKey, and stays null until setSubmitKey is called.
     */
    private String submitKey;

    public RemarkView(Context context) {
        this(context, null);
    }

    public RemarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.common_remark_layout, this);
        requiredText = (TextView) findViewById(R.id.isRequired);
        alertText = (TextView) findViewById(R.id.panel_alert);
        dividerView = (TextView) findViewById(R.id.panel_divider);
        bottomDividerView = (TextView) findViewById(R.id.panel_divider2);
        contentEdit = (EditText) findViewById(R.id.panel_content);
        hintText = (TextView) findViewById(R.id.panel_hint);
        hintIcon = (ImageView) findViewById(R.id.panel_hinticon);
        countText = (TextView) findViewById(R.id.panel_contentcount);
        describeText = (TextView) findViewById(R.id.panel_describe_bottom);

        // This is the default horizontal padding; the paddingHorizontal attribute replaces it. It
        // is also used below as the left margin of the hint and the required marker, so they line
        // up with the typed text.
        int padir = context.getResources().getDimensionPixelSize(R.dimen.margin_horizontal_medium);
        float textSize = 14.0F;
        int textColor = Color.BLACK;
        int padVer;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RemarkView);
            // Vertical padding is 5dp converted to pixels in both branches.
            padVer = DensityUtils.dpToPx(context, 5.0F);
            padir = typedArray.getDimensionPixelSize(R.styleable.RemarkView_paddingHorizontal, padir);
            // A missing label attribute gives null, which hides both the label and its divider.
            setAlert(typedArray.getString(R.styleable.RemarkView_remarkLabel));
            textColor = typedArray.getColor(R.styleable.RemarkView_remarkTextColor, Color.BLACK);
            // The size is read in pixels and converted to sp because TextView.setTextSize(float)
            // takes sp. A result of 0 means the attribute was absent, which keeps 14sp.
            float size = typedArray.getDimensionPixelSize(R.styleable.RemarkView_remarkTextSize, 0);
            if (size != 0.0F) {
                textSize = DensityUtils.pxToSp(context, size);
            }

            String contentText = typedArray.getString(R.styleable.RemarkView_remarkText);
            contentEdit.setText(contentText);
            hint = typedArray.getString(R.styleable.RemarkView_remarkHint);
            // Without a maxCount attribute the limit is 50 characters.
            maxCount = typedArray.getInt(R.styleable.RemarkView_maxCount, 50);
            typedArray.recycle();
        } else {
            padVer = DensityUtils.dpToPx(context, 5.0F);
            // A view built in code with no attributes gets a built-in default hint and a
            // 50-character limit.
            hint = "请填写备注信息";
            maxCount = 50;
        }

        contentEdit.setPadding(padir, padVer, padir, padVer);
        // The cast requires hintText, and requiredText below, to sit directly in a
        // ConstraintLayout in the inflated layout, or it throws ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) hintText.getLayoutParams();
        layoutParams.leftMargin = padir;
        hintText.setLayoutParams(layoutParams);
        layoutParams = (ConstraintLayout.LayoutParams) requiredText.getLayoutParams();
        layoutParams.leftMargin = padir;
        requiredText.setLayoutParams(layoutParams);
        contentEdit.setTextColor(textColor);
        contentEdit.setTextSize(textSize);
        // The hint shows only when there is hint text and the field is empty. For example, XML
        // text "ok" gives length 2 and hides it even when a hint exists. The text is still set, so
        // a later setHintVisibile(true) has something to show.
        if (TextUtils.isEmpty(hint) || contentEdit.length() > 0) {
            hintText.setText(hint);
            hintText.setVisibility(GONE);
            hintIcon.setVisibility(GONE);
        } else {
            hintText.setText(hint);
            hintText.setVisibility(VISIBLE);
            hintIcon.setVisibility(VISIBLE);
        }

        // updateMaxCount writes "0/max", and the lines below overwrite it with the real length.
        // For example, initial text "abc" with max 50 shows "3/50".
        updateMaxCount();
        contentLength = contentEdit.length();
        if (maxCount > 0) {
            countText.setText(contentLength + "/" + maxCount);
        }
        // The watcher is added after the XML text was set at construction, which is why the hint
        // and counter state was computed by hand above.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For example, deleting the last character gives length 0; with a hint set, the
                // hint and icon reappear and the counter reads "0/50".
                contentLength = editable.length();
                if (contentLength == 0 && !TextUtils.isEmpty(hint)) {
                    hintText.setVisibility(VISIBLE);
                    hintIcon.setVisibility(VISIBLE);
                } else {
                    hintText.setVisibility(GONE);
                    hintIcon.setVisibility(GONE);
                }

                if (maxCount > 0) {
                    countText.setText(contentLength + "/" + maxCount);
                }

            }
        });
    }

    /**
     * Applies maxCount to the field and the counter, both at construction and from setMaxCount. A
     * positive value replaces all of the field's filters with a single length filter.
     */
    private void updateMaxCount() {
        if (maxCount > 0) {
            // TextView applies its filters to setText as well as to typing, so setContentFromJson or
            // setContent text longer than maxCount is cut short.
            contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
            countText.setText("0" + "/" + maxCount);
            countText.setVisibility(VISIBLE);
        } else {
            countText.setVisibility(GONE);
        }

    }

    @Override
    public void setContentFromJson(JSONObject json, String key) {
        // A null json leaves the current text as it is.
        if (json != null) {
            String content = json.getString(key);
            // This goes through setText, so the watcher updates the hint and the counter.
            contentEdit.setText(content);
        }

    }

    public String getContent() {
        // The text is trimmed, so "  hi " comes back as "hi".
        String content = contentEdit.getText().toString().trim();
        return content;
    }

    @Override
    public String getSubmitKey() {
        return submitKey;
    }

    public boolean isContentEmpty() {
        // Content made only of whitespace counts as empty.
        return TextUtils.isEmpty(this.getContent());
    }

    /**
     * An empty or null label hides both the label and its divider.
     */
    public void setAlert(String alert) {
        if (TextUtils.isEmpty(alert)) {
            alertText.setVisibility(GONE);
            dividerView.setVisibility(GONE);
        } else {
            alertText.setText(alert);
            dividerView.setVisibility(VISIBLE);
            alertText.setVisibility(VISIBLE);
        }

    }

    public void setBottomDividerViewVisible(boolean isVisible) {
        if (isVisible) {
            bottomDividerView.setVisibility(VISIBLE);
        } else {
            bottomDividerView.setVisibility(GONE);
        }

    }

    /**
     * Unlike setReadOnly, this leaves focusable and the EditText hint untouched.
     */
    public void setCanModify(boolean b) {
        if (b) {
            contentEdit.setEnabled(true);
            contentEdit.setFocusableInTouchMode(true);
            contentEdit.setClickable(true);
        } else {
            contentEdit.setEnabled(false);
            contentEdit.setFocusableInTouchMode(false);
            contentEdit.setClickable(false);
        }

    }

    @Override
    public void setContent(String content) {
        contentEdit.setText(content);
    }

    /**
     * Changes only the enabled state, not focus or clickability.
     */
    public void setContextEnable(boolean b) {
        contentEdit.setEnabled(b);
    }

    public void setDescribe(String describe) {
        // An empty value leaves the current description text and visibility unchanged.
        if (!TextUtils.isEmpty(describe)) {
            describeText.setVisibility(VISIBLE);
            describeText.setText(describe);
        }

    }

    public void setHint(String hint) {
        // Clearing the stored hint to null also stops the watcher from showing it when the field
        // empties later.
        if (TextUtils.isEmpty(hint)) {
            this.hint = null;
            hintText.setVisibility(GONE);
            hintIcon.setVisibility(GONE);
        } else {
            this.hint = hint;
            hintText.setText(hint);
            hintText.setVisibility(VISIBLE);
            hintIcon.setVisibility(VISIBLE);
        }

    }

    /**
     * This changes visibility only for now; the next edit recomputes it from the hint and the
     * length.
     */
    public void setHintVisibile(boolean isVisible) {
        if (isVisible) {
            hintText.setVisibility(VISIBLE);
            hintIcon.setVisibility(VISIBLE);
        } else {
            hintText.setVisibility(GONE);
            hintIcon.setVisibility(GONE);
        }

    }

    public void setHtmlContent(String content) {
        // An empty value leaves the content unchanged. The rendered styled text is set, so the
        // counter and the length filter count rendered characters, not markup.
        if (!TextUtils.isEmpty(content)) {
            contentEdit.setText(Html.fromHtml(content));
        }

    }

    public void setInvisibleRequired(boolean isLeftMargin) {
    }

    public void setLabel(String label) {
        this.setAlert(label);
    }

    public void setMaxCount(int max) {
        maxCount = max;
        updateMaxCount();
    }

    public void setReadOnly(boolean b) {
        if (b) {
            contentEdit.setEnabled(false);
            contentEdit.setFocusableInTouchMode(false);
            contentEdit.setFocusable(false);
            contentEdit.setClickable(false);
            // This clears the EditText's own hint, not the separate hintText view.
            contentEdit.setHint("");
        } else {
            contentEdit.setEnabled(true);
            contentEdit.setFocusableInTouchMode(true);
            contentEdit.setFocusable(true);
            contentEdit.setClickable(true);
        }

    }

    public void setRequired(boolean required) {
        if (required) {
            requiredText.setVisibility(VISIBLE);
            // A required field with no visible label gets a default label beside the marker.
            if (alertText.getVisibility() == GONE) {
                this.setAlert("备注");
            }
        } else {
            // INVISIBLE keeps the marker's space, so the label does not shift between the required
            // and optional states.
            requiredText.setVisibility(INVISIBLE);
        }

    }

    public void setSubmitKey(String submitKey) {
        this.submitKey = submitKey;
    }
}
