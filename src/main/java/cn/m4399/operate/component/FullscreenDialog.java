package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * A dialog covering the whole screen on black, showing what the subclass adds to its container.
 * The back key asks the subclass to close ({@link #onClose()}); the subclass decides when to
 * dismiss.
 */
public abstract class FullscreenDialog extends Dialog {

    public FullscreenDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Lets callers reach the activity later through getOwnerActivity.
        setOwnerActivity(activity);
    }

    /** The player asked to leave the full screen. */
    protected abstract void onClose();

    /** Puts the content into the full-screen container. */
    protected abstract void addContent(FrameLayout container);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(getContext());
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);
        // The container is already the content view here, so the subclass adds to a view in the
        // window.
        addContent(container);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called: the dialog stays up unless onClose dismisses it.
        onClose();
    }
}
