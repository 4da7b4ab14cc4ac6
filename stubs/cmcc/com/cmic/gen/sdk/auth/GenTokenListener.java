/*
 * Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk, quick_login_android 5.9.3),
 * a sign-in service no registry serves: its token listener.
 */
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int requestCode, JSONObject result);
}
