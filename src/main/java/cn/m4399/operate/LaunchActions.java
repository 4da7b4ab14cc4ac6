/*
 * Runs a server-configured launch action, such as a download, a popup, a toast, an inner or outer
 * link, or an app launch. The synchronous entry points return a result code for it. queryAction
 * fetches the action into the shared currentAction. startAction, resumeAction and runAction then
 * route it through dispatchAction, which picks the handler by type and sends a stats event. An app
 * or box launch that the device cannot serve dispatches the action's fallback type instead, and
 * that failure is remembered so a following download is not skipped. All state is static, so one
 * action is tracked at a time.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handle the launch actions.
 */
public class LaunchActions {
    /**
     * Endpoint that queryAction posts the device value and the action key to.
     */
    private static final String ENTER_INDEX_URL = "https://api.example/openapiv2/enter-index.html";

    /**
     * Action shared by every entry point. dispatchAction and its helpers read its report data, key
     * and fallback from here rather than from parameters.
     */
    private static LaunchParams currentAction;
    /**
     * Code of the last dispatched action: 31 app launched, 32 inner link, 33 outer link, 34
     * download, 35 popup, 36 toast. resumeAction and runAction start from 37, which stays when no
     * case sets another code.
     */
    private static int resultCode;
    /**
     * True from startAction until resumeAction or runAction clears it. While it is set, a download
     * may take its url from ConfigLoader's config instead of the action arguments.
     */
    private static boolean hasPendingAction;
    /**
     * Set by launchBoxApp when the box cannot handle the intent, so that a download fallback then
     * runs even though the box app is installed.
     */
    private static boolean boxLaunchFailed;

    /**
     * Handle download action.
     */
    private static void handleDownload(Activity activity, JSONObject args) {
        // When the box app is installed and its last launch did not fail, the download is skipped
        // with an "already installed" toast. Example: launchBoxApp rejects the intent, sets
        // boxLaunchFailed and dispatches a download fallback; that fallback passes this check and
        // proceeds.
        boolean quietToAdd = ActivityChecker.isGameBoxInstalled() && !boxLaunchFailed;
        if (quietToAdd) {
            AppUtils.showToast(ResUtil.getString("m4399_download_toast_install_already"));
            return;
        }

        // A url naming an .apk file is downloaded as is. Any other url is first resolved on a
        // worker thread while a loading dialog shows, and ResolveDownloadUrlTask receives that
        // dialog.
        String url = args.optString("url");
        if (url.contains(".apk")) {
            startDownload(activity, args);
        } else {
            ProgressDialog dlg = new ProgressDialog(activity,
                    ResUtil.getString("m4399_ope_loading"));
            dlg.show();

            new Thread(new ResolveDownloadUrlTask(url, args, activity, dlg)).start();
        }
    }

    /**
     * Handle pop up action.
     */
    private static void showPopupDialog(Activity activity, JSONObject args) {
        // Pass 'null' to download task param, the dialog only dismisses itself
        // when user clicks on 'OK' button, but does nothing else.
        showConfirmDialog(activity, null, args);
    }

    /**
     * Handle inner link action.
     */
    private static void openInnerLink(Activity activity, JSONObject args) {
        // Title, url and orientation come from the action arguments; missing keys become empty
        // strings through optString.
        HtmlOrientation.openWithOrientationMode(activity, args.optString("title"), args.optString("url"),
                args.optString("orientation"));
    }

