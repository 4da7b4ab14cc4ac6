/*
 * Hosts a full-screen web page for real-name verification and listens for the page to report an
 * update through two JavaScript bridges. Any such report sets a flag. When the fragment is
 * destroyed with the flag set, it refetches the user, sends a session heartbeat, refreshes the
 * session and broadcasts the close action. The caller's callback is stored on the shared account
 * provider by open and read back at that point, so a later open replaces it.
 */
package cn.m4399.operate.aga.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.PhoneBindModel;
import cn.m4399.operate.account.ResultStatus;
import cn.m4399.operate.anti.CloseDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {
    // Real name has been updated. If yes, sync it when the fragment is destroyed;
    private boolean realNameUpdated;

    /** Opens the real-name page; the callback hears OK when the page closes after it reported an update. */
    public static void open(Activity activity, String url, String title, ResultCallback<Void> callback) {
        // The callback is held on the shared provider because the fragment is created from the
        // builder and is not handed it.
        AccountProvider.getInstance().setResultCallback(callback);
        HtmlFragment.builder().fragment(ForeignFragment.class).url(url).title(title).start(activity, OperateActivity.class);
    }

    private void syncRealNameResult() {
        // The fetch and the heartbeat are asynchronous, so the steps inside these callbacks run
        // after onDestroy has started.
        AccountProvider.getInstance().fetchUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    AccountProvider.getInstance().gameSession().sendHeartbeat(result.data(),
                            new ResultCallback<PhoneBindModel>() {
                                @Override
                                public void onResult(final AlResult<PhoneBindModel> result) {
                                    // A failed heartbeat only shows its message; no refresh,
                                    // broadcast or phone follow-up happens.
                                    if (ResultStatus.isFailed(result)) {
                                        AppUtils.showToast(result.message());
                                        return;
                                    }
                                    AccountProvider.getInstance().gameSession().refresh();

                                    Intent intent = new Intent(CloseDialog.ACTION_CLOSE);
                                    // The page is gone by now: the broadcast goes from the game's activity.
                                    if (null != AccountProvider.getInstance().getActivity()) {
                                        AccountProvider.getInstance().getActivity().sendBroadcast(intent);
                                    }
                                    // The phone-binding follow-up is decided on the same heartbeat
                                    // result, after the broadcast.
                                    if (ResultStatus.needBindPhone(result)) {
                                        ResultStatus.followUp();
                                    }
                                }
                            });
                } else {
                    AppUtils.showToast(result.message());
                }
            }
        });
        // The caller hears OK as soon as the fetch is started, whatever the fetch or heartbeat
        // later return.
        if (null != AccountProvider.getInstance().resultCallback()) {
            AccountProvider.getInstance().resultCallback().onResult(AlResult.OK);
        }
    }

    @Override
    public void onDestroy() {
        // Sync only runs when the page reported an update; closing the page otherwise leaves the
        // callback uncalled.
        if (realNameUpdated) {
            syncRealNameResult();
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The page reaches device and finishActivity under the name android, and send under
        // AppBridge; both are added before the parent sets up the view.
        webView.addJsInterface(new ForeignJsInterface(), "android");
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    public void send(String message) {
        try {
            // The message must be a JSON object; for example, {"name":"sec:realname/updated"} sets
            // the flag, while a missing name reads as empty and is ignored.
            JSONObject json = new JSONObject(message);
            String name = json.optString("name", "");
            if ("sec:abroad/realname/success".equals(name)
                    || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name)) {
                realNameUpdated = true;
            }
        } catch (JSONException ex) {
            // Malformed JSON is only logged, and the flag stays as it was.
            ex.printStackTrace();
        }
    }

    private class ForeignJsInterface {
        @JavascriptInterface
        public String device() {
            return AccountProvider.getInstance().getDevice();
        }

        @JavascriptInterface
        public void finishActivity(String data) {
            // The data argument is ignored; closing through this call always counts as an update,
            // so the destroy path will sync.
            realNameUpdated = true;
            ForeignFragment.this.close();
        }
    }
}
