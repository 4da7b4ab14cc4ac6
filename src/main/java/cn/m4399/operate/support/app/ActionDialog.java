/*
 * Builds a dialog from the m4399_ope_action_dialog frame and inflates the Builder's own layout,
 * when one is set, into the frame's m4399_ope_id_action_content group. The public setters pass
 * view ids to the base dialog's helpers, and subclasses fill their views in initContent.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResUtil;

/**
 * A dialog whose own layout (from the Builder) sits between a title and the action buttons.
 */
public class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    protected View createContentView() {
        View frame = getLayoutInflater().inflate(ResUtil.layout("m4399_ope_action_dialog"), null);
        ViewGroup content = frame.findViewById(ResUtil.id("m4399_ope_id_action_content"));
        // A layout of 0 means none, and the content group stays as the frame defines it.
        if (builder.layout != 0) {
            // Passing true attaches the views to the content group, so their layout params come
            // from it.
            getLayoutInflater().inflate(builder.layout, content, true);
        }
        return frame;
    }

    public void setButtonText(int id, CharSequence text) {
        setViewText(id, text);
    }

    @Override
    protected void initViews() {
        // initViews is routed here, so subclasses override initContent.
        initContent();
    }

    /** Fills the dialog's own layout. */
    protected void initContent() {
    }

    public void setText(int id, CharSequence text) {
        setViewText(id, text);
    }

    public void setTextRes(int id, int textId) {
        setViewText(id, ResUtil.getString(textId));
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    public void setVisible(int id, boolean visible) {
        setViewVisible(id, visible);
    }
}
