package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operator activities the provider runs for this game. The server's list (activities with
 * id, title and url, and the address of their list page) is loaded when the manager is first
 * used; a page opens in the SDK's web page, and an activity code a player types is checked by the
 * server. {@link DujiaActivityManager} and {@link UnionActivityManager} do the same for their type.
 */
public class ProviderActivityManager {
    private static final String INDEX_URL = "https://m.operate-api.example/openapiv2/activity-index.html";
    private static final String CODE_URL = "https://m.operate-api.example/openapiv2/activity-code.html";

    /**
     * The instance is made on the first getInstance(), and that call starts the list load.
     */
    private static class InstanceHolder {
        private static final ProviderActivityManager instance = new ProviderActivityManager("provider");
    }

    private final String type;
    /**
     * Empty until the server answers, so reads before that see no activities.
     */
    JSONArray activities = new JSONArray();
    private String listUrl = "";

    ProviderActivityManager(String type) {
        this.type = type;
        // Sent once, from the constructor; a manager never loads its list again.
        HttpClient.getInstance().url(INDEX_URL)
                .param("device", AccountProvider.getInstance().getDevice())
                .param("type", type)
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        // A failed load keeps the empty list and the empty list page.
                        if (result.success()) {
                            JSONObject json = result.data().getJson();
                            JSONArray list = json.optJSONArray("activities");
                            // A missing array becomes an empty list, never null.
                            activities = list != null ? list : new JSONArray();
                            // An empty string when the field is missing.
                            listUrl = json.optString("list_url");
                        }
                    }
                });
    }

    public static ProviderActivityManager getInstance() {
        return InstanceHolder.instance;
    }

    public boolean hasActivities() {
        return activities.length() > 0;
    }

    public boolean hasActivityList() {
        return !TextUtils.isEmpty(listUrl);
    }

    /**
     * Opens an activity's page, or the list page when no address is given.
     */
    public void jumpToActivity(Activity activity, String jumpUrl) {
        // An empty address opens the list page, which is itself empty until the list has loaded.
        HtmlOrientation.openWithOrientationMode(activity, "",
                TextUtils.isEmpty(jumpUrl) ? listUrl : jumpUrl, "follow_game");
    }

    /**
     * The listener gets 0 when the server accepts the code, otherwise the server's code, with
     * its message.
     */
    public void checkActivityCode(String activityId, String code, final OpeResultListener listener) {
        HttpClient.getInstance().url(CODE_URL)
                .param("device", AccountProvider.getInstance().getDevice())
                .param("state", AccountProvider.getInstance().getUser().state)
                .param("type", type)
                .param("activity_id", activityId)
                .param("code", code)
                .send(new ResultCallback<EmptyResponse>() {
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {
                        // Any success is passed on as 0, whatever code the server sent.
                        listener.onResult(result.success() ? 0 : result.code(), result.message());
                    }
                });
    }
}
