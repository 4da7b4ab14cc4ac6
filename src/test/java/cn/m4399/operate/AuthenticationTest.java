package cn.m4399.operate;

import android.app.Dialog;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.component.webview.AlWebView;
import stubs.server.AntiEndpoints.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Real-name (and phone) authentication, as the user center's page asks for it with its JS call
 * "authenticate": the dialog the platform names, its steps, and the code the page hears back.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest extends SdkTestSupport {
    private static final String UID = "1001";
    private static final String ID_CARD = "110101199003077777";
    /** The user center page: the JS call comes from it, and the result goes back to it. */
    private AlWebView userCenter;

    @Test
    public void idCardThenPhoneStepsPassTheAuthentication() throws Exception {
        Player player = loggedIn();
        player.phoneRequired = true;
        authenticate();
        click(authDialog(), "m4399_ope_auth_logic_main_btn");

        OperateActivity idCardPage = startedPage();
        // The page's answer is passed to the SDK through the bridge as the page would pass it, so
        // the id-card step goes on to the phone step.
        JSONObject checked = page(shadowOf(webView(idCardPage)).getLastLoadedUrl(), "&real_name=Alice&id_card=" + ID_CARD);
        callJs(webView(idCardPage), "bindIdCardCallback", checked.getInt("validate_state"));
        closed(idCardPage);

        Dialog phonePage = shownDialog();
        WebView phoneView = (WebView) phonePage.findViewById(ResUtil.id("m4399_native_webview"));
        JSONObject bound = page(shadowOf(phoneView).getLastLoadedUrl(), "&phone=13800000000");
        callJs(phoneView, "bindPhoneCallback", bound.getInt("code"), bound.getString("message"));
        // The code and message the phone page's server gave reach the user center's callback
        // unchanged.
        assertEquals("javascript:cb(50,\"bound\")", heardBack());
        // Both steps leave their results in the auth info the provider keeps.
        assertEquals(1, AccountProvider.getInstance().getAuthInfo().validateState);
        assertEquals(2, AccountProvider.getInstance().getAuthInfo().phoneBound);
    }

    @Test
    public void skippedAuthenticationIsNotAskedAgain() throws Exception {
        loggedIn().skippable = true;
        authenticate();
        click(authDialog(), "m4399_ope_auth_logic_skip_btn");
        assertEquals("javascript:cb(53,\"" + ResUtil.getString("m4399_ope_auth_logic_skip") + "\")", heardBack());

        // Counted after the skip: asking again must answer from the remembered skip without a new
        // request.
        int requests = server.received().size();
        authenticate();
        assertEquals("javascript:cb(53,\"" + ResUtil.getString("m4399_ope_auth_logic_skip") + "\")", heardBack());
        assertEquals(requests, server.received().size());
    }

    @Test
    public void closedDialogDeniesTheAuthentication() throws Exception {
        loggedIn();
        authenticate();
        click(authDialog(), "m4399_ope_auth_logic_close_btn");
        assertEquals("javascript:cb(52,\"" + ResUtil.getString("m4399_ope_auth_logic_deny") + "\")", heardBack());
    }

    @Test
    public void idCardInForAuditingEndsInTheAuditingDialog() throws Exception {
        loggedIn().auditIdCards = true;
        authenticate();
        Dialog asked = authDialog();
        click(asked, "m4399_ope_auth_logic_main_btn");
        OperateActivity idCardPage = startedPage();
        JSONObject checked = page(shadowOf(webView(idCardPage)).getLastLoadedUrl(), "&real_name=Alice&id_card=" + ID_CARD);
        callJs(webView(idCardPage), "bindIdCardCallback", checked.getInt("validate_state"));
        closed(idCardPage);

        // authDialog takes the latest showing dialog with a main button, and the first dialog
        // would still match until it closes.
        idleUntil(() -> !asked.isShowing());
        Dialog auditing = authDialog();
        assertEquals("Your id card is being checked.", text(auditing, "m4399_ope_auth_logic_msg_tv"));
        click(auditing, "m4399_ope_auth_logic_main_btn");
        assertEquals("javascript:cb(54,\"" + ResUtil.getString("m4399_ope_auth_logic_auditing") + "\")", heardBack());
        assertFalse(auditing.isShowing());
    }

    // ---- helpers ----

    /** Player 1001 is logged in; returns what the platform knows of it. */
    private Player loggedIn() throws Exception {
        server.addAccount(UID, "Alice");
        init("game-auth");
        waitHeard(1);
        closed(logInFromIntercept(UID));
        return server.anti.player(UID);
    }

    /** The user center's page calls "authenticate" with its callback "cb". */
    private void authenticate() throws Exception {
        // A fresh page per call, so heardBack cannot return a script left over from an earlier
        // call.
        userCenter = new AlWebView(activity, null);
        new UserCenterJsInterface(activity, userCenter, null, "cid", null).authenticate("cb");
        idle();
    }

    /** The script the user center's page was called back with, once there is one. */
    private String heardBack() throws Exception {
        // String.valueOf turns a null URL, before anything loaded, into "null", which keeps the
        // wait going instead of throwing.
        idleUntil(() -> String.valueOf(shadowOf(userCenter).getLastLoadedUrl()).startsWith("javascript:"));
        return shadowOf(userCenter).getLastLoadedUrl();
    }

    /** The authentication dialog, once it shows. */
    private Dialog authDialog() throws Exception {
        // The main button picks out the authentication dialog from any other dialog that may be
        // latest.
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(ResUtil.id("m4399_ope_auth_logic_main_btn")) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog dialog, String id) {
        dialog.findViewById(ResUtil.id(id)).performClick();
    }

    /** The player fills in the page at this address: the page's server answers what it makes of it. */
    private JSONObject page(String url, String form) throws Exception {
        String state = AccountProvider.getInstance().currentUser().state;
        // The form must start with "&", as it follows the state parameter; the page's answer sits
        // under "result".
        return new JSONObject(get(url + "?state=" + state + form)).getJSONObject("result");
    }

    /** The page calls the SDK's JavaScript interface with this name. */
    private void callJs(WebView webView, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        for (Method method : bridge.getClass().getMethods()) {
            // Overloads are told apart by argument count only; every onResult with that count is
            // invoked.
            if (method.getName().equals("onResult") && method.getParameterCount() == args.length) {
                // Reflection on the bridge's own class needs access even to public methods when
                // that class is not public.
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        // Lets the work the bridge posted to the main thread run before the test looks at the
        // result.
        idle();
    }
}
