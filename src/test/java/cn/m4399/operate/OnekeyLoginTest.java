package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-key login with the carrier of the SIM: from AccountActions.requestAuth through the one-key
 * dialog and the carrier's auth page (the carrier stand-ins) to the platform's verification.
 */
@RunWith(RobolectricTestRunner.class)
public class OnekeyLoginTest extends SdkTestSupport {
    private static final String ONE_TAP = "一键登录";
    private final List<String> results = new ArrayList<>();

    private final ResultCallback<UserModel> recorder = new ResultCallback<UserModel>() {
        @Override
        public void onResult(AlResult<UserModel> result) {
            UserModel user = result.data();
            results.add(result.code() + " " + (user == null || user.uid == null ? "" : user.uid));
        }
    };

    /** The device has a SIM of this operator with this number. */
    private void simAndOnekey(String operator, String number) {
        TelephonyManager manager = (TelephonyManager) sdkApp().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(manager).setSimOperator(operator);
        shadowOf(manager).setLine1Number(number);
        shadowOf(sdkApp()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.READ_SMS");
    }

    /** The application the SDK (and the carrier SDKs) were first given. */
    private static Application sdkApp() {
        return (Application) AppContext.getContext();
    }

    /** Where the SDK's application (of the first test in this process) starts activities. */
    private static Object sdkInstrumentation() {
        ActivityThread thread = ReflectionHelpers.getField(sdkApp().getBaseContext(), "mMainThread");
        return Shadow.extract(thread.getInstrumentation());
    }

    /** The carrier's auth page the SDK opened, created and shown. */
    private <T extends Activity> T carrierPage(Class<T> type) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            intent = ReflectionHelpers.callInstanceMethod(sdkInstrumentation(), "getNextStartedActivity");
            idle();
        }
        assertNotNull("no carrier page was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The game starts on a device with that SIM, the platform offering one-key login, and the player asks to log in. */
    private void requestAuth(String operator, String number) throws Exception {
        server.setSwitch("onekey.enabled", true);
        init("game-onekey");
        waitHeard(1);
        simAndOnekey(operator, number);
        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
    }

    @Test
    public void chinaMobilePlayerLogsInWithOneTap() throws Exception {
        server.addAccount("1001", "Alice");
        server.account.bindPhone("1001", "13800138000");
        requestAuth("46000", "13800138000");

        Dialog onekey = tap(ONE_TAP);
        assertEquals("138****8000", text(onekey, "m4399_id_tv_message"));
        GenLoginAuthActivity page = carrierPage(GenLoginAuthActivity.class);
        assertEquals("138****8000", page.numberView.getText().toString());
        assertEquals("登录即同意《中国移动认证服务条款》和《用户协议》", page.privacyView.getText().toString());
        page.loginButton.performClick();            // the privacy box is not checked yet
        assertTrue(results.isEmpty());
        page.privacyBox.setChecked(true);
        page.loginButton.performClick();
        idleUntil(() -> !results.isEmpty());

        assertEquals("[16 1001]", results.toString());
        assertEquals("1001", AccountActions.getCurrentUser().getUid());
        assertTrue(page.isFinishing());
    }
}
