/*
 * Shows a one-time floating hint next to the record button, at most once per user account.
 * showIfFirstEnter consumes a per-user preference flag, fills the hint with the recording
 * duration, computes a fixed position from the screen orientation, and adds the inflated view to
 * the current activity's WindowManager; hide removes it. The shown flag links show and hide, so
 * removeView is only attempted after a view was added.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.container.RecordUtil;

/**
 * Bubble tip beside the suspension, shown on first enter.
 */
class BubbleTip {

    /**
     * True from a successful addView in show until the next hide; hide checks it before removing
     * the view.
     */
    private boolean shown;

    private final View bubbleView;

    BubbleTip(Context context) {
        bubbleView = View.inflate(context, ResUtil.layoutId("m4399_record_sus_bubble_arrow_bg"), null);
    }

    /**
     * Reads and clears the flag in one step. The first call for a user returns true, the default
     * when the key is absent, and stores false, so every later call for that uid returns false.
     * Another account gets its own key.
     */
    private static boolean consumeFirstEnter() {
        String KEY_FIRST_ENTER = "key_first_enter_pop_";
        String key = KEY_FIRST_ENTER + AccountProvider.getInstance().getUser().uid;
        boolean firstEnter = Prefs.getBoolean(key, true);
        if (firstEnter) {
            Prefs.putBoolean(key, false);
        }
        return firstEnter;
    }

    private Rect measureBubble() {
        int m = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bubbleView.measure(m, m);

        int width = bubbleView.getMeasuredWidth();
        int height = bubbleView.getMeasuredHeight();
        // Only left and top are used by show: 16dp by 70dp in portrait, 50dp by 50dp in landscape.
        // Measuring with UNSPECIFIED gives the view its natural size for right and bottom.
        int x = OperateCenter.getInstance().getConfig().isPortrait() ? ResUtil.dpToPx(16) : ResUtil.dpToPx(50);
        int y = ResUtil.dpToPx(OperateCenter.getInstance().getConfig().isPortrait() ? 70 : 50);
        return new Rect(x, y, x + width, y + height);
    }

    void show(Rect position) {
        // Place the bubble at the given position.
        WindowManager.LayoutParams params = LayoutParamsFactory.create();
        params.x = position.left;
        params.y = position.top;

        WindowManager wm = (WindowManager) AccountProvider.getInstance().getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.addView(bubbleView, params);

        // Padding grows from its current value, so each show in portrait adds another 16dp on the
        // right.
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            bubbleView.setPadding(
                    bubbleView.getPaddingLeft(),
                    bubbleView.getPaddingTop(),
                    bubbleView.getPaddingRight() + ResUtil.dpToPx(16),
                    bubbleView.getPaddingBottom());
        }

        shown = true;
    }

    void showIfFirstEnter() {
        if (!consumeFirstEnter()) {
            return;
        }

        TextView closeView = (TextView) bubbleView.findViewById(ResUtil.viewId("m4399_record_fab_tip_content_click"));
        Rect position = measureBubble();
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        final TextView tips = (TextView) bubbleView.findViewById(ResUtil.viewId("m4399_record_fab_pop_content"));
        tips.setText(ResUtil.format(ResUtil.stringId("m4399_record_suspension_pop_content"),
                new Object[]{RecordUtil.getDurationSeconds()}));

        // Remove and rebind.
        hide();
        // Show
        show(position);
    }

    void hide() {
        if (shown) {
            WindowManager wm = (WindowManager) AccountProvider.getInstance().getActivity()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                // Removal errors are ignored, and shown is cleared even when no WindowManager is
                // found.
                try {
                    wm.removeView(bubbleView);
                } catch (Exception e) {
                }
            }

            shown = false;
        }
    }
}
