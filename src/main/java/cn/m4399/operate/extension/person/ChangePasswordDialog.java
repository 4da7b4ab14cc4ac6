package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The user center's change-password page, over the whole screen under its title. A page that is
 * not cancelable cannot be left with the back key.
 */
public class ChangePasswordDialog extends HtmlFullScreenDialog {

    public ChangePasswordDialog(Activity activity, String url, String title, boolean cancelable) {
        // url comes before title here, in the reverse order of the other page dialogs'
        // constructors.
        super(activity, url, new AbsDialog.Builder().title(title).cancelable(cancelable));
    }
}