    /**
     * Handle download action.
     */
    static void startDownload(final Activity activity, final JSONObject args) {
        // While an action started by startAction is still pending and the config holds a non-empty
        // url, that url overrides the one in the arguments.
        boolean isBoxLaunchExp = hasPendingAction &&
                !TextUtils.isEmpty(ConfigLoader.config.optString("url"));
        String url = isBoxLaunchExp ? ConfigLoader.config.optString("url") :
                args.optString("url");

        // The tracker hands back a task, and its status is read again through getTask by the
        // task's url. That status decides between a toast, installing the finished file, or asking
        // the user before starting.
        final DownloadTracker tracker = new DownloadTracker() {
            @Override
            protected void handleTask(DownloadTask task) {
                DownloadTask t = DownloadTracker.getTask(task.getUrl());
                switch (t.status()) {
                    case STATUS_INSTALLED:
                        AppUtils.showToast(ResUtil.getString("m4399_download_toast_install_already"));
                        break;
                    case STATUS_RUNNING:
                        AppUtils.showToast(ResUtil.getString("m4399_download_toast_running"));
                        break;
                    case STATUS_DONE:
                        if (IdentityVerifier.tryInstall(task.getPath())) {
                            AppUtils.showToast(ResUtil.getString("m4399_download_toast_success"));
                        } else {
                            AppUtils.showToast(ResUtil.getString("m4399_download_toast_open_file"));
                        }
                        break;
                    default:
                        // A missing package key counts as the default package, so such arguments
                        // get the download dialog; any other package gets the plain confirm
                        // dialog. Both dialogs start the task only from the positive button.
                        if (args.optString("package", "com.m4399.gamecenter")
                                .equals("com.m4399.gamecenter")) {
                            showFallbackDialog(activity, task, args);
                        } else {
                            showConfirmDialog(activity, task, args);
                        }
                        break;
                }
            }
        };
        tracker.startDownload(DownloadTracker.getTask(url).getUrl());
    }

