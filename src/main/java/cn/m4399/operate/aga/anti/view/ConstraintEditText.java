/*
 * Blocks text that a set of filters rejects, both when an input method commits it and when it is
 * pasted from the context menu. Filters set through setConstraints are checked in order against
 * the current text and cursor. The first violated filter that has a non-empty message shows a
 * toast, and the text is dropped. The wrapping connection is chosen when an input method connects,
 * so constraints must be in place before then; the subclasses set them inside
 * onCreateInputConnection. The length limit is not read here; the subclasses' filters read it.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;

/**
 * EditText filter for common use;
 */
public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {

    /**
     * Filters checked by isTextAllowed; null or empty means nothing is blocked.
     */
    private ConstraintFilter[] constraints;
    /**
     * Read by the subclasses' filters, where zero or less means no limit is applied.
     */
    private int constraintLength;

    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * Returns the text of the first clipboard item, or null when there is no clipboard service, no
     * clip, or the item has no text form.
     */
    private String getCopied() {
        ClipboardManager clipboardManager = (ClipboardManager) AppContext.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if ((null != clipboardManager) && (null != clipboardManager.getPrimaryClip())) {
            CharSequence copied = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            return null != copied ? copied.toString() : null;
        }

        return null;
    }

    public int getConstraintLength() {
        return constraintLength;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // A wrapper is only made when at least one filter exists; otherwise input methods use the
        // plain connection.
        boolean isBlocked = null != constraints && constraints.length > 0;
        return isBlocked ? new ConstraintInputConnection(conn, true) : conn;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            String pasted = getCopied();
            // Returning true reports the paste as handled, so a rejected clip is never inserted;
            // empty clips and a null filter set fall through to the normal paste.
            if (!TextUtils.isEmpty(pasted) && null != constraints && !isTextAllowed(pasted)) {
                return true;
            }
        }

        return super.onTextContextMenuItem(id);
    }

    public void setConstraintLength(int restrictLength) {
        this.constraintLength = restrictLength;
    }

    public void setConstraints(ConstraintFilter... filter) {
        this.constraints = filter;
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnEditorActionListener(this);
    }

    /**
     * Check the committed text for invalid content.
     *
     * @param text The text to commit.
     * @return Whether the text can be committed.
     */
    private boolean isTextAllowed(final CharSequence text) {
        // Filters get the whole current text and only the selection start, so replacing a
        // selection is judged as if nothing were removed.
        Editable origin = getText();
        int target = getSelectionStart();
        for (ConstraintFilter filter : constraints) {
            if (!filter.isViolation(origin, target, text.toString())) {
                continue;
            }

            // Some filter is violated;
            String msg = filter.getViolationMessage(origin, target, text.toString());
            // A violated filter with an empty message does not block: the loop moves on, and the
            // text passes if no violated filter has a message.
            if (!TextUtils.isEmpty(msg)) {
                AppUtils.showToast(msg);
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves every editor action to the default handling.
        return false;
    }

    /**
     * Wraps the input method's connection so that each commitText goes through the filters first.
     */
    private class ConstraintInputConnection extends InputConnectionWrapper implements
            InputConnection {

        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Rejected text returns false and never reaches the wrapped connection; other calls
            // such as setComposingText pass through unchecked.
            return isTextAllowed(text) && super.commitText(text, newCursorPosition);
        }
    }
}
