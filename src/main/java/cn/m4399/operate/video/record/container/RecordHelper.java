/*
 * UI helpers for the recording menu. showMenu sends a user to the guide on first entry and to
 * MenuDialog otherwise. MenuDialog shows how many saved videos still exist and the configured
 * duration. Its two start entries check storage permission before asking RecordContainer to start,
 * the edit entry with ffmpeg loading and the plain one without; it also offers quit, help,
 * my-videos and settings. Start and quit use the host activity from AccountProvider, while child
 * dialogs open on the menu's owner activity.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.StoragePermissionChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.WindowParamsFactory;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import cn.m4399.operate.video.record.storage.VideoRecord;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

/**
 * 录制菜单相关的 UI 帮助类
 */

class RecordHelper {

    /**
     * 获取当前的宿主 Activity
     */
    private static Activity getActivity() {
        // The start and quit handlers use this activity instead of the dialog's owner activity.
        return AccountProvider.getInstance().getActivity();
    }

    private static RecordContainer getManager() {
        return RecordContainer.getInstance();
    }

    /**
     * Brings the floating control back over the activity after the permission steps were left.
     */
    static void showSuspension(Activity activity) {
        // Does nothing unless ActivityChecker reports the activity alive; the dynamic-load flag is
        // passed through to choose how the control is shown.
        if (ActivityChecker.isAlive(activity)) {
            SuspensionManager.getInstance().show(getManager().dynamicLoad);
        }
    }

    /**
     * 展示录制菜单，首次进入先展示录制指引
     */
    static void showMenu(Activity activity) {
        // Only reads the flag. It is consumed when the guide is closed, and that close then opens
        // the menu.
        if (HelpDialog.consumeFirstEnter(false)) {
            HelpDialog.showDialog(activity);
        } else {
            MenuDialog.showDialog(activity);
        }
    }

    /**
     * 录制菜单对话框
     */
    static class MenuDialog extends AbsDialog {

        public MenuDialog(Context context, Builder builder) {
            super(context, builder.layout(ResUtil
                    .layoutId("m4399_record_menu_main_dialog"))
                    .width(ResUtil.dimen("m4399_dialog_width_medium")));
            // The cast requires an Activity context; the click handlers open their dialogs on this
            // owner.
            setOwnerActivity((Activity) context);
        }

