/*
 * Shows a dialog with a rounded thumbnail of a recorded video and a one-row grid of three share
 * targets, and turns a tap into a ShareTask posted 500 ms later. open stores the path in a static
 * field, looks up its record and wraps the caller's callback so that a successful share deletes
 * the database entry when the record was new or of type 1. When no record exists, the first tap
 * starts thumbnail generation, which saves one, and sets needsReload so the task looks it up
 * again. ShareTask and ShareCheckCallback read this dialog's record, version thresholds, callback,
 * icon path and file size.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PublishDialog extends ActionDialog {
    /**
     * Activity classes of the two messaging apps, set as the explicit component of the send intent
     * that ShareTask builds.
     */
    private static final String QQ_JUMP_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
    /**
     * Lowest game-store app versions: below the first, ShareTask only launches that app; below the
     * second, ShareCheckCallback does the same on API 30 and up instead of passing content URIs.
     */
    final String gameStoreMinVersion = "6.7.0";
    final String fileProviderMinVersion = "6.8.0";
    /**
     * Null when open found no record for the path; ShareTask may fill it in later.
     */
    VideoRecord videoRecord;
    final ResultCallback<Void> resultCallback;
    /**
     * Static so ShareTask can look the record up again by it; each open call overwrites it, so the
     * most recently opened dialog's path is the one used.
     */
    static String videoPath;
    /**
     * Set by the first share tap that finds no record, so thumbnail generation starts only once;
     * it stays true and makes every later ShareTask query the record again.
     */
    boolean needsReload;

    /**
     * A share target; its label text also serves as its identity in binding and click handling, so
     * the three labels must differ.
     */
    private static class ShareChannel {
        String label;
        int iconRes;

        ShareChannel(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    private static class ChannelViewHolder extends ItemHolder<ShareChannel> {
        private ImageView icon;
        private TextView title;
        private TextView labelView;

        @Override
        protected void findViews(View rootView) {
            icon = (ImageView) rootView.findViewById(ResUtil.id("m4399_ope_share_item_iv"));
            title = (TextView) rootView.findViewById(ResUtil.id("m4399_ope_share_item_tv"));
            labelView = (TextView) rootView.findViewById(ResUtil.id("m4399_ope_share_item_tv_label"));
        }

        @Override
        protected void bind(int position, ShareChannel data) {
            icon.setImageResource(data.iconRes);
            title.setText(data.label);
            // The extra label shows only on the game-store item, matched by its resolved text.
            labelView.setVisibility(data.label.equals(ResUtil.resolve(ResUtil.string("m4399_ope_share_game_store"))) ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * The owner activity set here supplies resources in initViews and the FileProvider context in
     * ShareTask.
     */
    PublishDialog(Activity activity, VideoRecord record, final ResultCallback<Void> resultCallback) {
        super(activity, new AbsDialog.Builder()
                .setWidth(ResUtil.dimen("m4399_ope_dialog_width_304"))
                .setTheme(ResUtil.style("m4399.Theme.Dialog.Base"))
                .setLayout(ResUtil.layout("m4399_record_publish_dialog")));
        videoRecord = record;
        this.resultCallback = resultCallback;
        setOwnerActivity(activity);
    }

    /**
     * Returns the byte count the stream reports as readable without blocking, widened to long, or
     * 0 when the file cannot be opened.
     */
    final long getFileSize(String videoPath) {
        try (FileInputStream fis = new FileInputStream(videoPath)) {
            return fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the path of a saved copy of the foreground task's app icon under op_video, named
     * from the game directory plus icon.jpg. The icon is written only when that file is missing,
     * and the same path is returned whether or not writing succeeded.
     */
    final String saveAppIcon() {
        Context context = AppContext.getContext();
        String targetPath = FileUtils.join(FileUtils.join(context.getExternalFilesDir(null).getAbsolutePath(), "op_video"),
                AccountProvider.getInstance().getConfig().game.gameDir + "icon.jpg");
        if (!FileUtils.exists(targetPath)) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Only the top task is asked for; its package gives the app whose icon is saved.
                List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(1);
                ActivityManager.RunningTaskInfo ar = rt.get(0);
                String topActivity = ar.topActivity.getPackageName();
                PackageManager pm = context.getPackageManager();
                Drawable icon = pm.getApplicationInfo(topActivity, 0).loadIcon(pm);
                // Icons that are not bitmaps throw ClassCastException here, and the catch returns
                // the path with nothing written.
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                File file = new File(targetPath);
                FileOutputStream fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
                return targetPath;
            } catch (Exception exp) {
                exp.printStackTrace();
                return targetPath;
            }
        }
        return targetPath;
    }

    /**
     * The shared RecordContainer singleton supplies both the storage and the handler that delays
     * ShareTask.
     */
    static RecordContainer getVideoContainer() {
        return RecordContainer.getInstance();
    }

    @Override
    protected void initViews() {
        bindClick(ResUtil.id("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A BAD result makes the wrapper built in open skip deleting the record.
                resultCallback.onResult(AlResult.BAD);
                PublishDialog.this.dismiss();
            }
        });

        GridView channelGrid = (GridView) findViewById(ResUtil.id("m4399_ope_share_gv_channel"));
        ImageView videoThumbnail = (ImageView) findViewById(ResUtil.id("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable drawable = null;
        // With no stored record there is no thumbnail file, so a frame is read from the video
        // itself, 500 microseconds in, taking the closest frame rather than a sync frame.
        if (videoRecord == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap bitmap = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                // 圆角
                drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally so the retriever's native resources are freed even when
                    // reading the frame fails.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        } else {
            drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), videoRecord.thumbPath);
        }

        // The drawable stays null when frame extraction failed, and the image view is then
        // cleared.
        if (drawable != null) {
            drawable.setCornerRadius(ResUtil.dp(12.0F));
        }
        videoThumbnail.setImageDrawable(drawable);

        setupChannels(getOwnerActivity(), channelGrid);
    }

    public static void open(Activity activity, String videoPath, final ResultCallback<Void> callback) {
        // Set before the lookup and before the dialog exists, since ShareTask reads this static
        // field.
        PublishDialog.videoPath = videoPath;
        final VideoRecord record = getVideoContainer().storage.findByPath(videoPath);
        final boolean isNew = record == null;
        new PublishDialog(activity, record, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                callback.onResult(result);
                // isNew is tested first so record is never dereferenced when null; a new record
                // here is the one shareTo created through thumbnail generation, and type 1 rows
                // are the ones getDraftRecords lists.
                if (result.success() && (isNew || record.type == 1)) {
                    getVideoContainer().storage.deleteByPath(PublishDialog.videoPath);
                }
            }
        }).show();

        StatsReporter.report(65);
    }

    private void setupChannels(final Activity activity, GridView channelGrid) {
        ArrayList<ShareChannel> channels = new ArrayList<>();
        channels.add(new ShareChannel(ResUtil.resolve(ResUtil.string("m4399_ope_share_game_store")),
                ResUtil.drawable("m4399_ope_share_gamebox_icon")));
        channels.add(new ShareChannel(ResUtil.resolve(ResUtil.string("m4399_ope_share_qq")),
                ResUtil.drawable("m4399_ope_share_qq_icon")));
        channels.add(new ShareChannel(ResUtil.resolve(ResUtil.string("m4399_record_publish_wechat")),
                ResUtil.drawable("m4399_ope_share_weixin")));

        // As many columns as channels keeps all three on one row.
        channelGrid.setNumColumns(channels.size());

        CheckableListAdapter adapter = new CheckableListAdapter<>(channelGrid, channels,
                ChannelViewHolder.class, ResUtil.layout("m4399_ope_share_channel_item"));
        channelGrid.setAdapter(adapter);

        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every channel needs a connection, so the check comes before the channel is
                // resolved.
                if (!ActivityChecker.isNetworkAvailable()) {
                    AppUtils.toast(ResUtil.string("m4399_network_error_no_connection"));
                    return;
                }

                ShareChannel shareChannel = (ShareChannel) parent.getAdapter().getItem(position);
                // Channels are told apart by label text; a label matching none of the three does
                // nothing.
                if (shareChannel.label.equals(ResUtil.resolve(ResUtil.string("m4399_ope_share_game_store")))) {
                    // The game-store share has no target activity; ShareTask sends this package
                    // through the version check and ShareChecker instead of an intent.
                    shareTo(activity, "com.m4399.gamecenter", "");
                } else if (shareChannel.label.equals(ResUtil.resolve(ResUtil.string("m4399_ope_share_qq")))) {
                    if (ActivityChecker.isQqInstalled())
                        shareTo(activity, "com.tencent.mobileqq", QQ_JUMP_ACTIVITY);
                    else
                        AppUtils.toast(ResUtil.string("m4399_ope_share_install_qq_worn"));
                } else if (shareChannel.label.equals(ResUtil.resolve(ResUtil.string("m4399_record_publish_wechat")))) {
                    if (ActivityChecker.isWechatInstalled())
                        shareTo(activity, "com.tencent.mm", WECHAT_SHARE_ACTIVITY);
                    else
                        AppUtils.toast(ResUtil.string("m4399_ope_share_install_wechat_worn"));
                }
            }
        });
    }

    private void shareTo(Activity activity, String appPackage, String appActivity) {
        // Without a record, thumbnail generation saves one on a background thread. The fixed 500
        // ms delay is the only wait: if the record is not saved by then, ShareTask finds none and
        // returns without sharing.
        if (videoRecord == null && !needsReload) {
            // 尚无记录时，先生成缩略图与记录，延时后再重新获取
            needsReload = true;
            getVideoContainer().storage.generateThumbnail(videoPath, 0);
        }

        getVideoContainer().postDelayed(new ShareTask(this, appPackage, activity, appActivity), 500);
    }
}
