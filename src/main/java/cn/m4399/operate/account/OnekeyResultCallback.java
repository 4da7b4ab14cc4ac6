/*
 * Handles the one-key result. On success it shows the one-key dialog with listeners for the
 * primary and secondary links; on failure it hands code 26 to handleOauthResult. The loading
 * dialog is dismissed in both cases.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.account.onekey.main.model.OnekeyResult;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class OnekeyResultCallback implements ResultCallback<OnekeyResult> {
    final OnekeyLoginCallback outer;

    OnekeyResultCallback(OnekeyLoginCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(AlResult<OnekeyResult> oneKey) {
        if (oneKey.success()) {
            OnekeyResult result = oneKey.data();
            outer.flow.showOnekeyDialog(outer.activity,
                    outer.createClickListener(result.primaryLinkUrl),
                    outer.createClickListener(result.secondaryLinkUrl));
        } else {
            // No oauth data is given, so handleOauthResult logs out and reports failure; code 26
            // is kept by notifyResult.
            outer.loginManager.handleOauthResult(
                    new AlResult<OauthModel>(26, false, oneKey.message()));
        }
        outer.loginManager.dismissDialog(outer.activity, outer.dialog);
    }
}
