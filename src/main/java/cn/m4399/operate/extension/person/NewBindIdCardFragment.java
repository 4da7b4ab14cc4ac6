/*
 * Collects a real name and an ID card number, posts them with the device JSON and the current
 * user's state, and shows a progress dialog until the answer comes. launch keeps the callback in a
 * static field and starts OperateActivity with this fragment, passing the title and explanation as
 * extras that initView reads back. On success the states from the answer go into the current user
 * through saveUser, which also persists it and tells the observers; then the callback runs once
 * and the form closes.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.aga.anti.view.ConstraintEditText;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The user center's real-name form: under the title and the explanation the player enters the
 * real name and the ID card number. The server's answer (the account's new ID card and validate
 * states) is saved on the current user, the callback gets OK and the page closes; a failure is
 * shown and the form stays.
 */
public class NewBindIdCardFragment extends AbsFragment {
    private static final String BIND_URL = "https://m.api.example/openapiv2/user-bindIdcard.html";
    /** A real name: 15 Chinese characters, or 30 others (a Chinese character counts 2). */
    private static final int REAL_NAME_MAX = 15;
    /**
     * Handed to the ID card field's setConstraintLength, as REAL_NAME_MAX is to the name field.
     */
    private static final int ID_CARD_LENGTH = 18;
    private static final String KEY_TITLE = "NewBindIdCardFragment.KEY_TITLE";
    private static final String KEY_EXPLAIN = "NewBindIdCardFragment.KEY_EXPLAIN";

    // The form shows one at a time; its callback waits here until the form is bound.
    private static ResultCallback<Void> pendingCallback;

    /**
     * A second launch before the first form reports replaces the waiting callback. The callback is
     * called only after a successful submit, so leaving with the return button never calls it.
     */
    public static void launch(Activity activity, String title, String explain, ResultCallback<Void> callback) {
        pendingCallback = callback;
        AbsActivity.with(activity, OperateActivity.class).fragment(NewBindIdCardFragment.class)
                .extra(KEY_TITLE, title)
                .extra(KEY_EXPLAIN, explain)
                .start();
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_ope_bind_id_card_fragment");
    }

    @Override
    protected void initView() {
        ((TextView) findView(ResUtil.id("m4399_nav_title"))).setText(getArguments().getString(KEY_TITLE));
        ((TextView) findView(ResUtil.id("m4399_ope_id_tv_explain"))).setText(getArguments().getString(KEY_EXPLAIN));
        findView(ResUtil.id("m4399_nav_return")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        ((ConstraintEditText) findView(ResUtil.id("m4399_ope_id_et_real_name"))).setConstraintLength(REAL_NAME_MAX);
        ((ConstraintEditText) findView(ResUtil.id("m4399_ope_id_et_id_card"))).setConstraintLength(ID_CARD_LENGTH);
        findView(ResUtil.id("m4399_ope_id_btn_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String realName = ((EditText) findView(ResUtil.id("m4399_ope_id_et_real_name"))).getText().toString().trim();
        String idCard = ((EditText) findView(ResUtil.id("m4399_ope_id_et_id_card"))).getText().toString().trim();
        // Both fields are trimmed first, so a field holding only spaces counts as empty and
        // nothing is sent.
        if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(idCard)) {
            AppUtils.showToast(ResUtil.string("m4399_ope_bind_id_empty"));
            return;
        }

        // In the response handler the progress dialog is dismissed first, on failure as well as on
        // success.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), ResUtil.string("m4399_ope_loading"));
        Map<String, String> form = new HashMap<>();
        form.put("device", AccountProvider.getInstance().getDevice());
        // The form reads the current user at submit time. The answer is written back into
        // whichever user is current when it arrives.
        form.put("state", AccountProvider.getInstance().currentUser().state);
        form.put("real_name", realName);
        form.put("id_card", idCard);
        HttpClient.create().url(BIND_URL).form(form).execute(IdCardState.class, new ResultCallback<IdCardState>() {
            @Override
            public void onResult(AlResult<IdCardState> result) {
                progress.dismiss();
                if (!result.success()) {
                    AppUtils.showToast(result.message());
                    return;
                }
                UserModel user = AccountProvider.getInstance().currentUser();
                // The states are set before saveUser, so the observers it notifies already see the
                // new values.
                user.idCardState = result.data().idCardState;
                user.validateState = result.data().validateState;
                AccountProvider.getInstance().saveUser(user);
                if (pendingCallback != null) {
                    // Cleared right after the call, so the callback hears OK at most once.
                    pendingCallback.onResult(AlResult.OK);
                    pendingCallback = null;
                }
                close();
            }
        });
    }

    /** The answer to the form: code 200 and the account's new states. */
    private static class IdCardState implements ResponseParser {
        int idCardState;
        int validateState;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // The body's own code field decides, and the HTTP code is used only when that field is
            // absent. A body of {"code":403} fails even on HTTP 200, while a body without code on
            // HTTP 200 succeeds.
            return body.optInt("code", code) == 200;
        }

        @Override
        public void parse(JSONObject json) {
            // optInt yields 0 for a missing key, so an answer lacking these fields stores 0 in
            // both states.
            idCardState = json.optInt("idcard_state");
            validateState = json.optInt("validate_state");
        }
    }
}
