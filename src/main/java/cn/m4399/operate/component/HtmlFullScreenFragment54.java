package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.support.app.HtmlFragment;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The full-screen page of the online customer service ("54kf").
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {

    /** A builder that starts this page. */
    public static HtmlFragment.Builder newBuilder() {
        return HtmlFragment.builder().fragment(HtmlFullScreenFragment54.class);
    }

    /**
     * Opens the customer service at the url; each entry of the service's config, when there is
     * one, goes to the page as a query parameter.
     */
    public void open(Activity activity, String url, JSONObject config) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        // With no config the url is opened unchanged.
        if (config != null) {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // appendQueryParameter encodes the value; a non-string value goes as its string
                // form, e.g. 3 as "3".
                uri.appendQueryParameter(key, config.optString(key));
            }
        }
        // The config reaches the page only through the url's query.
        newBuilder().url(uri.build().toString()).start(activity, OperateActivity.class);
    }
}
