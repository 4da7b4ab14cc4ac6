package cn.m4399.operate.aga.anti.view;

import android.text.Editable;
import android.text.TextUtils;

/**
 * A rule for text entered into a {@link ConstraintEditText}: the text violates it when the rule
 * has a message for it (the message the player is shown).
 */
public abstract class ConstraintFilter {

    /**
     * A null and an empty message both mean no violation.
     */
    public boolean isViolation(Editable origin, int cursor, String text) {
        return !TextUtils.isEmpty(getViolationMessage(origin, cursor, text));
    }

    /**
     * Returns null or an empty string when the text is allowed.
     */
    public abstract String getViolationMessage(Editable origin, int cursor, String text);
}