        private void clearDimFlag() {
            // Cleared before a child dialog or the settings open; initView adds FLAG_DIM_BEHIND
            // back when the menu regains focus.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initView() {
            ViewGroup myVideo = (ViewGroup) findViewById(ResUtil
                    .viewId("m4399_ope_id_record_menu_my_video"));
            //  我的视频
            VideoRecord[] exists = getManager().storage.getMyVideoRecords();
            int videoSize = 0;
            for (VideoRecord video : exists) {
                Logger.debug(video);
                if (getManager().storage.videoExists(video)) {
                    videoSize++;
                }
            }

            // 剪辑录制入口
            View recoding = findViewById(ResUtil
                    .viewId("m4399_record_id_entrance_edit"));
            View editView = recoding
                    .findViewById(ResUtil.viewId("m4399_id_record_menu_entrance_iv"));
            editView.setBackgroundResource(ResUtil.drawableId("m4399_record_menu_edit"));

            TextView subTitle = (TextView) recoding
                    .findViewById(ResUtil.viewId("m4399_id_record_menu_entrance_tv_title"));
            // The current duration is inserted into the title as colored HTML; for example, a 60 s
            // setting inserts "60s" inside a font tag.
            subTitle.setText(Html.fromHtml(ResUtil.formatString(ResUtil
                            .stringId("m4399_record_menu_cut_title"),
                    "<font color='#54ba3d'>"
                            + RecordUtil.getDurationSeconds() + "s"
                            + "</font>")));

            TextView description = (TextView) recoding
                    .findViewById(ResUtil.viewId("m4399_id_record_menu_entrance_tv_desc"));
            description.setText(ResUtil.stringId("m4399_record_menu_cut_desc"));

            setMenuItem(myVideo, ResUtil.stringId("m4399_record_menu_my_video"),
                    String.valueOf(videoSize));

            // 录制时长
            ViewGroup recordingSet = (ViewGroup) findViewById(ResUtil
                    .viewId("m4399_ope_id_record_menu_set"));
            String format = ResUtil.formatString(ResUtil
                    .stringId("m4399_record_menu_set_time"), RecordUtil.getDurationSeconds());
            setMenuItem(recordingSet, ResUtil.stringId("m4399_record_menu_set"),
                    format);

            // 重新设置按钮样式
            View setView = findViewById(ResUtil.viewId("m4399_ope_id_record_menu_set"));
            setView.setBackgroundResource(ResUtil.drawableId("m4399_ope_support_dialog_btn_single_bg"));

            LinearLayout entrance = (LinearLayout) findViewById(ResUtil
                    .viewId("m4399_record_id_ll_entrance"));

            // The entries stack vertically in portrait and sit side by side otherwise, following
            // the SDK config.
            boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
            entrance.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            // 恢复背景置灰
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initComponents() {
            bindClick(ResUtil.viewId("m4399_id_record_menu_help"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu is not dismissed; the guide opens over it.
                            clearDimFlag();
                            HelpDialog.showDialog(getOwnerActivity());
                        }
                    });

            bindClick(ResUtil.viewId("m4399_id_record_menu_quit"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearDimFlag();
                            // 展示确认退出对话框
                            new ConfirmDialog(getOwnerActivity(), new Builder()
                                    .layout(ResUtil.layoutId("m4399_record_menu_quit_dialog"))
                                    .title(ResUtil
                                            .stringId("m4399_record_menu_quit_title"))
                                    .width(ResUtil.dimen("m4399_dialog_width_304"))
                                    .positiveButton(ResUtil
                                            .stringId("m4399_record_menu_quit_btn_postive"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // The positive button only closes the confirmation,
                                                    // and recording goes on.
                                                    dialog.dismiss();
                                                }
                                            })
                                    .negativeButton(ResUtil
                                            .stringId("m4399_record_menu_quit_btn_negative"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // 隐藏悬浮窗，结束录制
                                                    SuspensionManager.getInstance().hide();
                                                    // The floating control is hidden in any case, but
                                                    // finishRecord stops the service only while the
                                                    // state is recording.
                                                    getManager().finishRecord(getActivity(), false);
                                                    // 关闭确认对话框和菜单
                                                    dialog.dismiss();
                                                    // The qualified this closes the menu, while dialog
                                                    // refers to the confirmation.
                                                    MenuDialog.this.dismiss();
                                                }
                                            }), ResUtil
                                    .stringId("m4399_record_menu_quit_msg")) {

                        @Override
                        protected void initComponents() {
                            // Runs after super so the title and message views exist. It then sets
                            // a 28 dp top margin on the title, and a 6 dp top and 10 dp bottom
                            // margin on the message, keeping the other margins.
                            super.initComponents();
                            TextView titleView = (TextView) findViewById(ResUtil
                                    .viewId("m4399_id_tv_dialog_title"));
                            LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) titleView
                                    .getLayoutParams();
                            titleLp.setMargins(titleLp.leftMargin,
                                    ResUtil.dp2px(28),
                                    titleLp.rightMargin,
                                    titleLp.bottomMargin);
                            titleView.setLayoutParams(titleLp);

                            TextView contentView = (TextView) findViewById(ResUtil
                                    .viewId("m4399_component_tv_message"));
                            LinearLayout.LayoutParams contentLp = (LinearLayout.LayoutParams) contentView
                                    .getLayoutParams();
                            contentLp.setMargins(contentLp.leftMargin,
                                    ResUtil.dp2px(6),
                                    contentLp.rightMargin,
                                    ResUtil.dp2px(10));
                            contentView.setLayoutParams(contentLp);
                        }
                    }.show();
                }
            });

            // Both start entries wait for storage permission on the video directory; if it is
            // refused, the menu stays open.
            bindClick(ResUtil.viewId("m4399_record_id_entrance_edit"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 存储授权完成后再开始录制
                            new StoragePermissionChecker().check(
                                    getOwnerActivity(),
                                    getManager().storage.ensureVideoDir(),
                                    new ResultCallback<Void>() {
                                        @Override
                                        public void onResult(AlResult<Void> result) {
                                            if (result.success()) {
                                                // Applies the window parameters to the owner
                                                // activity, then requests a start with fromEditor
                                                // true, so ffmpeg loads when the host resumes, and
                                                // auth true, which resets the state to idle first.
                                                WindowParamsFactory.apply(getOwnerActivity());

                                                // 开始录制(动态加载 ffmpeg)
                                                getManager().requestStart(getActivity(), true, true);

                                                StatsReporter.report(64);
                                                MenuDialog.this.dismiss();
                                            }
                                        }
                                    });
                        }
                    });

            bindClick(ResUtil.viewId("m4399_record_id_entrance_recording"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 存储授权完成后再开始录制
                            new StoragePermissionChecker().check(
                                    getOwnerActivity(),
                                    getManager().storage.ensureVideoDir(),
                                    new ResultCallback<Void>() {
                                        @Override
                                        public void onResult(AlResult<Void> result) {
                                            if (result.success()) {
                                                WindowParamsFactory.apply(getOwnerActivity());

                                                // 开始录制
                                                getManager().state = RecordContainer.STATE_IDLE;
                                                // fromEditor false takes the direct delayed-start
                                                // path without loading ffmpeg.
                                                getManager().requestStart(getActivity(), false, true);

                                                StatsReporter.report(78);
                                                MenuDialog.this.dismiss();
                                            }
                                        }
                                    }
                            );
                        }
                    });

            bindClick(ResUtil.viewId("m4399_ope_id_record_menu_my_video"),
                    new View.OnClickListener() {

                        // Elapsed-realtime time of the previous click; it starts at 0, so the
                        // first click passes.
                        private long lastClick;

                        @Override
                        public void onClick(View v) {
                            long stamp = SystemClock.elapsedRealtime();
                            // Clicks within 500 ms of the previous one are ignored, yet lastClick
                            // is still updated, so steady tapping keeps it blocked. Taps at 0, 400
                            // and 800 ms open the screen only once.
                            if (stamp - lastClick > 500) {
                                AbsActivity
                                        .with(getOwnerActivity(), OperateActivity.class)
                                        .fragment(MyVideoFragment.class)
                                        .start();
                            }
                            lastClick = stamp;
                        }
                    });

            bindClick(ResUtil.viewId("m4399_ope_id_record_menu_set"),
                    new View.OnClickListener() {
                        private long lastClick;

                        @Override
                        public void onClick(View v) {
                            long stamp = SystemClock.elapsedRealtime();
                            // Same 500 ms guard as the my-videos entry.
                            if (stamp - lastClick > 500) {
                                clearDimFlag();
                                RecordUtil.showSettings(getOwnerActivity());
                            }
                            lastClick = stamp;
                        }
                    });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                window.setAttributes(lp);
            }
            // Each focus gain rebuilds the contents, so the video count, duration text and dim
            // flag refresh after a child dialog or screen closes.
            if (hasFocus) {
                initView();
            }
        }

        static void showDialog(Activity activity) {
            new MenuDialog(activity, new Builder()).show();
        }

        /**
         * Sets a row's title and prompt text and makes the prompt and arrow visible; the row
         * layout must contain all three ids.
         */
        private void setMenuItem(ViewGroup itemRoot, int title, String prompt) {
            TextView itemTitle = (TextView) itemRoot
                    .findViewById(ResUtil.viewId("m4399_record_id_menu_item_tv"));
            itemTitle.setText(title);

            TextView itemPrompt = (TextView) itemRoot
                    .findViewById(ResUtil.viewId("m4399_record_id_menu_prompt"));
            itemPrompt.setVisibility(View.VISIBLE);
            itemPrompt.setText(prompt);

            itemRoot.findViewById(ResUtil.viewId("m4399_record_id_menu_arrow"))
                    .setVisibility(View.VISIBLE);
        }
    }
}
