/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.sdk, 3.8.12), a sign-in
 * service no registry serves: the listener of its answers, JSON text.
 */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String json);
}
