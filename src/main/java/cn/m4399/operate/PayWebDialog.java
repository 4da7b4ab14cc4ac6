/*
 * An HtmlDialog that keeps the YiKaTongPay handler and the result callback reachable by its URL
 * interceptors, each of which is built around this dialog.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class PayWebDialog extends HtmlDialog {
  final YiKaTongPay pay;
  final ResultCallback callback;

  PayWebDialog(YiKaTongPay pay, Activity activity, String url, int scheme,
      AbsDialog.Builder builder, ResultCallback callback) {
    super(activity, url, scheme, builder);
    this.pay = pay;
    this.callback = callback;
  }

  @Override
  protected UrlInterceptor[] interceptors() {
    // A new array of three interceptors is built on every call.
    return new UrlInterceptor[] {
        new PayPageInterceptor(this),
        new PayLinkInterceptor(this),
        new PayUrlInterceptor(this)
    };
  }

}
