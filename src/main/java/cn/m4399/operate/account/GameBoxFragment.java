/*
 * Viewless fragment that either relays an oauth request to the game box or, when the SDK is not
 * ready, reports a failed oauth result and closes. In onCreate, a non-null config and a ready SDK
 * state start the game box with the action taken from the arguments. Otherwise the app context is
 * rebuilt, a toast is shown and the login manager gets a failed result. Activity results go to the
 * same helper that started the relay, which is why the helper is a field kept for the fragment's
 * whole lifetime.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;

/**
 * Empty fragment that relays oauth to the game box.
 */
public class GameBoxFragment extends OperateFragment {
    /**
     * Holds the launcher whose request is matched again when the result comes back in
     * onActivityResult.
     */
    private final GameBoxLogin relayHelper = new GameBoxLogin();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        relayHelper.handleResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    protected int contentLayout() {
        // No layout here and a null view in onCreateView: the fragment exists only to start the
        // relay and receive the activity result.
        return 0;
    }

    @Override
    protected void initView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final OperateConfig config = OperateCenter.getInstance().getConfig();

        try {
            if (config != null && sdkState().isReady()) {
                final Bundle args = getArguments();
                if (args != null) {
                    // When the arguments lack the action key, the given default action string is
                    // used.
                    relayHelper.startGameBox(this,
                            args.getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH"));
                } else {
                    // Without arguments the relay is not started; only a warning is logged, and
                    // the fragment is neither closed nor reported.
                    Logger.warn("GameBoxFragment onCreate getArguments is null");
                }
            } else {
                // Broken-state path: a context is needed to rebuild the app context before the
                // toast and the failure report.
                if (getContext() != null) {
                    final AppContext.Builder builder = new AppContext.Builder(
                            getContext().getApplicationContext());
                    // A null config still yields a builder, with a null game key and notch
                    // compatibility turned off.
                    builder.gameKey(config == null ? null : config.getGameKey())
                            .sdkVersion(AccountProvider.SDK_VERSION)
                            .sdkName(ResUtil.getString(
                                    ResUtil.stringId("m4399_ope_init_prompt_sdk_name")))
                            .versionCode(AccountProvider.versionCode())
                            .buildType("release")
                            .product("operate")
                            .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .enterAnim(ResUtil.animId(
                                    "m4399_ope_support_slide_in_right"))

                            .exitAnim(ResUtil.animId(
                                    "m4399_ope_support_slide_out_left"))
                            .popEnterAnim(ResUtil.animId(
                                    "m4399_ope_support_slide_in_left"))
                            .popExitAnim(ResUtil.animId(
                                    "m4399_ope_support_slide_out_right"))
                            .animStyle(ResUtil.styleId("m4399.Anim.Slide"))
                            .compatNotch(config != null && config.compatNotch())
                            .enabled(true);
                    AppContext.init(builder);
                    // The failure carries code 5 and the broken-state string id, matching the
                    // toast; the fragment then closes itself.
                    AppUtils.showToast(ResUtil.stringId("m4399_error_broken_state"));
                    // Returns that SDK broken
                    LoginManager.getInstance().handleOauthResult(
                            new AlResult<>(
                                    5, false,
                                    ResUtil.stringId("m4399_error_broken_state")));
                    close();
                }else {
                    Logger.warn("GameBoxFragment onCreate getContext is null");
                }

            }
        } catch (Exception e) {
            // Exceptions thrown during setup are printed and not rethrown.
            e.printStackTrace();
        }
    }
}
