/*
 * Mediates between ShareModel and the share page through the ShareView interface. The static
 * showShareDialog loads the share entity under a progress dialog and opens ShareDialogFragment
 * inside OperateActivity. The instance methods are called by the fragment's item clicks and its
 * delayed auto load, and they pass work back to the view or to ShareModel.
 */
package cn.m4399.operate.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;

public class SharePresenter {

    private final ShareView view;

    public SharePresenter(final ShareView view) {
        this.view = view;
    }

    public static void showShareDialog(final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity,
                ResUtil.string("m4399_ope_loading"));
        dialog.show();
        ShareModel.load(new ResultCallback<ShareModel.ShareEntity>() {
            @Override
            public void onResult(AlResult<ShareModel.ShareEntity> result) {
                dialog.dismiss();
                ShareModel.ShareEntity entity = result.data();
                // The page opens only when loading succeeded and at least one of the four channel
                // lists has items. For example, a successful load with all lists empty shows the
                // result message and no page. The entity then reaches the fragment under
                // SHARE_ENTITY_KEY.
                if (!result.success() ||
                        entity.picsInternal.size() <= 0 && entity.picsExternal.size() <= 0 && entity.detailsInternal.size() <= 0 && entity.detailsExternal.size() <= 0) {
                    AppUtils.showToast(result.message());
                    // 失败不能弹出分享dialog
                    return;
                }
                // Go share
                AbsActivity.with(activity, OperateActivity.class)
                        .fragment(ShareDialogFragment.class)
                        .extra(ShareDialogFragment.SHARE_ENTITY_KEY, entity).start();
            }
        });
    }

    /**
     * On success the page switches to the picture lists and rebinds clicks to them, so later click
     * positions index picsInternal and picsExternal. On failure the detail grids remain.
     */
    void submitShare(final ShareModel.ShareEntity shareEntity) {
        view.loadShareImage(shareEntity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    view.refreshPicChannels(shareEntity);
                    view.bindItemClicks(shareEntity, shareEntity.picsInternal, shareEntity.picsExternal);
                }
            }
        });
    }
    /**
     * The result is ignored, because loadShareImage already shows a toast on failure.
     */
    void notifyShare(final AbsFragment fragment, final ShareModel.ShareEntity shareEntity) {
        view.loadShareImage(shareEntity, new ResultCallback<Void>() {
            /** {@link ShareDialogFragment#loadShareImage} */
            @Override
            public void onResult(AlResult<Void> result) {
            }
        });
    }

    /**
     * 缓存下载好的分享图
     *
     * @param bitmap 分享图
     */
    void cacheShareImage(String url, Bitmap bitmap) {
        // Called from the image transformer after each successful download. The model cache is
        // cleared before the new url and bitmap pair is stored.
        ShareModel.clearCache();
        ShareModel.cache(url, bitmap);
    }

    /**
     * 保存图片
     *
     * @param bitmap      分享的Bitmap
     * @param shareEntity 分享实体
     */
    void saveImage(Context context, Bitmap bitmap, final ShareModel.ShareEntity shareEntity) {
        // The toast text comes from the entity: saveSuccess or saveFail, depending on the result.
        ShareModel.saveImage(context, bitmap, shareEntity.url, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                String msg = result.success()
                        ? shareEntity.saveSuccess : shareEntity.saveFail;
                view.showToast(msg);
            }
        });
    }

    /**
     * 启动分享渠道
     *
     * @param channel 渠道字段
     * @param shareEntity   分享实体
     */
    void forwardShare(String channel, ShareModel.ShareEntity shareEntity) {
        // Installation checks and the intent are handled by the view's shareToChannel.
        view.shareToChannel(channel, shareEntity);
    }
}
