/*
 * Continues one-key login after OnekeyLoginFlow has started. If the start succeeded it requests
 * the one-key result through OnekeyResultCallback, and otherwise it falls back to web oauth with
 * the stored model's URLs and the same loading dialog. It holds the manager, flow, activity,
 * dialog, model and client so that later callbacks and click listeners can reach them.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class OnekeyLoginCallback implements ResultCallback<Void> {
    final LoginManager loginManager;
    final OnekeyLoginFlow flow;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final OauthClient client;

    OnekeyLoginCallback(LoginManager loginManager, OnekeyLoginFlow flow,
                        Activity activity, Dialog dialog, OauthModel model,
                        OauthClient client) {
        this.loginManager = loginManager;
        this.flow = flow;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.client = client;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            flow.requestOnekeyLogin(new OnekeyResultCallback(this));
        } else {
            loginManager.loadWebOauth(activity, dialog, model.webMainUrl,
                    model.webBackupUrl, client);
        }
    }

    /**
     * Each listener shares this context and carries one link URL.
     */
    View.OnClickListener createClickListener(String url) {
        return new OnekeyClickListener(this, url);
    }
}
