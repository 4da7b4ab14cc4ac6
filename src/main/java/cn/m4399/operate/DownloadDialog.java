/*
 * Dialog offering a download or an upgrade, with texts and button labels taken from the game box
 * configuration. The positive button starts the given download task. Links inside the tip text and
 * the optional card text call back into onResult, which opens the link data against the owner
 * activity. A second constructor lets a caller supply its own builder and content.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkHandler;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.NetworkImageView;

/**
 * Download dialog.
 */
class DownloadDialog extends ActionDialog implements ResultCallback<String> {
    private String content;

    /**
     * Construction, content is new or old
     *
     * @param activity the activity
     * @param task     the download task
     * @param renew    whether is new
     */
    DownloadDialog(Activity activity, final DownloadTask task, boolean renew) {
        // renew selects the upgrade texts for the title, both buttons and the tips; otherwise the
        // download texts are used.
        super(activity, new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_ope_box_download_dialog_layout"))
                .width(ResUtil.dimen("m4399_dialog_width_medium"))
                .cancelable(true)
                .title(renew ? getConfig().upgrade.title : getConfig().download.title)
                .negative(renew ? getConfig().upgrade.firstButton : getConfig().download.firstButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .positive(renew ? getConfig().upgrade.secondButton : getConfig().download.secondButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // With a null task the button only closes the dialog and no toast
                                // is shown.
                                if (task != null) {
                                    task.start();
                                    AppUtils.showToast(ResUtil.string("m4399_download_toast_running"));
                                }
                            }
                        }));

        this.content = renew ? getConfig().upgrade.tips : getConfig().download.tips;
        // onResult relies on the owner activity when handing link clicks to LinkHandler.
        setOwnerActivity(activity);
    }

    private static GameBoxConfig getConfig() {
        // Read on every call, so each text reflects the configuration at the time it is used.
        return GameBoxManager.getConfig();
    }


    @Override
    public void onResult(AlResult<String> result) {
        LinkHandler.open(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initViews() {
        ((MaxHeightScrollView) findViewById(ResUtil.id("m4399_ope_id_dialog_max_scroll")))
                .setMaxHeight(ResUtil.dimen("m4399_operate_box_download_dialog_max_height"));

        AlignTextView labelTv = (AlignTextView) findViewById(
                ResUtil.id("m4399_ope_box_download_dialog_content"));
        // Empty or null content falls back to the download tips, even for a dialog built with
        // renew true.
        labelTv.setContent(TextUtils.isEmpty(content) ? getConfig().download.tips : content,
                ResUtil.color("m4399_ope_color_de000000"), 2f, 14);
        labelTv.setOnALabelClick(this);

        // The card row is shown only when both the card image address and the card text pass the
        // emptiness check; otherwise it keeps its layout visibility.
        if (DateFormatter.allNotEmpty(new CharSequence[]{getConfig().cardUrl, getConfig().cardContent})) {
            setViewVisible(ResUtil.id("m4399_ope_box_download_dialog_card_ll"), true);
            NetworkImageView imageView = (NetworkImageView) findViewById(
                    ResUtil.id("m4399_ope_box_download_dialog_NetIv"));
            imageView.load(getConfig().cardUrl);
            AlignTextView labelTvCard = (AlignTextView) findViewById(
                    ResUtil.id("m4399_ope_box_download_dialog_card_content"));
            labelTvCard.setContent(getConfig().cardContent,
                    ResUtil.color("m4399_ope_color_bind_skip"), 2f, 11);
            labelTvCard.setOnALabelClick(this);
        }
    }

    public DownloadDialog(Activity activity, AbsDialog.Builder builder, String content) {
        // Layout, width and cancelable are applied to the caller's builder here; title and buttons
        // stay as the caller set them.
        super(activity, builder
                        .layout(ResUtil.layout("m4399_ope_box_download_dialog_layout"))
                        .width(ResUtil.dimen("m4399_dialog_width_medium"))
                        .cancelable(true)
        );
        this.content = content;
        setOwnerActivity(activity);
    }
}
