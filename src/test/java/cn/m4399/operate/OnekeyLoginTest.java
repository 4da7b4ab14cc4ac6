package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import com.cmic.gen.sdk.auth.GenAuthnHelper;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import stubs.server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-key login with the carrier of the SIM: from AccountActions.requestAuth through the one-key
 * dialog and the carrier's auth page (the carrier stand-ins) to the platform's verification.
 */
@RunWith(RobolectricTestRunner.class)
public class OnekeyLoginTest extends SdkTestSupport {
    /**
     * Matched against the label shown in the SDK's one-key dialog, so it must change together with
     * that text.
     */
    private static final String ONE_TAP = "一键登录";
    /**
     * Request paths are compared exactly in lastRequest, so these must equal the recorded paths,
     * query excluded.
     */
    private static final String CM_VERIFY = "/openapiv2/oauth-onekey-cm.html";
    private static final String CT_VERIFY = "/openapiv2/oauth-onekey-ct.html";
    private static final String ERROR_REPORT = "/openapiv2/error-report.html";
    /** The device has a SIM of this operator with this number. */
    private void sim(String operator, String number) {
        // The shadow of the SDK's own application is set, not Robolectric's current application,
        // because the SDK reads the SIM through the context it was first given.
        TelephonyManager manager = (TelephonyManager) sdkApp().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(manager).setSimOperator(operator);
        shadowOf(manager).setLine1Number(number);
        // Permissions are granted on that same application, since shadow grants apply per
        // application.
        shadowOf(sdkApp()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.READ_SMS");
    }

    /** The application the SDK (and the carrier SDKs) were first given. */
    private static Application sdkApp() {
        // Assumes the stored context is an Application; the cast fails otherwise.
        return (Application) AppContext.getContext();
    }

    /** Where the SDK's application (of the first test in this process) starts activities. */
    private static Object sdkInstrumentation() {
        // Reads ContextImpl's private mMainThread to reach the instrumentation that records
        // activities started from the application context, which the game activity's shadow does
        // not see.
        ActivityThread thread = ReflectionHelpers.getField(sdkApp().getBaseContext(), "mMainThread");
        return Shadow.extract(thread.getInstrumentation());
    }

    /** The carrier's auth page the SDK opened (from its application or the game's activity), created and shown. */
    private <T extends Activity> T carrierPage(Class<T> type) throws InterruptedException {
        // Up to 300 rounds with idling in between, because the SDK may start the page only after
        // background work.
        for (int i = 0; i < 300; i++) {
            Intent intent = ReflectionHelpers.callInstanceMethod(sdkInstrumentation(), "getNextStartedActivity");
            // Each getNextStartedActivity call removes one intent, so a non-matching intent from
            // either source is dropped, not retried.
            intent = intent != null ? intent : shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && type.getName().equals(intent.getComponent().getClassName())) {
                // setup() runs create, start and resume, so the page's views exist when it is
                // returned.
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            idle();
        }
        throw new AssertionError("no carrier page was started");
    }

    /** The game starts on a device with that SIM, the platform offering one-key login or not, and the player asks to log in. */
    private void requestAuth(boolean offered, String operator, String number) throws Exception {
        // Set before init so that the configuration fetched at init carries the switch.
        server.setSwitch("onekey.enabled", offered);
        init("game-onekey");
        // Waits for the init callback before the SIM is set and login is requested.
        waitHeard(1);
        sim(operator, number);
        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
    }

    /**
     * Returns the params of the last request on that path; a later request overwrites an earlier
     * one, and null means none arrived.
     */
    private Map<String, String> lastRequest(String path) {
        Map<String, String> params = null;
        for (PlatformServer.Request request : server.received()) {
            params = request.path.equals(path) ? request.params : params;
        }
        return params;
    }

    @Test
    public void chinaMobilePlayerLogsInWithOneTap() throws Exception {
        server.addAccount("1001", "Alice");
        server.account.bindPhone("1001", "13800138000");
        requestAuth(true, "46000", "13800138000");

        Dialog onekey = tap(ONE_TAP);
        // The masked number keeps the first 3 and last 4 digits, for example 13800138000 shows as
        // 138****8000.
        assertEquals("138****8000", text(onekey, "m4399_id_tv_message"));
        GenLoginAuthActivity page = carrierPage(GenLoginAuthActivity.class);
        assertEquals("138****8000", page.numberView.getText().toString());
        assertEquals(ResUtil.getString("ct_account_label_login_one_tap"), page.loginButton.getText().toString());
        assertEquals("登录即同意《中国移动认证服务条款》和《用户协议》", page.privacyView.getText().toString());
        // This click must be ignored; the assertion below proves no callback was heard.
        page.loginButton.performClick();            // the privacy box is not checked yet
        assertTrue(results.isEmpty());
        page.privacyBox.setChecked(true);
        page.loginButton.performClick();
        // Verification runs against the server off the main thread, so the test idles until the
        // callback arrives.
        idleUntil(() -> !results.isEmpty());

        // One callback, code 16 with the bound uid 1001.
        assertEquals("[16 1001]", results.toString());
        assertEquals("1001", AccountActions.getCurrentUser().getUid());
        assertTrue(page.isFinishing());
        // China Mobile tokens go to the CM endpoint with service "CM"; China Telecom uses the CT
        // endpoint with service "CT".
        assertEquals("CM", lastRequest(CM_VERIFY).get("service"));
    }

    @Test
    public void chinaTelecomPlayerLogsInWithOneTap() throws Exception {
        server.addAccount("1002", "Bob");
        server.account.bindPhone("1002", "18900189000");
        requestAuth(true, "46011", "18900189000");

        assertEquals("189****9000", text(tap(ONE_TAP), "m4399_id_tv_message"));
        AuthActivity page = carrierPage(AuthActivity.class);
        TextView number = page.findViewById(ResUtil.id("ct_account_insensitive_phone"));
        TextView privacy = page.findViewById(ResUtil.id("ct_auth_privacy_text"));
        assertEquals("189****9000", number.getText().toString());
        assertEquals("登录即同意《中国电信认证服务条款》和《用户协议》", privacy.getText().toString());
        ((CheckBox) page.findViewById(ResUtil.id("ct_auth_privacy_checkbox"))).setChecked(true);
        page.findViewById(ResUtil.id("ct_account_login_btn")).performClick();
        idleUntil(() -> !results.isEmpty());

        assertEquals("[16 1002]", results.toString());
        assertEquals("CT", lastRequest(CT_VERIFY).get("service"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void closingTheCarrierPageCancelsUnreportedAndARefusedTokenIsReported() throws Exception {
        server.addAccount("1001", "Alice");
        server.account.bindPhone("1001", "13800138000");
        requestAuth(true, "46000", "13800138000");

        tap(ONE_TAP);
        // Leaving the carrier page with back ends with code 18 and an empty message, and nothing
        // goes to the error report.
        carrierPage(GenLoginAuthActivity.class).onBackPressed();
        idleUntil(() -> results.size() == 1);
        assertEquals("18 ", results.get(0));
        assertNull(lastRequest(ERROR_REPORT));

        AccountActions.requestAuth(activity, 10, recorder);
        tap(ONE_TAP);
        GenLoginAuthActivity page = carrierPage(GenLoginAuthActivity.class);
        // Arranged after the page opens and before the click, so only the token requested by this
        // click is refused.
        GenAuthnHelper.refuseNextToken("103111");
        page.privacyBox.setChecked(true);
        page.loginButton.performClick();
        idleUntil(() -> results.size() == 2);
        // A refused token ends with code 26 and an empty message, and the page closes.
        assertEquals("26 ", results.get(1));
        assertTrue(page.isFinishing());
        // The report is sent after the callback, so it needs its own wait.
        idleUntil(() -> lastRequest(ERROR_REPORT) != null);
        assertEquals("103111", lastRequest(ERROR_REPORT).get("code"));
        // A refused token never reaches platform verification.
        assertNull(lastRequest(CM_VERIFY));
    }

    @Test
    public void withoutTheConfigOrACarrierNumberTheWebPageOpens() throws Exception {
        requestAuth(false, "46000", "13800138000");
        assertEquals("LoginWebFragment", fragmentOf(startedPage()).getClass().getSimpleName());
        // The web page is closed before the second request, so the next startedPage is the new
        // one.
        closed(pageController.get());

        server.setSwitch("onekey.enabled", true);
        // The switch is on and the number is known, yet operator 46001 still gets the web page.
        sim("46001", "13100131000");              // a carrier without one-key login
        AccountActions.requestAuth(activity, 10, recorder);
        assertEquals("LoginWebFragment", fragmentOf(startedPage()).getClass().getSimpleName());
    }
}
