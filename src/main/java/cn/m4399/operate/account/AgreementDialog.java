/*
 * Dialog that shows agreement text from a LoginWindowInfo and maps its two buttons to action
 * strings carried in that data. Building it marks consent as needed in Prefs. The "ok" action
 * clears that flag, stores the protocol version and submits it through AgreementProtocol. "cancel"
 * stores the version but leaves the flag set, and "kill_process" writes nothing. Links tapped
 * inside the three text views arrive in onResult and are opened with LinkHandler.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkHandler;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.component.MaxHeightScrollView;

/**
 * ResultCallback<String> here carries a tapped link from the text views, not a dialog outcome.
 */
class AgreementDialog extends ActionDialog implements ResultCallback<String> {
    private final LoginWindowInfo info;

    AgreementDialog(final Activity activity, final LoginWindowInfo loginInfo,
                    final ResultCallback<Void> callback) {
        // An empty button text becomes a null label instead of being parsed as HTML.
        super(activity, new AbsDialog.Builder().layout(ResUtil.layout("m4399_ope_account_agreement_dialog"))
                .width(ResUtil.getDimen("m4399_dialog_width_medium"))
                .leftButton(TextUtils.isEmpty(loginInfo.leftText) ? null : Html.fromHtml(loginInfo.leftText),
                        new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchAction(dialog, loginInfo.leftAction, callback);
                    }
                }).rightButton(TextUtils.isEmpty(loginInfo.rightText) ? null : Html.fromHtml(loginInfo.rightText),
                        new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchAction(dialog, loginInfo.rightAction, callback);
                    }
                }));
        // onResult later needs the owner activity to open links.
        setOwnerActivity(activity);
        info = loginInfo;
        // Set on every construction, before the user answers, so closing the dialog without a
        // button leaves consent marked as needed.
        Prefs.putBoolean(AgreementProtocol.keyNeedAgree, true);
    }

    private static void dispatchAction(DialogInterface dialog, String action,
                                       ResultCallback<Void> callback) {
        // Config is read at click time and checked for null; the version is saved and submitted
        // only when both config and its protocol are present.
        final SdkConfig config = AccountProvider.getInstance().getConfig();

        switch (action) {
            case "ok":
                // When canProceed fails, only a toast is shown and the dialog stays open, so the
                // user can tap again.
                if (!ActivityChecker.canProceed()) {
                    AppUtils.showToast(ResUtil.getString("m4399_ope_share_pic_down_error"));
                    return;
                }
                dialog.dismiss();
                // The callback gets OK before the version is saved and submitted, so the caller
                // does not wait on the network submit.
                callback.onResult(AlResult.OK);
                if (null != config && null != config.protocol) {
                    Prefs.putString(AgreementProtocol.keyAuthAgreement, config.protocol.version);
                    Prefs.putBoolean(AgreementProtocol.keyNeedAgree, false);

                    AgreementProtocol.submitAgreement(config.protocol.version);
                }
                break;
            case "cancel":
                // Do not check the agreement
                dialog.dismiss();
                // Code 1 with success false reports a declined agreement. Storing the version
                // makes AgreementProtocol.checkAgreement return OK for this version next time,
                // while keyNeedAgree stays true.
                callback.onResult(new AlResult<Void>(1,
                        false, ResUtil.getString("m4399_ope_account_login_disagreement")));
                if (null != config && null != config.protocol) {
                    Prefs.putString(AgreementProtocol.keyAuthAgreement, config.protocol.version);
                }
                break;
            case "kill_process":
                // Exit now
                dialog.dismiss();
                // Code 5 tells the caller to quit; nothing is written to Prefs for this action.
                callback.onResult(new AlResult<Void>(5, false,
                        ResUtil.getString("m4399_ope_quit_game")));
                break;
            // Unknown action strings do nothing and leave the dialog open.
            default:
                break;
        }
    }

    @Override
    protected void initView() {
        final MaxHeightScrollView msv = (MaxHeightScrollView) findViewById(
                ResUtil.getId("m4399_ope_id_msv_read"));
        // Caps the read section at 70dp converted to pixels with the display density; at density 3
        // the limit is 210 px.
        msv.setMaxHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 70, ResUtil.getResources().getDisplayMetrics()));

        final AlignTextView tvTitle = (AlignTextView) findViewById(
                ResUtil.getId("m4399_ope_id_atv_title"));
        final AlignTextView tvContent = (AlignTextView) findViewById(
                ResUtil.getId("m4399_ope_id_atv_content"));
        final AlignTextView tvRead = (AlignTextView) findViewById(
                ResUtil.getId("m4399_ope_id_atv_read"));
        tvTitle.setContent(info.title, ResUtil.getColor("m4399_ope_color_333333"), 4.5f, 16);
        tvContent.setContent(info.content, ResUtil.getColor("m4399_ope_color_333333"), 4, 14);
        tvRead.setContent(info.read, ResUtil.getColor("m4399_ope_color_666666"), 4, 10);
        // Each text view reports tapped link labels back to this dialog's onResult.
        tvTitle.setOnALabelClick(this);
        tvContent.setOnALabelClick(this);
        tvRead.setOnALabelClick(this);
    }

    @Override
    public void onResult(final AlResult<String> result) {
        // result.data() is the tapped link; LinkHandler gets both the owner activity and this
        // dialog.
        LinkHandler.open(getOwnerActivity(), this, result.data());
    }
}
