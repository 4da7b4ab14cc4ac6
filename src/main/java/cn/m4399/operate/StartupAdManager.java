/*
 * Fetches the startup ad list with the device and the user state, keeps it in the static ads list
 * and caches each image: GIFs are downloaded to external storage and PNGs preloaded by URL, and
 * items of any other type are dropped. showAd shows the first ready ad once in a translucent web
 * popup dialog. The launch flow then proceeds after the dialog is dismissed, or at once when
 * nothing is shown.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupAdManager {
    private static final String AD_INDEX_URL = "https://api.example/openapiv2/startupAd-index.html";

    static final String EXT_GIF = "gif";
    static final String EXT_PNG = "png";

    static final ImageCache imageCache = new ImageCache();

    /**
     * Replaced by each successful fetch; cacheAds fills in localPath and removes unusable items.
     */
    static List<AdListResponse.AdItem> ads = new ArrayList<>();

    /**
     * Called with the same list object as the static field, so removing through
     * StartupAdManager.ads shifts the items that ads.get(i) sees. For [gif, jpg, png], the jpg at
     * 1 is removed, i drops to 0 and then rises to 1, so the png is checked next.
     */
    private static void cacheAds(List<AdListResponse.AdItem> ads) {
        for (int i = 0; i < ads.size(); i++) {
            String url = ads.get(i).image;
            if (url.endsWith(StartupAdManager.EXT_GIF)) {
                // The file is named by the item's index after removals, e.g. the first GIF becomes
                // special_shaped/0_shaped.gif under the app's external files directory.
                String path = FileUtils.join(FileUtils.join(AppContext.getContext().getExternalFilesDir(null).getAbsolutePath(),
                        "special_shaped"), i + "_shaped.gif");
                imageCache.download(path, url);
                StartupAdManager.ads.get(i).setLocalPath(path);
            } else if (url.endsWith(StartupAdManager.EXT_PNG)) {
                imageCache.preload(url);
                // For PNGs the URL itself serves as the cache key that showAd passes to
                // imageCache.bitmap.
                StartupAdManager.ads.get(i).setLocalPath(url);
            } else {
                // endsWith is case-sensitive, so an image URL ending in "GIF" or "jpg" lands here
                // and is removed.
                StartupAdManager.ads.remove(i);
                // the next item has moved into this index
                i--;
            }
        }
    }

    public static void fetchAds() {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("state", AccountProvider.getInstance().getUser().state);
        HttpClient.getInstance().url(AD_INDEX_URL).params(params)
                .fetch(AdListResponse.class, new ResultCallback<AdListResponse>() {
                    @Override
                    public void onResult(AlResult<AdListResponse> result) {
                        // On any failure or other code the previous list is kept.
                        if (result.success()) {
                            if (result.code() == 200) {
                                ads = result.data().ads;
                                cacheAds(ads);
                            }
                        }
                    }
                });
    }

    public static void showAd(final Activity activity) {
        // Needs a cached first item not yet shown; the shown flag limits each fetched list to one
        // display.
        if (ads.size() > 0 && !TextUtils.isEmpty(ads.get(0).localPath) && !ads.get(0).shown) {
            ads.get(0).shown = true;
            WebPopupDialog dialog = new WebPopupDialog(activity, "about:blank", 2, new AbsDialog.Builder()
                    .layout(ResUtil.layoutId("m4399_ope_special_shaped_dialog"))
                    .theme(ResUtil.styleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
            dialog.setAd(imageCache.bitmap(ads.get(0).localPath), ads.get(0).url);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AccountProvider.getInstance().launchFlow.proceed();
                }
            });
            dialog.show();
        } else {
            AccountProvider.getInstance().launchFlow.proceed();

        }
    }

    static class AdListResponse implements ResponseParser {
        List<AdItem> ads = new ArrayList<>();

        @Override
        public boolean isSuccess(int state, JSONObject json) {
            // Passes on HTTP status 200 with any non-null body; the payload is not checked
            // further.
            return state == 200 && null != json;
        }

        @Override
        public void parse(JSONObject json) {
            // A missing "result" array leaves the list empty, and entries that are not objects are
            // skipped. Missing fields become empty strings, so an item without an image matches no
            // extension and cacheAds removes it.
            JSONArray data = json.optJSONArray("result");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (null != item) {
                    ads.add(new AdItem(item.optString("id"), item.optString("activity_id"),
                            item.optString("image"), item.optString("url"), item.optString("title")));
                }
            }
        }

        static class AdItem {
            String id;
            String activityId;
            String image;
            String url;
            String title;
            /**
             * Set by cacheAds; showAd treats an empty or null value as not ready.
             */
            String localPath;
            boolean shown;

            AdItem(String id, String activityId, String image, String url, String title) {
                this.id = id;
                this.activityId = activityId;
                this.image = image;
                this.url = url;
                this.title = title;
            }

            void setLocalPath(String localPath) {
                this.localPath = localPath;
            }
        }
    }
}
