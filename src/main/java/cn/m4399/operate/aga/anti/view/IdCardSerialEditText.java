/*
 * Serial-number field whose one filter rejects a commit or paste that would push the plain
 * character count past the constraint length.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.support.ResUtil;

public class IdCardSerialEditText extends ConstraintEditText {

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ConstraintFilter[] createConstraints() {
        return new ConstraintFilter[]{
                new ConstraintFilter() {
                    // With a limit of 18, an existing length of 17 plus a two-character commit
                    // gives 19 and is rejected, while a total of exactly 18 passes. A limit of
                    // zero or less never rejects.
                    @Override
                    public String getViolationMessage(Editable origin, int target, String text) {
                        return getConstraintLength() > 0
                                && (origin.length() + text.length() > getConstraintLength())
                                ? ResUtil.format(ResUtil.stringId("m4399_ope_bind_id_card_max"),
                                getConstraintLength() + "")
                                : "";
                    }
                }
        };
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Filters are installed before the parent's check, so it returns the wrapping connection.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // TYPE_NULL tells input methods the field has no text editing support, so they may send
        // key events, which go around commitText.
        setInputType(InputType.TYPE_NULL);
    }
}
