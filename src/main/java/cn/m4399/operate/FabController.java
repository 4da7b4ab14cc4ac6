/*
 * Controls the floating ball drawn over the game activity and the user-center dialog it opens,
 * reacting to login changes that an Observable pushes to update(). A UserModel with an empty uid
 * tears down the ball and drops the dialog, the first non-empty uid builds the ball, and a
 * different uid keeps the ball but hides it while the dialog is up. Building the ball starts a
 * coupon load and a delay-config fetch; the fetch's callback starts the welcome load, whose
 * callback starts the notice load, and each of them may queue an alert on the ball. The fields
 * uid, popWindow, userCenterDialog and the two flags are shared with these async callbacks, so
 * each callback checks popWindow for null before it touches the ball.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderRequest;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FabController implements PopupBuilders.ClickCallback, Observer {
  /**
   * Set by openFromBall and cleared by onConfirm; while it is set, setActive returns without doing
   * anything.
   */
  private boolean suppressShow;
  /**
   * The uid of the current user; null means no user, which is how update() tells a first login
   * from an account switch.
   */
  private String uid;
  private UserCenterDialog userCenterDialog;
  private FloatBallController popWindow;
  /**
   * couponReceived and promptShown allow at most one delay alert and one welcome alert per login;
   * update() clears both on a first login.
   */
  private boolean couponReceived = false;
  private boolean promptShown = false;
  /**
   * Time in ms when the user-center dialog last closed; it stays 0 until the first close.
   */
  private long lastDismissTime;

  public FabController(Observable observable) {
    observable.addObserver(this);
  }

  public void setBallHidden() {
    if (popWindow != null) {
      popWindow.hideViews(true);
    }
  }

  public boolean isPopShowing() {
    if (popWindow != null) {
      return popWindow.isBallVisible();
    }
    return false;
  }

  /**
   * 主动展开浮标
   */
  public void openFromBall() {
    // Opens only while the ball is visible, and sets suppressShow so that setActive is ignored
    // until onConfirm runs.
    if (!isPopShowing()) {
      return;
    }
    suppressShow = true;
    openUserCenter();
  }

  public void refreshPop() {
    if (popWindow != null) {
      popWindow.markResumePending();
    }
  }

  public void showPopWindow() {
    if (popWindow != null && (userCenterDialog == null || !userCenterDialog.isShowing())) {
      popWindow.showBall();
    }
  }

  public void setPopVisible() {
    if (popWindow != null) {
      popWindow.setPassThrough(false);
    }
  }

  public void showIfTopActivity() {
    ActivityManager activityManager =
        (ActivityManager) getProvider().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
    // getRunningTasks(1) returns at most one task, and on newer Android versions only the caller's
    // own tasks; get(0) needs the list to be non-empty.
    String cls = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
    // 只有当前 activity 位于栈顶时才恢复浮标
    if (cls.equals(getProvider().getActivity().getClass().getName())) {
      if (popWindow != null) {
        popWindow.setPassThrough(true);
      }
      resetPopWindow();
    }
  }

  public void resetPopWindow() {
    // Returns early while the ball is already visible, so repeated calls do not restart tracking.
    if (isPopShowing()) {
      return;
    }
    if (popWindow != null) {
      popWindow.showViews();
      popWindow.startTracking();
      popWindow.onVisibilityChanged(false, false);
    }
  }

  @Override
  public void update(Observable observable, Object data) {
    if (!(data instanceof UserModel)) {
      return;
    }
    // login or relogin
    UserModel user = (UserModel) data;
    // An empty uid means logout: the dialog's page is cleared and both the dialog and the ball are
    // released, so the next non-empty uid counts as a first login again.
    if (TextUtils.isEmpty(user.uid)) {
      if (userCenterDialog != null) {
        userCenterDialog.clearWebPage();
        userCenterDialog = null;
      }
      uid = null;
      destroyPopWindow();
    } else {
      // first init
      if (uid == null) {
        // Reached on the first login and on any login after a logout, because both leave uid null.
        uid = user.uid;
        createPopWindow();
        couponReceived = false;
        promptShown = false;
      } else if (!TextUtils.equals(user.uid, uid)) {
        // On an account switch the ball is hidden only while the dialog is showing, and the dialog
        // leaves full screen; openUserCenter checks isFullScreen() before it reuses a dialog.
        uid = user.uid;
        // 换一个新账号登陆
        if (userCenterDialog != null && userCenterDialog.isShowing()) {
          if (popWindow != null) {
            popWindow.hideViews(false);
          }
        }
        if (userCenterDialog != null) {
          userCenterDialog.setFullScreen(false);
        }
      }
    }
    // Runs for every UserModel update; after a logout popWindow is already null and this does
    // nothing.
    if (popWindow != null) {
      popWindow.setPassThrough(false);
    }
  }

  private AccountProvider getProvider() {
    return AccountProvider.getInstance();
  }

  private void loadInitialData() {
    new CouponRequest().load(new ResultCallback<Void>() {
      @Override
      public void onResult(AlResult<Void> result) {
        // The dot is lit only for a successful load, and only if the ball still exists when the
        // response arrives.
        if (popWindow == null || !result.success()) {
          return;
        }
        popWindow.setShowDot(true);
      }
    });

    fetchCouponStatus();
  }

  private void fetchCouponStatus() {
    getProvider().getDelayConfig().fetch(new ResultCallback<EmptyResponse>() {
      @Override
      public void onResult(AlResult<EmptyResponse> emptyResponseAlResult) {
        // Needs a JSON body with code 200 and no earlier receipt. On any other response the alert
        // is skipped, but the welcome prompt below still runs.
        if (emptyResponseAlResult.data() != null
            && emptyResponseAlResult.data().getJson() != null
            && emptyResponseAlResult.data().getJson().optInt("code", 0) == 200
            && !couponReceived) {
          couponReceived = true;
          int delay = getProvider().getDelayConfig().getDelaySeconds();
          // couponReceived is already set at this point, so a missing ball uses up the alert for
          // this login and also returns before showWelcomePrompt.
          if (popWindow == null) {
            return;
          }
          // Example: a delay of 150 s gives 2 minutes by integer division; 30 s gives 0, which is
          // raised to 1; 0 s replaces the whole prompt with the coupon-received text.
          int minutes = delay / 60;
          if (minutes == 0) {
            minutes = 1;
          }
          String content = ResUtil.format(ResUtil.stringId("m4399_ope_fab_delay_prompt"), minutes);
          if (delay == 0) {
            content = ResUtil.getString(ResUtil.stringId("m4399_ope_fab_delay_coupon_receive"));
          }
          popWindow.updateTask(new PopupBuilders.AlertBuilder()
                  .setMessage(content)
                  .setCancelable(true)
                  .build(),
              new PopupBuilders.DismissCallback() {
                @Override
                public void onDismiss() {
                  // Dismissing the alert opens a separate dialog on the coupon page; it is kept in
                  // a local variable, not in the userCenterDialog field.
                  UserCenterDialog userCenterDialog = new UserCenterDialog(
                      getProvider().getActivity(), getProvider().getSettings().couponPage.url, "",
                      false, WindowHelper.shouldRecreate());
                  userCenterDialog.show();
                }
              });
        }
        showWelcomePrompt();
      }
    });
  }

  private void showWelcomePrompt() {
    new ProviderRequest().load(new ResultCallback<ActivatedResult>() {
      @Override
      public void onResult(AlResult<ActivatedResult> activatedResultAlResult) {
        // The notice load starts first in every outcome, even when this load failed or the ball is
        // gone.
        showNoticeIfNeeded();
        if (popWindow == null || !activatedResultAlResult.success()) {
          return;
        }
        // promptShown guards against a repeat within this login, and PopPrefs.isPrompted(id)
        // guards against a repeat across sessions; when either blocks the prompt, a pending prompt
        // stored in PopPrefs only lights the dot.
        final String id = activatedResultAlResult.data().getJson().optString("id");
        // first prompt
        if (!promptShown && !new PopPrefs().isPrompted(id)) {
          popWindow.updateTask(
              new PopupBuilders.AlertBuilder()
                  .setMessage(
                      ResUtil.getString(ResUtil.stringId("m4399_ope_fab_msg_prompt")))
                  .setCancelable(true)
                  .setAutoDismiss(true)
                  .build(), new PopupBuilders.DismissCallback() {
                @Override
                public void onDismiss() {
                  // The id is marked as prompted later, inside showComplaint, and only if the
                  // complaint page loads.
                  StatsReporter.report(3);
                  showComplaint(id);
                }
              });
          popWindow.setShowDot(true);
          promptShown = true;
        } else if (new PopPrefs().hasPendingPrompt()) {
          popWindow.setShowDot(true);
        }
      }
    });
  }

  private void showNoticeIfNeeded() {
    new NoticeRequest().load(new ResultCallback<ActivatedResult>() {
      @Override
      public void onResult(AlResult<ActivatedResult> activatedResultAlResult) {
        if (!activatedResultAlResult.success()) {
          return;
        }
        final ActivatedResult result = activatedResultAlResult.data();
        String time = result.getJson().optString("time");
        boolean alreadyShown = new PopPrefs().isNoticeShown(time);
        if (popWindow == null || alreadyShown) {
          return;
        }
        // The notice can be cancelled only when it carries a url. Dismissing it opens that url
        // with a VIEW intent on the current activity, if one exists.
        popWindow.updateTask(
            new PopupBuilders.AlertBuilder()
                .setTitle(result.getJson().optString("title"))
                .setMessage(result.getJson().optString("content"))
                .setCancelable(!TextUtils.isEmpty(result.getJson().optString("url")))
                .setAutoDismiss(true)
                .build(), new PopupBuilders.DismissCallback() {
              @Override
              public void onDismiss() {
                StatsReporter.report(4);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(result.getJson().optString("url"));
                intent.setData(content_url);
                Activity activity = getProvider().getActivity();
                if (activity != null) {
                  activity.startActivity(intent);
                }
              }
            });
      }
    });
  }

  public void createPopWindow() {
    // Does nothing when the ball is disabled in settings or while the dialog is showing; otherwise
    // any old ball is paused before it is replaced.
    if (!getProvider().getSettings().userCenter.popEnabled) {
      return;
    }

    if (userCenterDialog != null && userCenterDialog.isShowing()) {
      return;
    }
    if (popWindow != null) {
      popWindow.pauseAll();
    }
    try {
      PopupBuilders.OffsetBuilder builder = PopupBuilders.newActivityBuilder(getProvider().getActivity())
              .setOffsetY(getConfig().getPopWinPosition().ordinal())
              .setOffsetX(getConfig().getPopLogoStyle());
      popWindow = new FloatBallController(builder);
      popWindow.startTracking();
      popWindow.setListener(this);
      // The close hint is queued before the network loads start queueing their own alerts.
      showCloseHint();
      loadInitialData();
      if (userCenterDialog == null) {
        previewUserCenter();
      }
    } catch (Exception e) {
      new ErrorReporter().module("operate.popwindow.create").exception(e).submit();
      e.printStackTrace();
    }
  }

  private void previewUserCenter() {
    // Warms up the dialog: after 100 ms it is built and shown with an invisible decor view, and
    // 100 ms later it is dismissed and made visible again if the activity is still alive. The
    // object stays in userCenterDialog so openUserCenter can reuse it.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        userCenterDialog = new UserCenterDialog(getProvider().getActivity(),
            getProvider().getSettings().userCenter.url, "", true, WindowHelper.shouldRecreate());
        userCenterDialog.getWindow().getDecorView()
            .setVisibility(View.INVISIBLE);
        userCenterDialog.show();

        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!ActivityChecker.isAlive(
                getProvider().getActivity())) {
              return;
            }
            if (userCenterDialog != null) {
              userCenterDialog.dismiss();
              userCenterDialog.getWindow().getDecorView()
                  .setVisibility(View.VISIBLE);
            }
          }
        }, 100);
      }
    }, 100);
  }

  public void destroyPopWindow() {
    if (popWindow == null) {
      return;
    }

    popWindow.pauseAll();
    popWindow.setListener(null);
    popWindow = null;
  }

  private OperateConfig getConfig() {
    return OperateCenter.getInstance().getConfig();
  }

  private void showCloseHint() {
    PopPrefs config = new PopPrefs();
    if (!config.shouldShowCloseHint()) {
      return;
    }
    popWindow.updateTaskOnly(
        new PopupBuilders.AlertBuilder()
            .setTitle(ResUtil.getString(ResUtil.stringId("m4399_ope_fab_close_prompt")))
            .setMessage(ResUtil.getString(ResUtil.stringId("m4399_ope_fab_close_prompt_content")))
            .build());
  }

  @Override
  public void onConfirm() {
    suppressShow = false;
    new PopPrefs().markOpened();
    openUserCenter();
  }

  // activity 上的 touch 事件交由浮标处理
  public void dispatchTouch(MotionEvent event) {
    if (popWindow != null) {
      popWindow.onBallTouched(event);
    }
  }

  private void openUserCenter() {
    StatsReporter.report(5);
    // When WindowHelper asks for recreation, the cached dialog is dropped. A dialog is also
    // rebuilt whenever it is not full screen, so only a full-screen dialog is reused.
    boolean forceNew = WindowHelper.shouldRecreate();
    if (forceNew) {
      userCenterDialog = null;
    }

    if (userCenterDialog == null || !userCenterDialog.isFullScreen()) {
      userCenterDialog = new UserCenterDialog(getProvider().getActivity(),
          getProvider().getSettings().userCenter.url, "", false, forceNew);
    }

    if (userCenterDialog.isShowing()) {
      userCenterDialog.dismiss();
    }
    userCenterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        lastDismissTime = System.currentTimeMillis();
      }
    });
    userCenterDialog.setFirstOpen(false);
    userCenterDialog.show();
    if (popWindow != null) {
      popWindow.setShowDot(false);
      popWindow.hideViews(false);
      popWindow.markCoveredByUserCenter();
    }
    // Reported only after an earlier close; for example, a reopen 5000 ms after the last close
    // sends duration "5000".
    if (lastDismissTime != 0) {
      JSONObject jsonObject = new JSONObject();
      long duration = 0;
      try {
        duration = System.currentTimeMillis() - lastDismissTime;
        jsonObject.put("duration", String.valueOf(duration));
      } catch (Exception e) {
        e.printStackTrace();
      }
      // 计算统计数据
      StatsReporter.reportExtra(97, jsonObject.toString());
    }
  }

  public void attachActivity(Activity activity) {
    if (popWindow != null) {
      // 如果用户主动拖动球体关闭了球体，则不需要重建球体
      if (popWindow.isClosedByUser()) {
        Log.w(AccountProvider.TAG, "user drag close ball, this time can't show");
        return;
      }
      popWindow.pauseAll();
    }
    popWindow = new FloatBallController(PopupBuilders.newActivityBuilder(activity)
            .setOffsetY(getConfig().getPopWinPosition().ordinal())
            .setOffsetX(getConfig().getPopLogoStyle()));
    popWindow.startTracking();
    popWindow.setListener(this);
  }

  public void setActive(boolean active) {
    // Ignored while suppressShow is set. Becoming active resets the ball's menu; becoming inactive
    // runs the welcome and notice loads again.
    if (popWindow == null || suppressShow) {
      return;
    }
    if (active) {
      popWindow.resetMenu();
    } else {
      showWelcomePrompt();
    }
  }

  private void showComplaint(final String id) {
    new ProviderRequest().loadByType("complaintList", new ResultCallback<ActivatedResult>() {
      @Override
      public void onResult(AlResult<ActivatedResult> activatedResultAlResult) {
        // On failure only a toast is shown and the id stays unmarked, so isPrompted(id) remains
        // false for it.
        if (!activatedResultAlResult.success()) {
          AppUtils.showToast(
              ResUtil.stringId("m4399_ope_coupon_network_abnormal"));
          return;
        }
        UserCenterHtmlDialog htmlDialog = new UserCenterHtmlDialog(getProvider().getActivity(),
            ResUtil.getString(ResUtil.stringId("m4399_ope_uc_information_center")),
            activatedResultAlResult.data().getJson().optString("url"));
        htmlDialog.show();
        new PopPrefs().markOpened();
        new PopPrefs().markPrompted(id);
        if (popWindow != null) {
          popWindow.setShowDot(false);
        }
      }
    });
  }
}
