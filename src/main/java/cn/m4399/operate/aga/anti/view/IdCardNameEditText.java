package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.support.ResUtil;

public class IdCardNameEditText extends ConstraintEditText {

    private static final String CHINESE_CHAR_REGEX = "[\u0391-\uFFE5]";

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Matches one character at a time against the range; for example, two such characters plus one
     * ASCII letter give 2 + 2 + 1 = 5.
     */
    private static int countCharLength(String original) {
        int count = 0;
        for (int index = 0; index < original.length(); index++) {
            if (original.substring(index, index + 1).matches(CHINESE_CHAR_REGEX)) {
                count += 2;
            } else {
                ++count;
            }
        }

        return count;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Fresh filters are installed before the parent decides whether to wrap, so the connection
        // is always wrapped.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs only through this constructor; the two-argument constructor goes through the
        // parent's chain and keeps the default input type.
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private ConstraintFilter[] createConstraints() {
        return new ConstraintFilter[]{
                new ConstraintFilter() {
                    // With a limit of 10 the cap is 20 units: existing text worth 18 plus one
                    // two-unit character gives 20 and passes, while 18 plus 3 units gives 21 and
                    // shows the message with 10 and 20. The whole existing text is counted,
                    // including any selection being replaced.
                    @Override
                    public String getViolationMessage(Editable origin, int target, String text) {
                        // As for chinese chars length is 2.
                        return getConstraintLength() > 0
                                && (countCharLength(origin.toString())
                                + countCharLength(text))
                                > (getConstraintLength() * 2)
                                ? ResUtil.format(ResUtil.stringId("m4399_ope_bind_id_real_name_max"),
                                getConstraintLength() + "", (getConstraintLength() * 2) + "")
                                : "";
                    }
                }
        };
    }
}
