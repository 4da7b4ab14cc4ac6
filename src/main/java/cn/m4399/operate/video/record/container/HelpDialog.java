/*
 * Recording guide dialog backed by a per-user first-entry flag in Prefs. Closing it with the
 * button or the close icon consumes the flag, and only that first close opens the recording menu;
 * later closes just dismiss it.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * 录制指引 Dialog
 */
class HelpDialog extends ActionDialog {

    public HelpDialog(Activity forActivity, AbsDialog.Builder builder) {
        super(forActivity, builder.layout(ResUtil
                .layoutId("m4399_record_help_dialog")));
        // The owner activity is kept so the close-icon handler in initView can open the menu on
        // it.
        setOwnerActivity(forActivity);
    }

    static void showDialog(final Activity activity) {
        new HelpDialog(activity, new AbsDialog.Builder()
                .title(ResUtil.stringId("m4399_record_menu_introduce_title"))
                .width(ResUtil.dimen("m4399_ope_dialog_width_304"))
                .positiveButton(ResUtil.stringId("m4399_record_menu_introduce_btn"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (consumeFirstEnter(true)) {
                            RecordHelper.MenuDialog.showDialog(activity);
                        }
                    }
                })).show();
    }

    /**
     * Returns true while the current uid has not yet passed the guide, which is the default when
     * the key is unset. With consume true it also stores false, so only the first consuming call
     * returns true. With consume false it only reads the flag, as showMenu and isFirstEnter do.
     */
    static boolean consumeFirstEnter(boolean consume) {
        String key = "key_first_enter_" + AccountProvider.getInstance().getUser().uid;
        boolean enter = Prefs.getBoolean(key, true);
        if (enter && consume) {
            Prefs.putBoolean(key, false);
        }
        return enter;
    }

    @Override
    protected void initView() {
        super.initView();
        bindClick(ResUtil.viewId("m4399_ope_id_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (consumeFirstEnter(true)) {
                            RecordHelper.MenuDialog.showDialog(getOwnerActivity());
                        }
                    }
                });
    }

    @Override
    protected void initComponents() {
    }
}
