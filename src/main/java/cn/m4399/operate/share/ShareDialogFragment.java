/*
 * Shows the share page for a ShareEntity passed in the fragment arguments, with an internal and an
 * external grid of channel items. initData reads the entity before initView builds both grids,
 * each from its detail list when that list is non-empty and otherwise from its picture list, and
 * routes item clicks to SharePresenter. The presenter calls back through the ShareView methods
 * here: loadShareImage downloads the share image under a progress dialog and a timeout,
 * refreshPicChannels swaps both grids to the picture lists, and shareToChannel starts the game box
 * share intent for a result. Any activity result closes the page. The screen is locked to portrait
 * while the page lives and is set back to the configured orientation in onDestroy.
 */
package cn.m4399.operate.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.GameBoxManager;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.ImageRequest;

import java.io.File;
import java.util.ArrayList;

/**
 * 分享页面，负责初始化所有channel的icon和数据填充
 */
public class ShareDialogFragment extends AbsFragment implements ShareView {

    /**
     * Argument key shared with SharePresenter.showShareDialog, which stores the serialized
     * ShareEntity under it for initData to read back.
     */
    static String SHARE_ENTITY_KEY = "key_share_entity";
    private GridView internalGrid;
    private GridView externalGrid;
    private ShareChannelAdapter internalAdapter;
    private ShareChannelAdapter externalAdapter;
    private SharePresenter presenter;

    /**
     * Set only in initData. initView and the handlers dereference it without a null check, so the
     * arguments must carry an entity.
     */
    private ShareModel.ShareEntity shareEntity;
    /**
     * Raw bitmap kept by the image transformer after a successful download. The external "save"
     * item passes it to saveImage, so before any load it is still null.
     */
    private Bitmap shareBitmap;
    /**
     * True after a successful download and false after a failed one. buildShareIntent uses it to
     * choose content_type "image" with an image uri instead of "game".
     */
    private boolean imageReady;
    /**
     * Both are created per load by startTimeout and cleared to null by closeDialog, so the fields
     * only hold the most recent timer and task.
     */
    private TimeMachine timeoutTimer;
    private TimeMachine.Task timeoutTask;

    @Override
    protected void initView() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // 隐藏分享动画
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(
                    ResUtil.drawable("m4399_ope_share_dialog_bg"));
            // 强制锁定竖屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The presenter must exist before the grids are wired, because every item click and the
        // delayed auto load go through it.
        presenter = new SharePresenter(this);

        TextView text = (TextView) findView(ResUtil.id("m4399_ope_id_tv_share_title"));
        text.setText(shareEntity.title);

        // 初始化View
        internalGrid = (GridView) findView(ResUtil.id("m4399_ope_id_gv_share_internal"));
        // A non-empty detail list takes priority over the picture list. For example, with
        // detailsInternal empty and picsInternal holding three items, the internal grid shows
        // those three picture channels.
        internalAdapter = new ShareChannelAdapter(internalGrid, shareEntity.detailsInternal.size() > 0 ? shareEntity.detailsInternal : shareEntity.picsInternal,
                ShareChannelHolder.class,
                ResUtil.layout("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);

        externalGrid = (GridView) findView(ResUtil.id("m4399_ope_id_gv_share_external"));
        externalAdapter = new ShareChannelAdapter(externalGrid, shareEntity.detailsExternal.size() > 0 ? shareEntity.detailsExternal : shareEntity.picsExternal,
                ShareChannelHolder.class,
                ResUtil.layout("m4399_ope_share_channel_item"));
        externalGrid.setAdapter(externalAdapter);

        // Each separator line is shown when either of its two lists is non-empty, whichever list
        // the grid actually uses.
        updateSectionLines(shareEntity.picsInternal, shareEntity.picsExternal, shareEntity.detailsInternal, shareEntity.detailsExternal);

        TextView cancel = (TextView) findView(ResUtil.id("m4399_ope_id_tv_share_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // bind item click events
        bindItemClicks(shareEntity, shareEntity.detailsInternal.size() > 0 ? shareEntity.detailsInternal : shareEntity.picsInternal, shareEntity.detailsExternal.size() > 0 ? shareEntity.detailsExternal : shareEntity.picsExternal);

        // After 300 ms the page checks isPicOnly. When only picture channels exist, it starts the
        // image download itself through notifyShare, whose callback ignores the result. Posting on
        // the cancel view runs the check on the UI thread.
        cancel.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (isPicOnly()) {
                            presenter.notifyShare(ShareDialogFragment.this, shareEntity);
                        }
                    }
                }, 300);
    }