    /**
     * The prompt is shown as HTML, so markup in the server text is rendered. With a null task, as
     * from showPopupDialog, the positive button only closes the dialog.
     */
    private static void showConfirmDialog(Activity activity, final DownloadTask task,
                                          final JSONObject args) {
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .setCancelable(true)
                .setTitle(args.optString("title"))
                .setNegative(args.optString("negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .setPositive(args.optString("positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                if (null != task) {
                                    task.start();
                                    AppUtils.showToast(ResUtil.getString("m4399_download_toast_running"));
                                }
                            }
                        }),
                Html.fromHtml(args.optString("prompt"))
        ).show();
    }

    /**
     * Each known type sets resultCode and sends a stats event carrying the action's report data;
     * the static resultCode is then returned. For app and box, the code is set later by
     * startActivitySafely (31) or by the fallback dispatch, so the returned value reflects
     * whichever ran last. An unknown type leaves resultCode untouched.
     */
    private static int dispatchAction(final Activity activity, final Intent intent,
                                      String type, final JSONObject args) {
        final String reportData = currentAction.reportData;
        switch (type) {
            case "download":
                resultCode = 34;
                // A pending download dispatched without arguments loads the config and uses its
                // data as the arguments; that path reports event 48 without report data.
                if (hasPendingAction && null == args) {
                    ConfigLoader.load(new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(AlResult<JSONObject> res) {
                            handleDownload(activity, res.data());
                            StatsReporter.report(48);
                        }
                    });
                } else {
                    handleDownload(activity, args);
                    StatsReporter.trackWithData(48, reportData);
                }
                break;

            case "popup":
                resultCode = 35;
                showPopupDialog(activity, args);
                StatsReporter.trackWithData(49, reportData);
                break;

            case "toast":
                resultCode = 36;
                AppUtils.showToast(args.optString("prompt"));
                StatsReporter.trackWithData(50, reportData);
                break;

            case "inner_link":
                resultCode = 32;
                openInnerLink(activity, args);
                StatsReporter.trackWithData(46, reportData);
                break;

            case "outer_link":
                resultCode = 33;
                // The passed intent is reused, with its action replaced by ACTION_VIEW and its
                // data by the url.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(args.optString("url")));
                activity.startActivity(intent);
                StatsReporter.trackWithData(47, reportData);
                break;

            case "app":
            case "box":
                // No code is set here; launchBoxApp and its helpers set it.
                launchBoxApp(activity, intent, args);
                break;

            default:
                break;
        }
        return resultCode;
    }

    /**
     * Launch actions.
     */
    public static class LaunchParams implements ResponseParser {
        /**
         * Filled by parse. A key absent from the JSON leaves an empty string here, or a null
         * object for the two argument objects.
         */
        String actionType;
        String fallbackType;
        String reportData;
        String key;
        JSONObject actionArgs;
        JSONObject fallbackArgs;

        @Override
        public void parse(JSONObject json) {
            // reportData is the whole parsed object wrapped under a "result" key and serialised;
            // it is passed unchanged to StatsReporter.trackWithData.
            JSONObject wrapper = new JSONObject();
            try {
                wrapper.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            reportData = wrapper.toString();
            key = json.optString("key");
            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");
            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
        }

        @Override
        public boolean isSuccess(int code, JSONObject jsonObject) {
            // Success needs code 200 in the body and a non-null "result" entry; the HTTP status
            // code passed in is not consulted.
            return jsonObject.optInt("code") == 200
                    && !jsonObject.isNull("result");
        }
    }

    /**
     * Start a new action.
     */
    public static void startAction(final Activity activity, final LaunchParams action) {
        // The action is stored and marked pending before the activity check, so an invalid
        // activity still leaves it for a later resumeAction with the same key.
        currentAction = action;
        hasPendingAction = true;
        if (!ActivityChecker.isActivityValid(activity)) {
            return;
        }

        // Dispatch waits for ConfigLoader on the UI thread and ignores both the loaded result and
        // the returned code; startDownload reads the config through ConfigLoader.config instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfigLoader.load(new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(AlResult<JSONObject> jsonResult) {
                        dispatchAction(activity, new Intent(),
                                currentAction.actionType, currentAction.actionArgs);
                    }
                });
            }
        });
    }

    /**
     * Query a new action.
     */
    public static void queryAction(final String key, final OpeResultListener callback) {
        // The loading dialog is shown on the provider's current activity and dismissed before the
        // listener is told anything.
        final Dialog dialog = ProgressDialog.show(getProvider().getActivity(),
                ResUtil.getString("m4399_ope_loading"));

        Map<String, String> fields = new HashMap<>();
        fields.put("device", getProvider().getDevice());
        fields.put("key", key);

        HttpClient
                .create()
                .url(ENTER_INDEX_URL)
                .params(fields)
                .execute(LaunchParams.class, new ResultCallback<LaunchParams>() {
                    @Override
                    public void onResult(AlResult<LaunchParams> launchResult) {
                        dialog.dismiss();
                        // Success stores the action for later start, resume or run calls and
                        // reports 0. Failure reports 3 with the message, and only a network error
                        // also shows that message as a toast.
                        if (launchResult.success()) {
                            currentAction = launchResult.data();
                            callback.onResult(0,
                                    launchResult.message());
                        } else {
                            if (launchResult.isNetworkError()) {
                                AppUtils.showToast(launchResult.message());
                            }
                            callback.onResult(3,
                                    launchResult.message());
                        }
                    }
                });
    }

    /**
     * Resume the action when start activity from other activity.
     */
    public static int resumeAction(String key, Intent result) {
        // An action is dispatched only when one is stored and its key equals the given key;
        // otherwise 37 is returned. With an action stored, a null key throws.
        resultCode = 37;
        hasPendingAction = false;

        // A null intent is replaced by an empty one, because outer links and app launches write
        // into it.
        if (null == result) {
            result = new Intent();
        }
        if (null != currentAction && key.equals(currentAction.key)) {
            return dispatchAction(getProvider().getActivity(), result,
                    currentAction.actionType, currentAction.actionArgs);
        }

        return resultCode;
    }

    /**
     * Run a action right now, otherwise need startAction or resumeAction.
     */
    public static int runAction(Activity activity, LaunchParams action) {
        // Stores the action and dispatches it at once on the given activity with an empty intent,
        // returning its result code.
        resultCode = 37;
        currentAction = action;
        hasPendingAction = false;
        return dispatchAction(activity, new Intent(),
                currentAction.actionType, currentAction.actionArgs);
    }

    /**
     * Builds an intent from the arguments' action, package, optional uri_data and extras, then
     * adds the signed-in user's uid, access token and client id. It starts the intent only when
     * the intent resolves and the installed box version is at least min_box_version.
     */
    private static void launchBoxApp(Activity activity, Intent intent, JSONObject json) {
        intent.setAction(json.optString("action"));
        intent.setPackage(json.optString("package"));

        String uriData = json.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }

        JSONObject extra = json.optJSONObject("extra");
        if (null != extra) {
            Iterator<String> iterator = extra.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Integer and Boolean extras keep their type. Every other value, including longs,
                // doubles and nested JSON, is put as its string form.
                if ((extra.opt(key) instanceof Integer)) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
        }
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("access_token",
                getProvider().getUser().accessToken);
        intent.putExtra("client_id", getProvider().getGameConfig().game.clientId);

        // An empty box version makes the launch incompatible before any version comparison.
        String currentBoxVersion = IdentityVerifier.getBoxVersion();
        // Current Box version supports to launch apps
        boolean compatible = ActivityChecker.canResolve(intent) &&
                !TextUtils.isEmpty(currentBoxVersion) &&
                IdentityVerifier.compareVersion(currentBoxVersion, json.optString("min_box_version")) >= 0;
        if (compatible) {
            boxLaunchFailed = false;
            // Starts from the provider's current activity, not from the passed one.
            startActivitySafely(getProvider().getActivity(), intent);
        } else {
            // fallback to others
            Logger.warn("intent is not supported");
            boxLaunchFailed = true;

            // The fallback type and arguments come from currentAction and run through
            // dispatchAction, whose resultCode becomes the code returned by the outer dispatch.
            // The check below compares references, so it stops only fallback arguments that are
            // the very same object as json.
            Intent fallbackIntent = new Intent();
            // A fallback that is itself an app or box launch has no fallback of its own.
            if (json != currentAction.fallbackArgs) {
                dispatchAction(activity, fallbackIntent,
                        currentAction.fallbackType, currentAction.fallbackArgs);
            }
        }
    }

    /**
     * Same buttons as showConfirmDialog, but shown through DownloadDialog, with the prompt passed
     * as a plain string and no setCancelable call.
     */
    private static void showFallbackDialog(Activity activity, final DownloadTask task,
                                           final JSONObject args) {
        new DownloadDialog(activity, new AbsDialog.Builder()
                .setTitle(args.optString("title"))
                .setNegative(args.optString("negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .setPositive(args.optString("positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                if (null != task) {
                                    task.start();
                                    AppUtils.showToast(ResUtil.getString("m4399_download_toast_running"));
                                }
                            }
                        }),
                args.optString("prompt")
        ).show();
    }

    /**
     * Code 31, the transition and stats event 45 follow only a successful startActivity. An
     * invalid activity or a thrown exception leaves resultCode as it was, and an exception is
     * reported with the intent and the activity's class name.
     */
    private static void startActivitySafely(Activity activity, Intent intent) {
        try {
            if (ActivityChecker.isActivityValid(activity)) {
                activity.startActivity(intent);
                resultCode = 31;

                AppContext.Transition transition = AppContext.transition();
                activity.overridePendingTransition(transition.enterAnim, transition.exitAnim);
                StatsReporter.trackWithData(45, currentAction.reportData);
            } else {
                Logger.warn("use Intent Failed, activity un Valid");
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter().event("operate.action.launch_app")
                    .intent(intent)
                    .exception(e)
                    .source(activity.getClass().getSimpleName())
                    .report();
        }
    }

    private static AccountProvider getProvider() {
        return AccountProvider.getInstance();
    }
}
