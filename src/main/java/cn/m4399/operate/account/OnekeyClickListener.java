package cn.m4399.operate.account;

import android.view.View;

/**
 * A link of the one-key dialog: it closes the dialog and opens the web login at the link's
 * address, with the flow's backup address, dialog and client.
 */
class OnekeyClickListener implements View.OnClickListener {
    private final OnekeyLoginCallback outer;
    private final String url;

    OnekeyClickListener(OnekeyLoginCallback outer, String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        outer.flow.dismissOnekeyDialog();
        // The one-key dialog closes first. The web login then reuses the flow's loading dialog,
        // backup address and client.
        outer.loginManager.loadWebOauth(outer.activity, outer.dialog, url,
                outer.model.webBackupUrl, outer.client);
    }
}
