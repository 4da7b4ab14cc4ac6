package cn.m4399.operate;

import org.json.JSONObject;

/** The China Mobile SDK's answer to a pre-login or login: its request code and result. */
interface CmTokenListener {
    /**
     * CmPreLogin asks with request code 100.
     */
    void onTokenResult(int reqCode, JSONObject json);
}
