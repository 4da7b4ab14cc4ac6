package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The union activity, loaded as {@link ProviderActivityManager} loads the provider's; starting it
 * opens the first activity's page (the list page when there is none).
 */
public class UnionActivityManager extends ProviderActivityManager {
    /**
     * Created eagerly, so there is one union manager per process.
     */
    private static final UnionActivityManager instance = new UnionActivityManager();

    private UnionActivityManager() {
        super("union");
    }

    public static UnionActivityManager getInstance() {
        return instance;
    }

    public void start(Activity activity) {
        // Null for an empty list or a first entry that is not an object; the empty url then stands
        // for it.
        JSONObject first = activities.optJSONObject(0);
        jumpToActivity(activity, first == null ? "" : first.optString("url"));
    }
}
