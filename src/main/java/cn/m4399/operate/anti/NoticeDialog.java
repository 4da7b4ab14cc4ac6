/*
 * Confirmation dialog that shows a title and body containing tappable links, and opens whichever
 * link is tapped through the link handler, passing itself along with the owner activity.
 */
package cn.m4399.operate.anti;

import android.app.Activity;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

class NoticeDialog extends CloseDialog implements ResultCallback<String> {
    private final String title;
    private final String content;

    NoticeDialog(Activity activity, AbsDialog.Builder opt, String title, String content) {
        // The layout is set on the builder before the parent constructor receives it.
        super(activity, opt.layout(ResUtil.layoutId("m4399_ope_atv_confirm_dialog")));
        // onResult needs the owner activity later, to open links.
        setOwnerActivity(activity);

        this.title = title;
        this.content = content;
    }

    @Override
    public void onResult(AlResult<String> result) {
        // result.data() carries the tapped link's value from either text view.
        LinkHandler.open(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initView() {
        AlignTextView tvTitle = (AlignTextView) findViewById(ResUtil.viewId("m4399_ope_id_atv_title"));
        AlignTextView tvContent = (AlignTextView) findViewById(ResUtil.viewId("m4399_ope_id_atv_content"));

        tvTitle.setContent(title, ResUtil.color("m4399_ope_color_333333"), 4.5f, 16);
        tvContent.setContent(content, ResUtil.color("m4399_ope_color_666666"), 2f, 14);

        // Both views report link taps to this dialog, so onResult handles them the same way.
        tvTitle.setOnALabelClick(this);
        tvContent.setOnALabelClick(this);
    }
}
