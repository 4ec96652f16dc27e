/*
 * Replaces the platform paste action with one that reads the clipboard text, turns it into a
 * Spannable through SmileyUtils.toSmileySpannable, and inserts it at the cursor; every other
 * context-menu action goes on to EditText.
 */
package com.lorsavio.lib.im.ui.view;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lorsavio.lib.im.utils.SmileyUtils;

public class PasteEditText extends EditText {
    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasteEditText(Context context) {
        super(context);
    }

    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste is handled here, and returning true tells the framework the action was consumed so
        // its own paste does not also run.
        if (id == android.R.id.paste) {
            ClipboardManager clipboard =
                    (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.getText() != null) {
                Spannable spannable = SmileyUtils.toSmileySpannable(this.getContext(), clipboard.getText());
                int selectionStart = this.getSelectionStart();
                // A replace with equal start and end inserts at the selection start and leaves any
                // selected text in place.
                this.getEditableText().replace(selectionStart, selectionStart, spannable);
                return true;
            }

            // With no clipboard service or no clipboard text, the paste is reported as not handled
            // and nothing is inserted.
            return false;
        }

        return super.onTextContextMenuItem(id);
    }
}
