package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.ResUtil;
import stubs.server.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the SDK as a game does: a game Activity, the platform server stand-in on a free loopback
 * port (the SDK reaches it through the "operate.server" setting) and a listener that records what
 * the SDK tells the game.
 */
public abstract class SdkTestSupport {
    protected PlatformServer server;
    protected Activity activity;
    /** What the game heard, one line per call: "init false uid", "switch true uid", "logout true". */
    protected final List<String> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = PlatformServer.start(0);
        System.setProperty("operate.server", server.origin());
        // Each test is a fresh start of the game's process for the session state machine.
        UserSession.state = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("operate.server");
    }

    protected void init(String gameKey) {
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey(gameKey));
        OperateCenter.getInstance().init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                heard.add("init " + isLogin + " " + user.getUid());
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isLogin, User user) {
                heard.add("switch " + isLogin + " " + user.getUid());
            }

            @Override
            public void onUserAccountLogout(boolean serious) {
                heard.add("logout " + serious);
            }
        });
    }

    /** Runs the main looper, while the server answers on its own thread, until the game heard count lines. */
    protected void waitHeard(int count) throws InterruptedException {
        for (int i = 0; i < 300 && heard.size() < count; i++) {
            idle();
        }
    }

    protected void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    protected void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            idle();
        }
    }

    /** The latest dialog, once it is showing. */
    protected Dialog shownDialog() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            idle();
        }
        return null;
    }

    protected static String text(Dialog dialog, String idName) {
        View view = dialog.findViewById(ResUtil.id(idName));
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
