/*
 * Guides the user through three checks in order: a network connection, an installed game box of at
 * least MIN_GAME_BOX_VERSION, and a paid check that the game box answers through
 * startActivityForResult. Progress lives in the static steps table, one row per step: {step
 * number, title string id, action string id or 0, state}. refreshStatus fills the table on each
 * resume. renderStep draws a row and, in the waiting state, sends
 * PaidCheckHelper.requestPaidCheck. onActivityResult turns the game box's answer into either a
 * failed row or, on purchase, a report, a shrink animation and an OK to PaidCheckHelper.callback.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.GameBoxManager;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {
    /**
     * Last "result" extra from the paid check; -1 equals CODE_NONE. Android delivers
     * onActivityResult before onResume, so a code set there stops refreshStatus from asking again
     * straight away. The reset in onPause makes the next return, for example from the login or
     * purchase page, run a fresh check.
     */
    private int resultCode = -1;
    /**
     * True while a paid check request is out. It is set by renderStep and cleared in
     * onActivityResult, so repeated renders of the waiting state do not send a second request.
     */
    private boolean waiting;
    /**
     * Static, so it is shared by all instances and rebuilt by initSteps. State column: -1
     * inactive, 0 passed, 3 failed, and any other value (2 is used) waiting.
     */
    private static int[][] steps;
    /**
     * Registered in initView and unregistered in onDestroy, both only while the activity is alive.
     */
    private NetworkCheck networkReceiver;

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_pad_flow_fragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A game box below ORIENTATION_MIN_VERSION forces a portrait screen here; an empty version
        // string skips the comparison.
        if (!TextUtils.isEmpty(IdentityVerifier.gameBoxVersion())) {
            // < v6.3.0.37
            if (IdentityVerifier.gameBoxVersion().compareTo(PaidCheckHelper.ORIENTATION_MIN_VERSION) < 0) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                DeviceUtil.adaptScreen(getActivity());
            }
        }
    }

    @Override
    protected void initView() {
        // Dynamic adjust window
        RelativeLayout window = (RelativeLayout) findView(ResUtil.id("m4399_pad_verify_layout"));
        // The width is 308dp when the config or the activity's requested orientation is portrait,
        // otherwise 407dp; if the activity is not alive, the params are set back unchanged.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) window.getLayoutParams();
        if (ActivityChecker.isAlive(getActivity())) {
            boolean portrait =
                    OperateCenter.getInstance().getConfig().isPortrait()
                            || getActivity().getRequestedOrientation()
                                    == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            layout.width = ResUtil.dp2px(portrait ? 308f : 407f);
        }
        window.setLayoutParams(layout);

        initSteps();

        // The filter covers connectivity changes and package installs, replacements and removals,
        // which are the events that can change the first two steps.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        networkReceiver = new NetworkCheck(this);
        if (ActivityChecker.isAlive(getActivity()))
            getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Rows start with action id 0 and state -1, so bindStepView keeps the layout's action text and
     * hides the line until refreshStatus sets real states. addStep inflates one item per call and
     * bindStepView finds a row by step[0]-1, so rows must be added in order 1, 2, 3.
     */
    private void initSteps() {
        // | 1. Check network -> | 2. Check game box -> | 3. Check game paid
        steps =
                new int[][] {
                    {1, ResUtil.string("m4399_pad_connect_network"), 0, -1},
                    {2, ResUtil.string("m4399_pad_install_game_box"), 0, -1},
                    {3, ResUtil.string("m4399_pad_purchased"), 0, -1}
                };

        addStep(
                steps[0],
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NetworkCheck.openNetworkSettings(getContext());
                    }
                });

        addStep(
                steps[1],
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The second argument is true only when refreshStatus has set the action
                        // to the upgrade label, meaning an installed box is too old; the
                        // comparison is between resource ids, not text.
                        new GameBoxManager()
                                .launchDefault(
                                        getActivity(),
                                        steps[1][2] == ResUtil.string("m4399_pad_upgrade_now"));
                    }
                });

        // 3. Check game paid
        addStep(
                steps[2],
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The paid step's action depends on the last resultCode. Not logged in
                        // opens the game box login, not purchased opens the game's detail page,
                        // and a failed check is re-run by putting the step back into the waiting
                        // state. Any other code does nothing.
                        if (!ActivityChecker.isNetworkConnected()) {
                            AppUtils.showToast(ResUtil.string("m4399_network_error_no_connection"));
                            return;
                        }

                        if (resultCode == PaidCheckHelper.CODE_NOT_LOGIN) {
                            PaidCheckHelper.openLogin(getContext());
                            return;
                        }
                        if (resultCode == PaidCheckHelper.CODE_NOT_PURCHASED) {
                            PaidCheckHelper.openGameDetail(getContext());
                            return;
                        }
                        if (resultCode == PaidCheckHelper.CODE_FAILED) {
                            // State 2 is the waiting state, so renderStep sends the paid check
                            // again, provided waiting was cleared by the last onActivityResult.
                            steps[2][3] = 2;
                            renderStep(steps[2]);
                        }
                    }
                });
    }

    /**
     * With no network, step 1 is marked failed and the method returns early, leaving steps 2 and 3
     * as they are. With network and a game box at MIN_GAME_BOX_VERSION or later, step 2 passes. If
     * no paid result is held yet (CODE_NONE), step 3 goes to waiting, and renderStep then sends
     * the request.
     */
    void refreshStatus() {
        if (!ActivityChecker.isNetworkConnected()) {
            steps[0][1] = ResUtil.string("m4399_pad_un_connect_network");
            steps[0][3] = 3;
            renderStep(steps[0]);
            return;
        }
        steps[0][1] = ResUtil.string("m4399_pad_connected_network");
        steps[0][3] = 0;
        renderStep(steps[0]);

        String version = IdentityVerifier.gameBoxVersion();
        if (!TextUtils.isEmpty(version) && version.compareTo(PaidCheckHelper.MIN_GAME_BOX_VERSION) >= 0) {
            steps[1][1] = ResUtil.string("m4399_pad_installed_game_box");
            steps[1][3] = 0;
            renderStep(steps[1]);

            if (resultCode == PaidCheckHelper.CODE_NONE) {
                steps[2][3] = 2;
                renderStep(steps[2]);
            }
        } else {
            // A missing box and an old box share the failed state but differ in title and action
            // label. Step 3 is reset to inactive because the paid check needs the box.
            boolean notInstalled = TextUtils.isEmpty(version);
            steps[1][1] =
                    ResUtil.string(
                            notInstalled
                                    ? "m4399_pad_not_installed_game_box"
                                    : "m4399_pad_game_box_version_is_lower");
            steps[1][2] =
                    ResUtil.string(notInstalled ? "m4399_pad_install_now" : "m4399_pad_upgrade_now");
            steps[1][3] = 3;
            renderStep(steps[1]);

            steps[2][1] = ResUtil.string("m4399_pad_purchased");
            steps[2][3] = -1;
            renderStep(steps[2]);
        }
    }

    /**
     * Maps the state column to colours and visibility. Failed paints the number and title red and
     * shows the action; passed uses the primary colour; inactive greys the title; anything else
     * shows the spinner.
     */
    private void renderStep(int[] step) {
        int bg = ResUtil.color("m4399_pad_color_white_dedede");
        int title = ResUtil.color("m4399_pad_color_black_000000");

        boolean fail = false;
        boolean success = false;
        boolean wait = false;

        if (step[3] == 3) {
            fail = true;
            title = bg = ResUtil.color("m4399_pad_color_red_ff5746");
        } else if (step[3] == 0) {
            success = true;
            title = bg = ResUtil.color("m4399_ope_color_primary");
        } else if (step[3] == -1) {
            title = ResUtil.color("m4399_pad_color_gray_40000000");
        } else wait = true;

        // Set step number
        final LinearLayout container =
                (LinearLayout) findView(ResUtil.id("m4399_pad_id_ll_item"));
        View stepView = bindStepView(container, step);
        TextView step_number = (TextView) stepView.findViewById(ResUtil.id("m4399_pad_tv_step"));
        GradientDrawable drawable = (GradientDrawable) step_number.getBackground();
        drawable.setColor(getResources().getColor(bg));

        // Set step title
        TextView step_title = (TextView) stepView.findViewById(ResUtil.id("m4399_pad_tv_title"));
        step_title.setTextColor(getResources().getColor(title));

        // Show action or error
        stepView.findViewById(ResUtil.id("m4399_pad_tv_set_action"))
                .setVisibility(fail ? View.VISIBLE : View.GONE);

        // Show loading or result
        View progress = stepView.findViewById(ResUtil.id("m4399_pad_progress"));
        progress.setVisibility(wait ? View.VISIBLE : View.GONE);
        // Inactive rows need neither the spinner animation nor the ok icon.
        if (step[3] == -1) return;
        if (wait) {
            // Only the first render of a waiting row sends the request, because waiting stays true
            // until onActivityResult; a resume during the check therefore sends nothing new.
            if (waiting) return;
            progress.startAnimation(
                    AnimationUtils.loadAnimation(
                            getContext(), ResUtil.animId("m4399_ope_rotate_refresh")));
            PaidCheckHelper.requestPaidCheck(this);
            waiting = true;
        } else {
            // A passed row shows the ok icon and a failed row hides it; both stop the spinner.
            stepView.findViewById(ResUtil.id("m4399_pad_iv_ok"))
                    .setVisibility(success ? View.VISIBLE : View.GONE);
            progress.clearAnimation();
        }
    }

    /**
     * Appends a new item view and binds it. The click listener goes on the action view, which
     * renderStep shows only for failed rows. Step 3 also hides its own connector line, found at
     * index step[0]-1.
     */
    private void addStep(int[] step, View.OnClickListener setupAction) {
        final LinearLayout container = ((LinearLayout) findView(ResUtil.id("m4399_pad_id_ll_item")));
        container.addView(AppContext.inflate(ResUtil.layout("m4399_pad_flow_item")));

        View stepView = bindStepView(container, step);
        stepView.findViewById(ResUtil.id("m4399_pad_tv_set_action")).setOnClickListener(setupAction);

        if (step[0] == 3)
            container.getChildAt(step[0] - 1)
                    .findViewById(ResUtil.id("m4399_ope_id_view_line"))
                    .setVisibility(View.GONE);
    }

    /**
     * Finds the view by position step[0]-1, so step 1 is child 0. The title's maximum width is
     * 126dp in portrait and 172dp otherwise, using the same orientation rule as initView.
     */
    private View bindStepView(LinearLayout container, int[] step) {
        View stepView = container.getChildAt(step[0] - 1);

        TextView step_number = (TextView) stepView.findViewById(ResUtil.id("m4399_pad_tv_step"));
        step_number.setText(String.valueOf(step[0]));

        TextView step_title = (TextView) stepView.findViewById(ResUtil.id("m4399_pad_tv_title"));
        boolean portrait =
                OperateCenter.getInstance().getConfig().isPortrait()
                        || getActivity().getRequestedOrientation()
                                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        step_title.setMaxWidth(ResUtil.dp2px(portrait ? 126f : 172f));
        step_title.setText(step[1]);

        TextView step_action = (TextView) stepView.findViewById(ResUtil.id("m4399_pad_tv_set_action"));
        // An action id of 0 keeps whatever text the view already has.
        if (step[2] != 0) step_action.setText(step[2]);

        // The line beside a step is shown only once the step is no longer inactive.
        if (step[3] == -1)
            container.getChildAt(step[0] - 1).findViewById(ResUtil.id("m4399_pad_line"))
                    .setVisibility(View.GONE);
        else
            container.getChildAt(step[0] - 1).findViewById(ResUtil.id("m4399_pad_line"))
                    .setVisibility(View.VISIBLE);
        return stepView;
    }

    /**
     * Marks step 3 as passed, then after 500 ms calls the reporter with the given URL and uid and
     * starts the success animation.
     */
    private void showPurchased(String reportUrl, String uid) {
        final PurchaseReporter reporter = new PurchaseReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUid(uid);

        steps[2][1] = ResUtil.string("m4399_pad_purchased_this_game");
        steps[2][3] = 0;
        renderStep(steps[2]);
        findView(ResUtil.id("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.report(getContext());
                animateToSuccess();
            }
        }, 500);
    }

    /**
     * Shrinks the window from its current measured height down to 74dp. With density 3 the end
     * height is (int)(3*74+0.5)=222 px. When the fragment is not added, the fixed factor 2.162162
     * gives (int)(159.99999+0.5)=160 px.
     */
    private void animateToSuccess() {
        final RelativeLayout window = (RelativeLayout) findView(ResUtil.id("m4399_pad_verify_layout"));
        final int target_height = window.getMeasuredHeight();
        final int origin_height =
                (int)
                        ((isAdded()
                                                ? getResources().getDisplayMetrics().density
                                                : 2.162162f)
                                        * 74f
                                + 0.5f);

        ValueAnimator scaleAnimator = ValueAnimator.ofInt(target_height, origin_height);
        scaleAnimator.setDuration(500);
        scaleAnimator.addListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The content is swapped at the start, so the window shrinks around the
                        // success views.
                        setVisible(ResUtil.id("m4399_pad_verify_container"), false);
                        setVisible(ResUtil.id("m4399_pad_success"), true);
                        setVisible(ResUtil.id("m4399_pad_tv_verify_pass_tip"), true);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // 800 ms after the animation ends, the flow sends OK to the callback
                        // stored by PaidCheckHelper.startCheck and closes.
                        window.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        PaidCheckHelper.callback.onResult(AlResult.OK);
                                        close();
                                    }
                                },
                                800);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                });
        scaleAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        ViewGroup.LayoutParams params = window.getLayoutParams();
                        // Each frame writes the animated height into the window's layout params.
                        params.height = (Integer) valueAnimator.getAnimatedValue();
                        window.setLayoutParams(params);
                    }
                });
        scaleAnimator.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates all steps each time the fragment returns, for example after network
        // settings change or a game box is installed.
        refreshStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the code lets the next resume send the paid check again.
        resultCode = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters only while the activity is alive, matching the guarded registration in
        // initView.
        if (ActivityChecker.isAlive(getActivity())) getActivity().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first, so any later waiting render can send a new request.
        waiting = false;
        switch (requestCode) {
            // The activity result code (the resultCode parameter, which shadows the field) is
            // ignored; the outcome comes from the "result" int extra, defaulting to 0. The row is
            // preset to the generic failure and retry labels, which stay for CODE_FAILED, 0 or any
            // unknown code.
            case PaidCheckHelper.REQUEST_CHECK:
                steps[2][1] = ResUtil.string("m4399_pad_failure");
                steps[2][2] = ResUtil.string("m4399_pad_retry");
                steps[2][3] = 3;
                // A missing data intent shows the generic failure and leaves the stored code
                // untouched.
                if (data == null) {
                    renderStep(steps[2]);
                    return;
                }
                this.resultCode = data.getIntExtra("result", 0);
                if (this.resultCode == PaidCheckHelper.CODE_PURCHASED) {
                    showPurchased(data.getStringExtra("report_url"), data.getStringExtra("uid"));
                    return;
                }
                if (this.resultCode == PaidCheckHelper.CODE_NOT_LOGIN) {
                    steps[2][1] = ResUtil.string("m4399_pad_un_login");
                    steps[2][2] = ResUtil.string("m4399_pad_login_now");
                } else if (this.resultCode == PaidCheckHelper.CODE_NOT_PURCHASED) {
                    steps[2][1] = ResUtil.string("m4399_pad_un_purchase");
                    steps[2][2] = ResUtil.string("m4399_pad_purchase_now");
                }
                steps[2][3] = 3;
                renderStep(steps[2]);
                break;
            default:
                break;
        }
    }

    /**
     * Calls IdentityVerifier.exit with the account provider's activity and returns true, so the
     * back press is consumed here.
     */
    @Override
    public boolean onBackPressed() {
        IdentityVerifier.exit(AccountProvider.getInstance().getActivity());
        return true;
    }
}
