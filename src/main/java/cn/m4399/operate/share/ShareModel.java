package cn.m4399.operate.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * What the game and the player can share, as the share server answers it, and the share picture:
 * cached in the SDK's storage under "pictures" (where the share intent points the game box) and
 * saved to the device's pictures folder.
 */
public class ShareModel {
    private static final String SHARE_URL = "https://m.api.example/openapiv2/share-index.html";

    /**
     * The user is dereferenced, so a player must be signed in. The game key comes from the config.
     */
    static void load(ResultCallback<ShareEntity> callback) {
        UserModel user = AccountProvider.getInstance().getUser();
        HttpClient.getInstance().url(SHARE_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("uid", user.uid)
                .param("state", user.state)
                .param("device", AccountProvider.getInstance().deviceId())
                .execute(ShareEntity.class, callback);
    }

    private static File cacheDir() {
        // The folder under the SDK's storage that the share intent points the game box to.
        return new File(AppContext.getInstance().storageDir(), "pictures");
    }

    static void clearCache() {
        // listFiles gives null when the folder is missing or unreadable, leaving nothing to clear.
        // Only files directly inside are deleted, and a non-empty subfolder stays.
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    static void cache(String url, Bitmap bitmap) {
        // The file is named after the URL, so caching the same picture again overwrites the
        // earlier copy.
        write(bitmap, new File(cacheDir(), fileName(url)));
    }

    /** Saves the picture to the device's pictures folder; a picture not made yet fails. */
    static void saveImage(Context context, Bitmap bitmap, String url, ResultCallback<Void> callback) {
        // Named like the cache file, so saving the same picture twice overwrites it.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName(url));
        if (bitmap != null && write(bitmap, file)) {
            // The scan lets the gallery pick up the file. Its completion isn't waited for before
            // the callback.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
            callback.onResult(AlResult.OK);
        } else {
            callback.onResult(AlResult.BAD);
        }
    }

    /** The URL's last segment, with ".jpg" added unless it ends in .jpg, .jpeg or .png. */
    private static String fileName(String url) {
        // "…/a/b.png" gives "b.png", "…/a/b?x=1" gives "b?x=1.jpg", and "…/a/b.PNG" gives
        // "b.PNG.jpg". A URL without '/' is used whole.
        String name = url.substring(url.lastIndexOf('/') + 1);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") ? name : name + ".jpg";
    }

    private static boolean write(Bitmap bitmap, File file) {
        // The result of mkdirs is ignored. A folder that can't be made shows up as the stream
        // failing below.
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG only for names ending in .png; everything else, .jpeg included, becomes JPEG at
            // quality 100, which PNG ignores.
            return bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Logger.warn("Picture %s not written: %s", file, e);
            return false;
        } finally {
            // Closed in finally whether compress succeeds or throws. A failing close is ignored
            // and the compress result stands.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The share data: the channels for sharing the game (details) and the picture (pics), and the texts. */
    public static class ShareEntity implements ResponseParser, Serializable {
        /**
         * Every field is a String or an ArrayList of ItemEntity, all Serializable, as Serializable
         * on this class requires.
         */
        ArrayList<ItemEntity> detailsInternal;
        ArrayList<ItemEntity> detailsExternal;
        ArrayList<ItemEntity> picsInternal;
        ArrayList<ItemEntity> picsExternal;
        String title;
        /** The share picture's address. */
        String url;
        /** The share payload handed to the game box as it is. */
        String config;
        String saveSuccess;
        String saveFail;
        String notWeChat;
        String notQQ;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // The body's "code" decides, and the HTTP code stands in only when it is absent.
            return body.optInt("code", code) == 200;
        }

        @Override
        public void parse(JSONObject json) {
            // A missing part becomes an empty object, so items() always has an object to read and
            // its lists come out empty.
            JSONObject details = part(json, "details");
            JSONObject pics = part(json, "pics");
            detailsInternal = items(details, "internal");
            detailsExternal = items(details, "external");
            picsInternal = items(pics, "internal");
            picsExternal = items(pics, "external");
            title = json.optString("title");
            url = json.optString("url");
            config = json.optString("config");
            saveSuccess = json.optString("save_success");
            saveFail = json.optString("save_fail");
            notWeChat = json.optString("not_wechat");
            notQQ = json.optString("not_qq");
        }

        private static JSONObject part(JSONObject json, String name) {
            JSONObject part = json.optJSONObject(name);
            return part != null ? part : new JSONObject();
        }

        private static ArrayList<ItemEntity> items(JSONObject part, String name) {
            ArrayList<ItemEntity> items = new ArrayList<>();
            JSONArray array = part.optJSONArray(name);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                items.add(new ItemEntity(item.optString("func"), item.optString("name")));
            }
            return items;
        }
    }

    /** A channel or tool of the share page: its function ("wxhy", "qq", "make", "save", ...) and name. */
    public static class ItemEntity implements Serializable {
        /**
         * Both fields are Strings, so the entity serializes along with ShareEntity.
         */
        final String func;
        final String name;

        ItemEntity(String func, String name) {
            this.func = func;
            this.name = name;
        }
    }
}
