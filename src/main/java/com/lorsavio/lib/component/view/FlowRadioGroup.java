package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons need not be its direct children: a button may sit inside
 * another layout in it (e.g. with a badge beside it). At most one of its buttons is checked;
 * checking one, by tap or by checkById, unchecks the others and tells the listener. Buttons are
 * found when they are added (with the layout they sit in) and when the group is inflated.
 */
public class FlowRadioGroup extends LinearLayout {

    /**
     * Told when another button of the group becomes checked.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(FlowRadioGroup group, int checkedId);
    }

    private int checkedId = View.NO_ID;
    private OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Set while the group itself changes a button, so that change is not taken for a tap.
     */
    private boolean protectFromCheckedChange;

    private final CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (protectFromCheckedChange) {
                return;
            }
            int id = button.getId();
            if (isChecked) {
                if (checkedId != View.NO_ID && checkedId != id) {
                    setCheckedStateForView(checkedId, false);
                }
                setCheckedId(id);
            } else if (id == checkedId) {
                checkedId = View.NO_ID;
            }
        }
    };

    public FlowRadioGroup(Context context) {
        this(context, null);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (parent == FlowRadioGroup.this) {
                    attachButtons(child);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (parent == FlowRadioGroup.this) {
                    detachButtons(child);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A button checked in the layout becomes the group's choice, without telling anyone.
        for (int i = 0; i < getChildCount(); i++) {
            attachButtons(getChildAt(i));
        }
    }

    /**
     * Takes the RadioButtons in view (itself or below it) into the group.
     */
    private void attachButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            button.setOnCheckedChangeListener(buttonListener);
            if (button.isChecked()) {
                protectFromCheckedChange = true;
                if (checkedId != View.NO_ID && checkedId != button.getId()) {
                    setCheckedStateForView(checkedId, false);
                }
                protectFromCheckedChange = false;
                checkedId = button.getId();
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachButtons(group.getChildAt(i));
            }
        }
    }

    private void detachButtons(View view) {
        if (view instanceof RadioButton) {
            ((RadioButton) view).setOnCheckedChangeListener(null);
            if (view.getId() == checkedId) {
                checkedId = View.NO_ID;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                detachButtons(group.getChildAt(i));
            }
        }
    }

    /**
     * Checks the button with this id and unchecks the others; View.NO_ID (-1) unchecks all.
     * The listener is told unless that button was already the checked one.
     */
    public void checkById(int id) {
        if (id != View.NO_ID && id == checkedId) {
            return;
        }
        if (checkedId != View.NO_ID) {
            setCheckedStateForView(checkedId, false);
        }
        if (id != View.NO_ID) {
            setCheckedStateForView(id, true);
        }
        setCheckedId(id);
    }

    /**
     * Id of the checked button, or View.NO_ID (-1) when none is.
     */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    private void setCheckedId(int id) {
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (view instanceof RadioButton) {
            protectFromCheckedChange = true;
            ((RadioButton) view).setChecked(checked);
            protectFromCheckedChange = false;
        }
    }
}
