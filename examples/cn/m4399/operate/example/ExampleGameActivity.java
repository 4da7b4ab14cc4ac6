/*
 * Builds an OperateConfig and registers it on OperateCenter before calling init, then exposes
 * login, logout and pay for a driver to call later. Every SDK callback shown here goes through
 * print. print writes the line to stdout and also hands it to ExampleMain.heard, so the driver can
 * count how many answers have come back. describe turns each User into text.
 */
package cn.m4399.operate.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The game's part: it builds its config, hands it to the SDK, starts the SDK and prints what the
 * SDK tells it.
 */
public class ExampleGameActivity extends Activity {
    static final String GAME_KEY = "example-game-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateConfig config = new OperateConfig()
                .setGameKey(GAME_KEY)
                .setDebugEnabled(true)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The config is set on the singleton before init is called, so the game key and debug flag
        // are already in place when init runs.
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(this, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                print("onInitFinished: isLogin=" + isLogin + ", user=" + describe(user));
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isLogin, User user) {
                print("onSwitchUserAccountFinished: isLogin=" + isLogin + ", user=" + describe(user));
            }

            @Override
            public void onUserAccountLogout(boolean serious) {
                print("onUserAccountLogout: serious=" + serious);
            }
        });
    }

    /** The game's login button: the SDK shows its login page and answers with the result. */
    void login() {
        AccountActions.requestAuth(this, AccountActions.TYPE_TEN, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // Prints the result code together with the user AccountActions holds after the
                // call, not the UserModel carried in the result.
                print("login: code=" + result.code() + ", current user=" + describe(AccountActions.getCurrentUser()));
            }
        });
    }

    /** The game's logout button: the listener hears onUserAccountLogout. */
    void logout() {
        AccountActions.setVerifyEnabled(true);
    }

    /** The game's shop: the player pays 6 yuan for a sword on the SDK's pay page. */
    void pay() {
        // Both listener methods below print, so one recharge can add more than one line to the
        // count that ExampleMain waits on.
        RechargeManager.getInstance().recharge(this, new Order(6, "example-order-1", "Sword", false),
                new RechargeManager.OrderListener() {
                    @Override
                    public void onOrderUpdated(PayChannel order) {
                        print("order updated: status=" + order.getStatus() + ", order=" + order.getSerial());
                    }

                    @Override
                    public void onRechargeFinished(int code, String message, PayChannel order) {
                        print("recharge finished: code=" + code + ", message=" + message);
                    }
                });
    }

    /**
     * A null user prints as the text null instead of throwing; otherwise the output looks like
     * {uid=1001, name=Alice}.
     */
    static String describe(User user) {
        return user == null ? "null" : "{uid=" + user.getUid() + ", name=" + user.getName() + "}";
    }

    /**
     * The [game] prefix goes only to stdout; the bare line is what gets recorded and counted.
     */
    static void print(String line) {
        System.out.println("[game] " + line);
        ExampleMain.heard(line);
    }
}
