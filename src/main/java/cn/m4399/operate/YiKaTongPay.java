/*
 * Handles card payments. validateOrder checks the card serial and cipher lengths for known
 * channels, doPay opens the server page in a fully transparent PayWebDialog, and inquireOrder asks
 * the server for the order result. PayUrlInterceptor, attached to that dialog, stores the display
 * URL and calls inquireOrder. The reply is resolved by a channel-specific parser, the status is
 * updated and the result is passed on. onResume only logs, so resuming the activity starts no
 * inquiry.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import cn.m4399.operate.recharge.inquire.InquiryResolver;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpClient;

import java.util.Locale;

import org.json.JSONObject;

class YiKaTongPay extends PayHandler {
  /**
   * Each row holds a channel id, the required serial length and the required cipher length.
   */
  private static final int[][] CARD_RULES = new int[][] {
      {160, 16, 16},
      {161, 17, 18},
      {162, 15, 19},
      {163, 19, 18},
      {222, 16, 16}
  };

  @Override
  public AlResult<Void> validateOrder(PayChannel channel) {
    String serial = channel.extra.get("kastr");
    String cipher = channel.extra.get("kapwd");
    // If either value is missing, the order fails with code 3 before any length check.
    if (serial == null || cipher == null) {
      return new AlResult<>(3, false, ResUtil.stringId("m4399_pay_impl_card_empty_input"));
    }

    // Channels absent from the table pass without a length check. The serial is checked before the
    // cipher, and both messages receive the order name and both required lengths. Example: channel
    // 161 with a 17-character serial and a 16-character cipher fails on the cipher. The channel id
    // is parsed as an int for each row, so a non-numeric id throws NumberFormatException.
    for (int[] rule : CARD_RULES) {
      if (rule[0] == Integer.parseInt(channel.getChannelId())) {
        int serialLen = rule[1];
        int cipherLen = rule[2];
        PayOrder order = channel.getPayOrder();
        if (serialLen != serial.length()) {
          String msg = ResUtil.format(ResUtil.stringId("m4399_pay_impl_card_error_serial"),
              order.name, serialLen, cipherLen);
          return new AlResult<>(3, false, msg);
        }
        if (cipherLen != cipher.length()) {
          String msg = ResUtil.format(ResUtil.stringId("m4399_pay_impl_card_error_cipher"),
              order.name, serialLen, cipherLen);
          return new AlResult<>(3, false, msg);
        }
      }
    }
    return AlResult.OK;
  }

  @Override
  protected void doPay(FragmentActivity activity, JSONObject params,
                       ResultCallback<PayStatusStore> callback) {
    PayWebDialog chargeDialog = new PayWebDialog(this,
        activity,
        params.optString("url"),
        2,
        new AbsDialog.Builder()
            .theme(ResUtil.styleId("m4399.Operate.Theme.Dialog.Fullscreen"))
            .layout(ResUtil.layoutId("m4399_ope_support_fragment_html")),
        callback);
    WindowManager.LayoutParams attr = chargeDialog.getWindow().getAttributes();
    // Alpha 0 makes the dialog window fully transparent; it is applied before show.
    attr.alpha = 0f;
    chargeDialog.getWindow().setAttributes(attr);
    chargeDialog.show();
  }

  @Override
  public void onResume(final Activity activity, ResultCallback<PayStatusStore> callback) {
    Logger.debug("YiKaTong already inquiry order...");
  }

  void inquireOrder(final ResultCallback<Void> callback) {
    // Coupon-supported channels query the URL that PayUrlInterceptor stored. Other channels build
    // the notify address with ac=display and porder set to the order serial, so serial 123 gives a
    // query ending in ?ac=display&porder=123.
    String url = CouponUtils.isSupported(getOrder().getChannelId()) ? getStatusManager().getUrl()
        : String.format(Locale.US, "%s?ac=display&porder=%s", "https://pay.example/sdk_pay_notify.php",
        getOrder().getSerial());
    HttpClient.getInstance().url(url).execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
      @Override
      public void onResult(AlResult<ActivatedResult> result) {
        // On success, the JSON is parsed by the resolver for this channel, the status is updated
        // with the parsed code and the parsed result goes to the callback. A failed request is
        // wrapped for the callback and leaves the status unchanged.
        if (result.success()) {
          JSONObject rspData = result.data().getJson();
          AlResult<Void> inquiry = InquiryResolver.parserFor(getOrder().getChannelId())
              .parse(rspData);
          updateStatus(inquiry.code());
          callback.onResult(inquiry);
        } else {
          callback.onResult(new AlResult<Void>(result));
        }
      }
    });
  }
}
