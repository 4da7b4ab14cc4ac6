/*
 * Drives an optional phone-binding step after login. parseConfig reads the server's connects
 * section into static fields, and startBindPhone uses them. With binding off or no url the
 * callback gets success at once; otherwise a remote check runs and, on code 0, a full-screen web
 * page opens. The callback sits in a static field so the page fragment, which is created
 * separately, can report to it in onDestroy. The fragment turns the page's JavaScript results into
 * success or failure, and it also closes when the account provider announces a user.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneCheck;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavBarBuilder;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {
    /**
     * Static state written by parseConfig and read by startBindPhone and the fragment; it lasts
     * across calls until the next parse changes it.
     */
    private static String bindPhoneUrl;
    private static String bindPhoneTitle;

    private static boolean bindPhoneEnabled;
    private static boolean skippable;
    // The post-callback for binding phone
    private static ResultCallback<Void> bindPhoneCallback;

    /**
     * A missing connects object or a non-redirect event turns binding off; a non-phone url returns
     * without touching the flag, so the earlier values stay.
     */
    public static void parseConfig(JSONObject content) {
        final JSONObject connects = content.optJSONObject("connects");
        if (connects == null) {
            bindPhoneEnabled = false;
            return;
        }
        final JSONObject event = connects.optJSONObject("event");
        if (event == null || !event.optString("type").equals("redirect")) {
            bindPhoneEnabled = false;
            return;
        }
        final JSONObject url = event.optJSONObject("url");
        if (url == null || !url.optString("type").equals("phone")) {
            // No url or isn't phone binding.
            return;
        }

        // Only the presence of the btn_skip object decides skippable mode; its contents are not
        // read.
        skippable = event.optJSONObject("btn_skip") != null;
        bindPhoneTitle = event.optString("title");
        bindPhoneEnabled = true;

        // Keep the part after '#' and hide the page's top bar.
        final String[] parts = url.optString("value").split("#");
        // A url without '#' is kept as it is. For "a#b" it becomes "a?isHideTop=1#b".
        if (parts.length > 1) {
            bindPhoneUrl = parts[0] + "?isHideTop=1#" + parts[1];
        } else {
            bindPhoneUrl = parts[0];
        }
    }

    public static void startBindPhone(final Activity activity, ResultCallback<Void> callback) {
        // A dead activity returns at once without calling the callback.
        if (!ActivityChecker.isAlive(activity)) {
            return;
        }

        if (!bindPhoneEnabled || TextUtils.isEmpty(bindPhoneUrl)) {
            // no need.
            callback.onResult(AlResult.OK);
            return;
        }

        // Stored statically because the fragment reports to it in onDestroy; a later call replaces
        // it.
        bindPhoneCallback = callback;

        BindPhoneCheck.check(new OpeResultListener() {
            @Override
            public void onResult(int code, String msg) {
                // The page opens only for code 0; any other code is the callback's failure.
                if (code == 0) {
                    HtmlFragment.builder()
                            .fragment(BindPhoneFragment.class)
                            .title(bindPhoneTitle)
                            .url(bindPhoneUrl)
                            .flags(0)
                            .start(activity, OperateActivity.class);
                } else {
                    callback.onResult(new AlResult<Void>(code, false, msg));
                }
            }
        });
    }

    /**
     * The UI for binding phone. If users cancel the action, the callback gets a failed result.
     */
    public static class BindPhoneFragment extends HtmlFullScreenFragment implements Observer {
        /**
         * Page states: 2 is done and 1 is pending; any other code left at destroy, including the
         * default 0, counts as failure unless the mode is skippable.
         */
        private static final int STATE_DONE = 2;
        private static final int STATE_PENDING = 1;

        private int resultCode;
        private String resultMessage;

        @Override
        protected void initView() {
            super.initView();

            if (!ActivityChecker.isAlive(getActivity())) {
                return;
            }

            // Cancelable only in skippable mode.
            setCancelable(skippable);

            // Registered so update() can close the page when a user model arrives; it is
            // unregistered again in onDestroy.
            AccountProvider.getInstance().register(this);

            // Exposes result and onResult to the page under the bindPhoneCallback name.
            webView.addJsInterface(this, "bindPhoneCallback");
            new NavBarBuilder(findView(ResUtil.viewId("m4399_navigation_bar")))
                    .setTools(ResUtil.layoutId(
                            "m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                        }
                    });
            // Skippable mode shows a styled skip text on the right and hides the return arrow;
            // forced mode hides the right-hand tool.
            if (skippable) {
                // Skippable mode
                final TextView skipBinding = findView(ResUtil.viewId("m4399_operate_nav_right"));
                skipBinding.setText(ResUtil.getString(ResUtil.stringId("m4399_ope_account_bind_skip")));
                skipBinding.setTextSize(14F);
                skipBinding.setTextColor(ResUtil.getColor(ResUtil.colorId("m4399_ope_color_bind_skip")));

                setVisible(ResUtil.viewId("m4399_nav_return"), false);
            } else {
                // Forced mode
                setVisible(ResUtil.viewId("m4399_operate_nav_right"), false);
            }
        }

        @Override
        public boolean onBackPressed() {
            // Returns true only in forced mode; in skippable mode the back press is not consumed
            // here.
            return !skippable;
        }

        @Override
        protected void onNavBack() {
            close();
        }

        /**
         * Progress from the page is stored for onDestroy; a pending state also hides the
         * right-hand tool, so skip is no longer offered.
         */
        @JavascriptInterface
        public void result(int code, String message) {
            resultCode = code;
            resultMessage = message;
            if (resultCode == STATE_PENDING) {
                setVisible(ResUtil.viewId("m4399_operate_nav_right"), false);
            }
        }

        @JavascriptInterface
        public void onResult(int closeLogin, String message) {
            resultCode = closeLogin;
            resultMessage = message;
            close();
        }

        @Override
        public void onDestroy() {
            // Example: code 1 from the page reports success; code 0 in forced mode turns
            // verification off and reports CODE_BAD with the page's message.
            if (resultCode == STATE_DONE || resultCode == STATE_PENDING || skippable) {
                // Done, pending or skippable: treat it as bind success.
                bindPhoneCallback.onResult(new AlResult<>(AlResult.CODE_OK, true, resultMessage));
            } else {
                AccountActions.setVerifyEnabled(false);
                bindPhoneCallback.onResult(new AlResult<Void>(AlResult.CODE_BAD, false, resultMessage));
            }

            AccountProvider.getInstance().unregister(this);
            super.onDestroy();
        }

        @Override
        public void update(Observable observable, Object data) {
            // Any user model from the account provider closes the page, which then reports through
            // onDestroy with whatever code was stored.
            if (data instanceof UserModel) {
                close();
            }
        }
    }
}
