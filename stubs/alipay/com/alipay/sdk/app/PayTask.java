/*
 * Stand-in for the Alipay client SDK's PayTask (a billing service that can't be had here). pay()
 * answers as the old string API does; by default the player cancels (resultStatus 6001, unpaid).
 * Only a test's own call to answerNext sets the next payment paid (9000), pending (8000) or
 * another status; a paid one tells the platform, as Alipay's server does, at the order string's
 * notify_url with its out_trade_no.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
    private static volatile String nextStatus;

    public PayTask(Activity activity) {
    }

    /** The next pay() answers this resultStatus ("9000" paid, "8000" pending); later ones are unpaid again. */
    public static void answerNext(String resultStatus) {
        nextStatus = resultStatus;
    }

    public String getVersion() {
        return "stand-in-15.8";
    }

    /**
     * Returns at once with no cashier shown and ignores showLoading, unlike the SDK's pay(), which
     * blocks until the player finishes.
     */
    public String pay(String orderInfo, boolean showLoading) {
        String status = nextStatus == null ? "6001" : nextStatus;
        nextStatus = null;
        if ("9000".equals(status)) {
            notifyPaid(orderInfo);
        }
        return "resultStatus={" + status + "};memo={" + ("6001".equals(status) ? "user cancelled" : "")
                + "};result={" + orderInfo + "}";
    }

    private static void notifyPaid(String orderInfo) {
        String notifyUrl = field(orderInfo, "notify_url");
        if (notifyUrl == null) {
            return;
        }
        try {
            URL url = new URL(notifyUrl + (notifyUrl.contains("?") ? "&" : "?") + "trade_status=TRADE_SUCCESS&out_trade_no="
                    + URLEncoder.encode(String.valueOf(field(orderInfo, "out_trade_no")), "UTF-8"));
            InputStream in = url.openStream();
            in.close();
        } catch (Exception e) {
            System.out.println("[alipay stand-in] notify failed: " + e);
        }
    }

    private static String field(String orderInfo, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(orderInfo);
        return m.find() ? m.group(1) : null;
    }
}