    /**
     * True only when at least one picture list has items and both detail lists are empty. For
     * example, picsExternal with two items and no details gives true, while a single detail item
     * in either list gives false.
     */
    private boolean isPicOnly() {
        return (shareEntity.picsInternal.size() > 0 || shareEntity.picsExternal.size() > 0) &&
                shareEntity.detailsInternal.size() <= 0 && shareEntity.detailsExternal.size() <= 0;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (getActivity() != null) {
            // The transition is disabled on finish too, so closing has no animation, just like
            // opening.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request code or result of the started share activity, returning to this
        // page closes it.
        close();
    }

    @Override
    public void onDestroy() {
        // 关闭分享页面，恢复原来的横竖屏状态
        if (ActivityChecker.isAlive(getActivity())) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_ope_share_layout");
    }

    @Override
    protected boolean initData() {
        Bundle data = getArguments();
        if (data != null) {
            shareEntity = (ShareModel.ShareEntity) data.getSerializable(SHARE_ENTITY_KEY);
        }
        return super.initData();
    }

    @Override
    public void showToast(String message) {
        AppUtils.showToast(message);
    }

    @Override
    public void bindItemClicks(ShareModel.ShareEntity entity, ArrayList<ShareModel.ItemEntity> items, ArrayList<ShareModel.ItemEntity> externalItems) {
        // submitShare also calls this method with the picture lists after refreshPicChannels. The
        // new listeners replace the old ones, so positions then index the picture lists. Internal
        // grid items always forward their func as the channel code.
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String func = items.get(position).func;
                presenter.forwardShare(func, entity);
            }
        });

        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String func = externalItems.get(position).func;
                // External items have two special codes. "make" downloads the share image and
                // switches the grids to picture channels, and "save" writes the downloaded bitmap.
                // Any other code is a channel forwarded to shareToChannel.
                if (func.equals("make")) {
                    presenter.submitShare(entity);
                } else if (func.equals("save")) {
                    presenter.saveImage(getContext(), shareBitmap, entity);
                } else {
                    presenter.forwardShare(func, entity);
                }

            }
        });
    }

    private Intent buildShareIntent(String channel, String shareData) {

        // The intent targets only the game box package with its share action. shareToChannel
        // checks with canResolve that the intent can be handled before starting it.
        Intent i = new Intent("com.m4399.gamecenter.action.SHARE");
        i.setPackage("com.m4399.gamecenter");
        // The content type depends on imageReady at the moment the intent is built, that is, on
        // whether the last image load succeeded.
        i.putExtra("content_type", imageReady ? "image" : "game");
        i.putExtra("to_channel", channel);
        // 图片分享时传递图片Uri
        if (imageReady) {
            // The image is sent as a content uri to a file named after the last path segment of
            // the url. The file itself is neither read nor written here.
            final String shareUrl = shareEntity.url;
            // URL 和 Activity 都不能为空
            if (!TextUtils.isEmpty(shareUrl) && getActivity() != null) {
                //图片名称获取
                String picName = shareUrl.substring(shareUrl.lastIndexOf("/")).replace("/", "");
                // 不是 jpg/jpeg/png 时补上 .jpg 后缀
                if (!picName.endsWith(".jpg") && !picName.endsWith(".jpeg") && !picName.endsWith(".png")) {
                    picName = picName + ".jpg";
                }
                // 指定保存路径
                String picPath = AppContext.getInstance().storageDir() + File.separator + "pictures" + File.separator;
                String fileName = picPath + picName;
                File shareFile = new File(fileName);
                // getFileUri also grants the game box package read access to this uri.
                Uri imageUri = getFileUri(getActivity(), shareFile);
                i.putExtra("image_uri", imageUri.toString());
            }
        } else {
            i.putExtra("shareData", shareData);
        }
        i.putExtra("shareData", shareData);
        // Every share intent carries the current user's uid and access token, the game client id
        // and the device id.
        final AccountProvider session = AccountProvider.instance();
        i.putExtra("uid", session.getUser().uid)
                .putExtra("client_id", session.config().game.clientId)
                .putExtra("access_token", session.getUser().accessToken)
                .putExtra("device_id", AccountProvider.instance().deviceId());
        return i;
    }

    @Override
    public void loadShareImage(final ShareModel.ShareEntity entity, final ResultCallback<Void> callback) {
        // An empty url fails at once with a toast and BAD, without a progress dialog or a timer.
        if (TextUtils.isEmpty(entity.url)) {
            AppUtils.showToast(ResUtil.string("m4399_ope_share_pic_down_error"));
            imageReady = false;
            callback.onResult(AlResult.BAD);
            return;
        }

        final AllowSameURLNetworkImageView imageView = (AllowSameURLNetworkImageView) findView(ResUtil.id("m4399_ope_id_niv"));
        final Dialog progress = ProgressDialog.show(getActivity(),
                ResUtil.string("m4399_ope_share_pic_progress"));

        // The timeout is armed before the request starts, so it covers the whole download.
        startTimeout(progress, imageView, callback);

        ImageRequest.create(3)
                .load(entity.url)
                .transformers(new ImageRequest.Transformer[]{new ImageRequest.Transformer() {
                    @Override
                    public Drawable transform(BitmapDrawable drawable) {
                        // The raw bitmap is kept for saving and caching, while the view gets a
                        // rounded copy. The 8 dp radius is converted to pixels, for example 16 px
                        // at a density of 2.0.
                        shareBitmap = drawable.getBitmap();
                        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(ResUtil.getResources(), shareBitmap);
                        rounded.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                8f, ResUtil.getResources().getDisplayMetrics()));
                        rounded.setAntiAlias(true);
                        rounded.setDither(true);
                        presenter.cacheShareImage(entity.url, shareBitmap);

                        imageReady = true;
                        // The callback runs before closeDialog, so for submitShare the grids
                        // switch to picture channels before the progress dialog is dismissed and
                        // the timeout task is cancelled.
                        callback.onResult(AlResult.OK);
                        closeDialog(progress, imageView);
                        // The placeholder is hidden only on success. On error it stays visible.
                        findView(ResUtil.id("m4399_ope_id_ll_placeholder")).setVisibility(View.GONE);

                        return rounded;
                    }
                }})
                .onError(new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        AppUtils.showToast(ResUtil.string("m4399_ope_share_pic_down_error"));
                        imageReady = false;
                        callback.onResult(AlResult.BAD);
                        closeDialog(progress, imageView);
                    }
                })
                .into(imageView);
    }

    @Override
    public void refreshPicChannels(ShareModel.ShareEntity entity) {
        // Fresh adapters are built on the picture lists instead of updating the old ones. Only the
        // internal separator line is recomputed here, and it is shown when picsInternal has items.
        internalAdapter = new ShareChannelAdapter(internalGrid, entity.picsInternal, ShareChannelHolder.class,
                ResUtil.layout("m4399_ope_share_channel_item"));
        externalAdapter = new ShareChannelAdapter(externalGrid, entity.picsExternal, ShareChannelHolder.class,
                ResUtil.layout("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);
        externalGrid.setAdapter(externalAdapter);

        int size = entity.picsInternal.size();
        findView(ResUtil.id("m4399_ope_id_share_internal_line"))
                .setVisibility(size > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void shareToChannel(String channel, ShareModel.ShareEntity entity) {
        // 游戏盒不可用时交给 GameBoxManager 处理
        if (!ActivityChecker.isGameBoxInstalled()) {
            // The flag passed to launchDefault is false when the game box is missing and true
            // below, when the game box cannot resolve the share intent.
            new GameBoxManager().launchDefault(getActivity(), false);
            return;
        }
        // Create share intent
        Intent shareIntent = buildShareIntent(channel, entity.config);
        // 游戏盒无法处理该分享 Intent
        if (!ActivityChecker.canResolve(shareIntent)) {
            new GameBoxManager().launchDefault(getActivity(), true);
            return;
        }

        // 检测本地 QQ、微信 安装情况
        switch (channel) {
            // Channel codes wxpyq and wxhy require isWechatInstalled, and qzone and qq require
            // isQqInstalled. A missing app shows the entity's own message and nothing is started,
            // while other codes skip the check.
            case "wxpyq":
            case "wxhy":
                // 如果分享到微信，但微信没有安装，提示用户
                if (!ActivityChecker.isWechatInstalled()) {
                    AppUtils.showToast(entity.notWeChat);
                    return;
                }
                break;
            case "qzone":
            case "qq":
                // 如果分享到QQ，但QQ没有安装，提示用户
                if (!ActivityChecker.isQqInstalled()) {
                    AppUtils.showToast(entity.notQQ);
                    return;
                }
                break;
            default:
                break;
        }

        // Activity 已失效时不启动
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }
        // Request code 0 is never checked. onActivityResult closes the page for any result.
        startActivityForResult(shareIntent, 0);
    }

    // 给file生成一个uri，用于读取文件
    private Uri getFileUri(Context context, File file) {
        // FileProvider.getUriForFile throws IllegalArgumentException when no provider with this
        // authority (package name plus ".operate.FileProvider") is declared, or when the file lies
        // outside the provider's configured paths.
        Uri fileUri = FileProvider
                .getUriForFile(context, context.getPackageName() + ".operate.FileProvider", file);
        // Read permission is granted to the game box package explicitly, because the intent
        // carries the uri only as a string extra, without grant flags.
        context.grantUriPermission("com.m4399.gamecenter", fileUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return fileUri;
    }

    /**
     * 根据渠道列表设置分隔线的可见性
     *
     * @param picsInternal     图片渠道
     * @param picsExternal     图片工具
     * @param detailsInternal  游戏渠道
     * @param detailsExternal  游戏工具
     */
    private void updateSectionLines(final ArrayList<ShareModel.ItemEntity> picsInternal,
                            final ArrayList<ShareModel.ItemEntity> picsExternal,
                            final ArrayList<ShareModel.ItemEntity> detailsInternal,
                            final ArrayList<ShareModel.ItemEntity> detailsExternal) {
        // Example: picsInternal empty and detailsInternal with one item shows the internal line.
        // All four lists empty hides both lines.
        int internalWeChatVisibility = (picsInternal.size() > 0 || detailsInternal.size() > 0)
                ? View.VISIBLE : View.GONE;
        findView(ResUtil.id("m4399_ope_id_share_internal_line"))
                .setVisibility(internalWeChatVisibility);

        int externalMakePicVisibility = (picsExternal.size() > 0 || detailsExternal.size() > 0)
                ? View.VISIBLE : View.GONE;
        findView(ResUtil.id("m4399_ope_id_share_external_line"))
                .setVisibility(externalMakePicVisibility);

    }

    private void startTimeout(final Dialog dialog, final AllowSameURLNetworkImageView imageView, final ResultCallback<Void> callback) {
        // A new timer and task replace the fields on each call, so closeDialog can only cancel the
        // latest pair.
        timeoutTimer = new TimeMachine(1);
        timeoutTask = new TimeMachine.Task(10) {
            @Override
            public void onTick(boolean finished, long currentMs, long remaining,
                          long total) {
                // When remaining is at least the task's duration, the tick reports failure: a
                // toast, closeDialog, then BAD to the caller's callback, the same outcome as a
                // download error.
                if (remaining >= duration) {
                    AppUtils.showToast(ResUtil.string("m4399_ope_share_pic_down_error"));
                    closeDialog(dialog, imageView);
                    callback.onResult(AlResult.BAD);
                }
            }
        };
        timeoutTimer.addTask(timeoutTask);
        timeoutTimer.start();
    }

    /**
     * Callable with a null dialog but not with a null imageView. After the first call the timer
     * fields are null, so a repeated call only dismisses the dialog and cancels the request again.
     */
    public void closeDialog(Dialog dialog, AllowSameURLNetworkImageView imageView) {
        if (dialog != null) {
            dialog.dismiss();
        }
        imageView.cancelRequest();
        // Cancelling here keeps the timeout from firing after the download has already finished or
        // failed.
        if (timeoutTimer != null && timeoutTask != null) {
            timeoutTimer.cancel();
            timeoutTimer.removeTask(timeoutTask);
            timeoutTimer = null;
            timeoutTask = null;
        }
    }
}
