/*
 * Handles pay-page URLs containing "ac=display" for a PayWebDialog by storing the URL and starting
 * an order inquiry on the dialog's pay handler.
 */
package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

class PayUrlInterceptor implements UrlInterceptor {
  final PayWebDialog dialog;

  PayUrlInterceptor(PayWebDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public boolean matches(String url) {
    return url.contains("ac=display");
  }

  @Override
  public boolean intercept(WebView view, String url) {
    // Must run before inquireOrder, which reads this URL back as the query address for
    // coupon-supported channels.
    dialog.pay.getStatusManager().setUrl(url);
    dialog.pay.inquireOrder(new InquiryCallback(this));
    return true;
  }
}
