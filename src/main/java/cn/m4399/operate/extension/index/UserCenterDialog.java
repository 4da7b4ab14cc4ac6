/*
 * Shows the user center as a web dialog over the owner activity and connects the page to native
 * features. The constructor only stores flags. initWebView installs the JavaScript bridge, a
 * chrome client and the touch listener. show() registers user, broadcast, network, display and
 * video-state listeners, and dismiss() releases them, so every show needs a matching dismiss. The
 * page is driven through webView.callJs with opeApi.* names, and the fullScreen and firstOpen
 * flags decide when it hears onFirstOpenWindow and whether back goes to the page or closes the
 * dialog.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.RedDotChecker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.MessageRequest;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.VideoStateHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class UserCenterDialog extends HtmlDialog implements Observer {
    /**
     * Passed unchanged to the JavaScript bridge created in initWebView.
     */
    private final String entry;
    /**
     * When true, show() sends opeApi.onChangeScreen to the page right after the dialog appears.
     */
    private final boolean changeScreenNotify;
    /**
     * A single instance per dialog, so the object registered in show() is the same one
     * unregistered in dismiss().
     */
    private final VideoActionBroadcastReceiver videoReceiver;
    /**
     * The bridge callback sets this to true and onError sets it back to false. While it is true,
     * the back key is forwarded to the page instead of dismissing the dialog.
     */
    private boolean fullScreen;
    /**
     * While false, the page is told opeApi.onFirstOpenWindow around the switch to full screen. It
     * can be changed after construction through setFirstOpen.
     */
    private boolean firstOpen;

    /**
     * Keeps the receiver returned by WindowHelper.registerReceiver in show(), so dismiss()
     * unregisters that same object.
     */
    private BroadcastReceiver userCenterReceiver;
    private FullscreenHelper fullscreenHelper;
    /**
     * Stays null below API 17, because show() registers no display listener there.
     */
    private WindowHelper.DisplayListener displayListener;

    public UserCenterDialog(Activity context, String url, String entry, boolean firstOpen,
                            boolean changeScreenNotify) {
        super(context, url, 2, new AbsDialog.Builder().layout(ResUtil.layout("m4399_ope_uc_dialog"))
                .width(-1)
                .animation(ResUtil.style("m4399.Operate.Anim.New.UserCenterDialog"))
                .theme(ResUtil.style("m4399.Operate.UserCenterDialog.Theme"))
                .cancelable(true));
        // The getOwnerActivity calls in the lifecycle methods below read the activity stored here.
        setOwnerActivity(context);

        this.entry = entry;
        this.firstOpen = firstOpen;
        this.changeScreenNotify = changeScreenNotify;
        this.videoReceiver = new VideoActionBroadcastReceiver();
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        fullscreenHelper = new FullscreenHelper(getOwnerActivity().getApplication(), webView);
        webView.prepare();
        // The bridge is exposed to the page as opeNativeApi. When it reports a result, the page
        // gets onFirstOpenWindow only if this is not the first open and the dialog was not yet
        // full screen; the dialog is then marked full screen. A second result while still full
        // screen sends nothing.
        webView.addJsInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView, this, entry,
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {
                                if (!firstOpen && !isFullScreen()) {
                                    webView.callJs("opeApi.onFirstOpenWindow");
                                }
                                setFullScreen(true);
                            }
                        }
                ), "opeNativeApi");
        // The chrome client starts the red-dot check once loading completes and hands HTML5
        // full-screen video to FullscreenVideo.
        webView.setWebChromeClient(new VideoWebChromeClient(webView));
        webView.applySettings();

        // Touches on the web view are reported to the user-center state; bindTouchListener decides
        // which areas count.
        bindTouchListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowHelper.initWindow(getWindow());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true in both branches, so the base class never handles it. In full screen
        // the page decides what back means; otherwise dismiss() closes the dialog and releases its
        // listeners.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen()) {
                webView.callJs("opeApi.onBackPressed");
            } else {
                dismiss();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart registers and attaches the helper, and onStop detaches and unregisters it in
        // reverse order. The web view is resumed and paused alongside.
        fullscreenHelper.register();
        fullscreenHelper.attach(getOwnerActivity());
        webView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fullscreenHelper.detach(getOwnerActivity());
        fullscreenHelper.unregister();
        webView.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On every focus change the coupon cache's string form is sent to the page with each
        // occurrence of the current uid plus a hyphen removed. For example, with uid 42 a key
        // "42-7" reaches the page as "7". replaceAll treats the uid text as a regular expression.
        String couponStatus = AccountProvider.getInstance().getCouponCache().getData().toString()
                .replaceAll(AccountProvider.getInstance().currentUser().uid + "-", "");
        if (webView != null) {
            webView.callJs("opeApi.couponRenderStatus", couponStatus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();
        WindowHelper.setShowing(true);
        if (changeScreenNotify) {
            webView.callJs("opeApi.onChangeScreen");
        }
        WindowHelper.setCurrentDialog(this);
        // Observing the account provider lets update() refresh the page when a new UserModel is
        // published.
        AccountProvider.getInstance().addUserObserver(this);
        userCenterReceiver = WindowHelper.registerReceiver(getOwnerActivity(), this, "userCenter");
        // Network changes reach the page as opeApi.networkChange with the action string. The
        // listener is removed in dismiss().
        NetworkMonitor.register(getOwnerActivity(), new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkChanged(String action) {
                if (webView != null) {
                    webView.callJs("opeApi.networkChange", action);
                }
            }
        });
        WindowHelper.fitWindow(getWindow());

        // The bridge callback sends this call only while not yet full screen. Here it is sent when
        // a dialog already marked full screen is shown with the first-open flag cleared.
        if (!firstOpen && isFullScreen()) {
            webView.callJs("opeApi.onFirstOpenWindow");
        }

        // Display listeners need API 17. On a display change the window is refitted only while the
        // owner activity is alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowHelper.registerDisplayListener(getOwnerActivity(), displayListener = new WindowHelper.DisplayListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    if (ActivityChecker.isAlive(getOwnerActivity())) {
                        WindowHelper.fitWindow(getWindow());
                    }
                }
            });
        }
        // Video-state broadcasts are received only between show() and dismiss().
        registerVideoReceiver();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications matter; any other argument from the observable is ignored.
        if (arg instanceof UserModel) {
            webView.callJs("opeApi.onUserRefresh");
            WindowHelper.refresh(getOwnerActivity());
        }
    }

    @Override
    public void onError(String errorCode, String description) {
        super.onError(errorCode, description);
        // On a load error the native error container replaces the web view and full-screen mode is
        // cleared, so back dismisses the dialog again.
        final View container = findViewById(ResUtil.id("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        WindowHelper.refresh(getOwnerActivity());
        WindowHelper.setContentVisibility(this, View.GONE);
        setFullScreen(false);
        errorView.findViewById(ResUtil.id("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry tap does nothing while offline. Otherwise it reverses the swap above and
                // reloads the original url.
                if (!ActivityChecker.isNetworkAvailable()) {
                    return;
                }
                WindowHelper.setContentVisibility(UserCenterDialog.this, View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                webView.reload(url);
            }
        });
    }

    /**
     * Requests the latest message and shows the page's red dot when its id is not yet marked read;
     * a failed request leaves the dot alone. The chrome client calls this once per client
     * instance.
     */
    private void checkMsgRedDot() {
        new MessageRequest().request(new ResultCallback<ActivatedResult>() {
            @Override
            public void onResult(AlResult<ActivatedResult> result) {
                if (!result.success()) {
                    return;
                }
                JSONObject data = result.data().json();
                String id = data.optString("id");
                if (!new RedDotChecker().isRead(id)) {
                    webView.callJs("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    private void bindTouchListener() {
        // In portrait a tap counts only inside the bottom strip of bottomQuarter pixels: with a
        // 1000-pixel view and a 250-pixel strip, any y above 750. In landscape it counts anywhere
        // left of the right strip. Returning false lets the web view still receive every touch.
        int rightQuarter = WindowHelper.edgeSize(getWindow(), "right");
        final int bottomQuarter = WindowHelper.edgeSize(getWindow(), "height");
        final View nativeWebView = findViewById(ResUtil.id("m4399_native_webview"));
        nativeWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    if (OperateCenter.getInstance().getConfig().isPortrait()) {
                        if (y > v.getHeight() - bottomQuarter) {
                            AccountProvider.getInstance().userCenterState().handleTouch();
                        }
                    } else {
                        if (x < nativeWebView.getWidth() - rightQuarter) {
                            AccountProvider.getInstance().userCenterState().handleTouch();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * The empty body means none of the superclass's detach handling runs for this dialog.
     */
    @Override
    public void onDetachedFromWindow() {
    }

    @Override
    public void dismiss() {
        // The observer and receiver are released before super.dismiss. The user-center state is
        // told after it, and the network, display and video listeners are released last.
        AccountProvider.getInstance().removeUserObserver(this);
        WindowHelper.unregisterReceiver(getOwnerActivity(), userCenterReceiver);
        super.dismiss();
        AccountProvider.getInstance().userCenterState().onDismiss();
        NetworkMonitor.unregister(getOwnerActivity());
        WindowHelper.unregisterDisplayListener(getOwnerActivity(), displayListener);
        unregisterVideoReceiver();
    }

    /**
     * Replaces the current page with an empty one without destroying the web view.
     */
    public void clearWebPage() {
        webView.load("about:blank");
    }

    /**
     * Only records the flag; the window itself is not changed.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setFirstOpen(boolean firstOpen) {
        this.firstOpen = firstOpen;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }


    /**
     * Fires the red-dot check once, reveals the dialog content on the first progress event, and
     * hands HTML5 full-screen video to a native fragment.
     */
    private class VideoWebChromeClient extends AlWebView.ChromeClient {
        private boolean msgCheckPending = true;
        private boolean firstProgress = true;

        public VideoWebChromeClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress above 99 means fully loaded. The pending flag limits the check to one
            // request, even though 100 can be reported more than once.
            if (newProgress > 99 && msgCheckPending) {
                checkMsgRedDot();
                msgCheckPending = false;
            }
            if (firstProgress) {
                WindowHelper.setContentVisibility(UserCenterDialog.this, View.VISIBLE);
                firstProgress = false;
            }
        }

        @Override
        public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
            // The video goes full screen natively with sound on and playing. When the fragment
            // reports closing, the callback tells the WebView its custom view is hidden.
            FullscreenVideo.show(getOwnerActivity(), UserCenterDialog.this.fullscreenHelper, view,
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            callback.onCustomViewHidden();
                        }
                    }
            );

            muteVideo(false);
            playVideo();
        }

        @Override
        public void onHideCustomView() {
            // After the fragment closes, the inline video is muted and returned to its recorded
            // state, paused or playing. With neither recorded, playback is left as it is.
            FullscreenVideo.dismissFragment();
            restoreVideoState();
            muteVideo(true);
            String record = VideoStateHelper.recordedState();
            if (VideoStateHelper.wasPaused(record)) {
                pauseVideo();
            } else if (VideoStateHelper.wasPlaying(record)) {
                playVideo();
            }
        }

        private void muteVideo(boolean mute) {
            // The script sits in a block so its let declaration stays scoped and repeated
            // injections do not clash over videoEle. %b becomes true or false.
            String script =
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.muted = %b;\n"
                            + "}\n";
            runScript(String.format(script, mute));
        }

        private void playVideo() {
            String script =
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.play();\n"
                            + "}";
            runScript(script);
        }

        private void pauseVideo() {
            String script =
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.pause();\n"
                            + "}";
            runScript(script);
        }

        private void runScript(String script) {
            // From KitKat on, the script is evaluated directly with no result callback; older
            // versions load it as a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UserCenterDialog.this.webView.evaluateJs(script, null);
            } else {
                UserCenterDialog.this.webView.load("javascript:" + script);
            }
        }
    }

    /**
     * Outer one-line versions of the same scripts, used by restoreVideoState and the broadcast
     * receiver, taking the same API-dependent path.
     */
    private void muteVideo(boolean mute) {
        runScript(String.format("{document.getElementById('thread_video').muted = %b;}", mute));
    }

    private void pauseVideo() {
        runScript("{document.getElementById('thread_video').pause();}");
    }

    private void playVideo() {
        runScript("{document.getElementById('thread_video').play();}");
    }

    private void runScript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJs(script, null);
        } else {
            webView.load("javascript:" + script);
        }
    }

    /**
     * Mutes the inline video and returns it to the state recorded by VideoStateHelper. A record
     * that is neither paused nor playing leaves playback alone.
     */
    private void restoreVideoState() {
        // 先设置静音
        muteVideo(true);
        // 恢复暂停、播放状态
        String record = VideoStateHelper.recordedState();
        if (VideoStateHelper.wasPaused(record)) {
            pauseVideo();
        } else if (VideoStateHelper.wasPlaying(record)) {
            playVideo();
        }
    }

    /**
     * Runs restoreVideoState when a local broadcast with ACTION_RECOVER_VIDEO_STATE arrives; other
     * actions are ignored.
     */
    public class VideoActionBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION_RECOVER_VIDEO_STATE =
                "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_RECOVER_VIDEO_STATE.equals(intent.getAction())) {
                restoreVideoState();
            }
        }
    }

    private void registerVideoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE);
        // Uses LocalBroadcastManager, so only broadcasts sent within this app process reach the
        // receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoReceiver, filter);
    }

    private void unregisterVideoReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoReceiver);
    }
}
