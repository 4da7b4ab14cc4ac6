/*
 * Full-screen HTML page for reporting a violation, built on BaseHtmlCloseDialog without the close
 * icon and with a navigation bar offering back, customer service and return-to-game actions. The
 * page reaches this dialog through two JavaScript bridge names: arg supplies the request
 * parameters, and onCommitSuccess closes the dialog after a submission. initView also starts a
 * request for customer-service settings, whose answer decides whether the service icon appears and
 * where it leads.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.NavBarBuilder;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportViolationDialog extends BaseHtmlCloseDialog {
    private static final String CUSTOMER_URL = "https://api.vendor.example/openapiv2/conf.html";

    private final String gameTitle;

    private final Map<String, String> extras;
    private String enterUrl;
    /**
     * Filled from the customer-service response; both stay null until a successful response with a
     * customer object arrives.
     */
    private JSONObject customerConfig;

    public ReportViolationDialog(
            Activity activity, Map<String, String> extras, String title, String url) {
        super(activity, false, url, 0);
        this.extras = extras;
        this.gameTitle = title;
    }

    private void loadCustomerService() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("func", "customer");
        params.put("state", AccountProvider.getInstance().getUser().state);

        HttpClient.getInstance().url(CUSTOMER_URL).params(params).execute(
                ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        // The icon is shown only for a successful result with code 200 and a
                        // customer object; any other response leaves it hidden and enterUrl null.
                        if (result.success() && result.code() == 200) {
                            JSONObject json = result.data().getJson().optJSONObject("customer");

                            if (null != json) {
                                setViewVisible(ResUtil.id("m4399_ope_id_iv_service"), true);
                                enterUrl = json.optString("enter_url");
                                customerConfig = json.optJSONObject("config");
                            }
                        }
                    }
                });
    }

    @JavascriptInterface
    public String arg() {
        try {
            JSONStringer json = new JSONStringer().object();
            json.key("game_key").value(OperateCenter.getInstance().getConfig().getGameKey());
            json.key("state").value(AccountProvider.getInstance().getUser().state);
            if (extras != null) {
                for (String key : extras.keySet()) {
                    json.key(key).value(extras.get(key));
                }
            }
            json.endObject();
            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    protected void initView() {
        super.initView();
        webView.addJavascriptInterface(this, "reportViolationNatives");
        // The same object is exposed under both names, so either name gives the page both arg and
        // onCommitSuccess.
        webView.addJavascriptInterface(this, "CommitComplaintsSuccess");

        // 加载客服
        loadCustomerService();

        // 加载导航栏
        NavBarBuilder builder = new NavBarBuilder(findViewById(ResUtil.id("m4399_ope_id_ll_container")));

        builder.back(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }).title(gameTitle).actions(
                ResUtil.layout("m4399_ope_extension_nav_tools_iv_text"),
                new NavBarBuilder.NavAction(
                        ResUtil.id("m4399_ope_id_iv_service"),
                        new View.OnClickListener() {
                            // 客服
                            @Override
                            public void onClick(View v) {
                                // Opens the customer page only when the account config marks
                                // customer service as registered; otherwise the tap does nothing.
                                if (AccountProvider.getInstance().getConfig().customer.registered) {
                                    new HtmlFullScreenFragment54().open(getOwnerActivity(), enterUrl, customerConfig);
                                }
                            }
                        }
                ),
                new NavBarBuilder.NavAction(
                        ResUtil.id("m4399_ope_id_tv_to_game"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCloseClick();
                            }
                        }
                ));

        // The service icon starts hidden; the customer-service callback shows it only on a
        // successful response.
        setViewVisible(ResUtil.id("m4399_ope_id_iv_service"), false);
    }

    @JavascriptInterface
    public void onCommitSuccess() {
        onCloseClick();
    }
}
