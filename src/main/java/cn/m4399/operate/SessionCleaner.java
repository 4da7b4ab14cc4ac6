/*
 * Fetches a game protocol popup from an index endpoint, sending the device and the last agreed
 * version, shows it as a dialog and posts the user's agreement back. showProtocol requests the
 * index, ProtocolCallback opens a ProtocolDialog, and agreeing reports 0 to resultListener and
 * calls submitAgreement. Disagreeing opens a confirm dialog that either reopens the protocol or
 * starts identity verification. The static fields are shared by every call: the agreed version
 * reaches Prefs under VERSION_KEY only after the server accepts it, and the next index request
 * sends it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkHandler;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionCleaner {
    private static final String INDEX_URL = "https://api.example/openapiv2/gameProtocol-index.html";
    private static final String AGREE_URL = "https://api.example/openapiv2/gameProtocol-agree.html";
    private static final String VERSION_KEY = "key_game_protocol_version";

    /**
     * Only ever incremented, so network-failure resubmissions stop after three in a process.
     */
    private static int retryCount;
    private static boolean retryPending;
    /**
     * Version of the last submission, kept so a retry resends the same value.
     */
    private static int pendingVersion;

    /**
     * Replaced on each showProtocol call; the agree button of ProtocolDialog reports through it.
     */
    static OpeResultListener resultListener;

    /**
     * Resubmits only after a network failure has set retryPending. It sends the version last
     * sent, which prefs hold only once the server has recorded it.
     */
    public static void retryShowProtocol() {
        // retryCount goes up only after submitAgreement returns; the request's callback runs
        // later, so the cap is checked against the updated count on the next retry.
        if (retryPending && retryCount < 3) {
            submitAgreement(pendingVersion);
            retryCount++;
        }
    }

    /**
     * The positive button reopens the protocol dialog with the same data, and the negative one
     * hands over to IdentityVerifier.verify. The labels come from reject buttons 1 and 0.
     */
    private static void showConfirmDialog(final Activity activity, final AlResult<ProtocolInfo> info) {
        new ConfirmDialog(activity, new AbsDialog.Builder().message(info.data().rejectContent)
                .positive(info.data().rejectCancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new ProtocolDialog(activity, info).show();
                    }
                })
                .negative(info.data().rejectConfirmText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        IdentityVerifier.verify(activity);
                    }
                })).show();
    }

    public static void showProtocol(final Activity activity, OperateConfig config, OpeResultListener listener) {
        if (null != config) {
            UserSession.initSdk(activity, config);
        }
        UserSession.initSdk(activity, config);

        // Stored before the request so the dialog buttons can report to the current caller.
        resultListener = listener;

        HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        // Sends 0 while no agreement has been recorded.
        params.put("version", String.valueOf(Prefs.getInt(VERSION_KEY, 0)));
        HttpClient.getInstance().url(INDEX_URL)
                .params(params)
                .fetch(ProtocolInfo.class, new ProtocolCallback(activity, config, listener));
    }

    /**
     * pendingVersion is set before sending so retryShowProtocol resends this version. On success
     * the retry flag is cleared and the version saved. A network error marks a retry. Any other
     * failure changes nothing.
     */
    private static void submitAgreement(final int version) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("version", String.valueOf(version));
        params.put("uid", AccountProvider.getInstance().getUser().uid);
        pendingVersion = version;
        HttpClient.getInstance().url(AGREE_URL).params(params)
                .send(new ResultCallback<EmptyResponse>() {
                    public void onResult(AlResult<EmptyResponse> result) {
                        if (result.success()) {
                            retryPending = false;
                            Prefs.putInt(VERSION_KEY, version);
                        } else if (result.isNetworkError()) {
                            retryPending = true;
                            // Chains retries once one has started: the first external retry sends
                            // and sets the count to 1, each further network failure resubmits and
                            // raises it to 2 and then 3, and at 3 the chain stops.
                            if (retryCount > 0) {
                                SessionCleaner.retryShowProtocol();
                            }
                        }
                    }
                });
    }

    /**
     * Shows the protocol dialog when the index answers with a popup. Without one (nothing new to
     * agree to) the listener gets 0; a failed request gives the listener its code and message.
     */
    private static class ProtocolCallback implements ResultCallback<ProtocolInfo> {
        private final Activity activity;
        private final OpeResultListener listener;

        ProtocolCallback(Activity activity, OperateConfig config, OpeResultListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onResult(AlResult<ProtocolInfo> result) {
            // parse sets content only when a popup object exists; optString gives an empty string
            // for a missing key, so a popup without content still opens the dialog.
            if (result.success() && result.data().content != null) {
                new ProtocolDialog(activity, result).show();
            } else {
                // Success without a popup reports code 0 with the response message.
                listener.onResult(result.success() ? 0 : result.code(), result.message());
            }
        }
    }

    private static class ProtocolInfo implements ResponseParser {
        String title;
        String agreeText;
        String disagreeText;
        String content;

        String rejectContent;
        String rejectConfirmText;
        String rejectCancelText;

        int version;

        @Override
        public boolean isSuccess(int state, JSONObject json) {
            return new ResponseValidator()
                    .expect(Integer.valueOf(200), "code")
                    .require("result")
                    .validate(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Popup buttons map index 0 to disagree and index 1 to agree; reject buttons map 0 to
            // confirm and 1 to cancel. Any missing object or button leaves its field null.
            JSONObject popup = json.optJSONObject("popup");
            if (null != popup) {
                title = popup.optString("title");
                content = popup.optString("content");
                JSONArray btns = popup.optJSONArray("buttons");
                if (null != btns) {
                    JSONObject btn = btns.optJSONObject(0);
                    if (null != btn) {
                        disagreeText = btn.optString("name");
                    }
                    btn = btns.optJSONObject(1);
                    if (null != btn) {
                        agreeText = btn.optString("name");
                    }
                }
            }

            JSONObject reject = json.optJSONObject("reject");
            if (null != reject) {
                rejectContent = reject.optString("content");
                JSONArray btns = reject.optJSONArray("buttons");
                if (null != btns) {
                    JSONObject btn = btns.optJSONObject(0);
                    if (null != btn) {
                        rejectConfirmText = btn.optString("name");
                    }
                    btn = btns.optJSONObject(1);
                    if (null != btn) {
                        rejectCancelText = btn.optString("name");
                    }
                }
            }

            // optInt yields 0 when "version" is absent.
            version = json.optInt("version");
        }
    }

    static class ProtocolDialog extends ActionDialog {
        private final String content;

        @Override
        protected void initView() {
            // Caps the scrolling content at a dimension resource and renders content with
            // AlignTextView; link taps go to LinkHandler with the owner activity.
            MaxHeightScrollView view = (MaxHeightScrollView) findViewById(ResUtil.viewId("m4399_ope_id_scroll_tip_text"));
            view.setMaxHeight(ResUtil.dimen("m4399_ope_game_protocol_dialog_scroll_height"));

            AlignTextView tv = (AlignTextView) findViewById(ResUtil.viewId("m4399_ope_protocol_id_atv_content"));
            tv.setContent(content, ResUtil.colorId("m4399_ope_color_666666"), 2, 14);
            tv.setOnALabelClick(new ResultCallback<String>() {
                @Override
                public void onResult(AlResult<String> result) {
                    LinkHandler.open(getOwnerActivity(), this, result.data());
                }
            });
        }

        ProtocolDialog(final Activity activity, final AlResult<ProtocolInfo> info) {
            super(activity, new AbsDialog.Builder()
                    .layout(ResUtil.layoutId("m4399_ope_game_procotol_dialog"))
                    .message(info.data().title)
                    .positive(info.data().agreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reports to the listener before submitting, so the caller learns of
                            // the agreement even if the submission later fails.
                            resultListener.onResult(0, info.data().agreeText);
                            submitAgreement(info.data().version);
                            dialog.dismiss();
                        }
                    })
                    .negative(info.data().disagreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showConfirmDialog(activity, info);
                        }
                    }));

            // initView reads content and getOwnerActivity, so both are set here in the
            // constructor.
            content = info.data().content;
            setOwnerActivity(activity);
        }
    }
}
