package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Account sync (oauth codes 102 and 10219): the server has linked the account of a web or game
 * box login to this game. The player is shown the synced account and nickname and confirms; the
 * login then goes on with the synced user.
 */
class UserSyncer {

    /**
     * The dialog cannot be cancelled, so confirm is the only way on. The callback then fires once,
     * with OK and the synced user.
     */
    void sync(Activity activity, final OauthModel oauth, final ResultCallback<UserModel> callback) {
        OauthModel.SyncUiModel ui = oauth.syncUiModel;
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_ope_account_sync_dialog"))
                .width(ResUtil.getDimen("m4399_dialog_width_medium"))
                .cancelable(false)
                .title(ui.title)
                .message(ui.content)
                .positive(ui.confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onResult(new AlResult<UserModel>(AlResult.OK, oauth.userModel));
                    }
                }));
        // The account and nickname are set after show(): the views of the dialog's layout are
        // created when it is first shown.
        dialog.show();
        dialog.setViewText(ResUtil.id("m4399_ope_id_tv_sync_account"), ui.account);
        dialog.setViewText(ResUtil.id("m4399_ope_id_tv_sync_nickname"), ui.nickname);
    }
}
