/*
 * Fetches and loads a native ffmpeg library that matches the device's CPU ABI. startLoad runs at
 * most once per instance. If an earlier loader in the process already loaded the library, it
 * reports success at once. Otherwise it sends a signed request that includes the stored md5. A
 * reply is trusted only when its sign, decrypted with the embedded RSA public key, equals its md5.
 * A trusted reply then starts either a download to an ABI- and md5-specific file or a load of the
 * stored copy. The stored path, URL, md5 and time live in Prefs through FfmpegStore. Network or
 * download failures lead to a retry dialog, and final failures reach the callback as a result with
 * code 3.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import cn.m4399.operate.Crypto;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResponseValidator;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.RequestSigner;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ProgressCallback;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.video.edit.ui.ProgressBarDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class FfmpegLoader {
    /**
     * Server endpoint for library info. It is also sent as the Referer header on the library
     * download.
     */
    private static final String ABI_LOAD_URL = "https://api.example/openapiv2/abiLoad-get.html";

    /**
     * PEM text. buildPublicKey strips the marker lines and newlines before Base64 decoding.
     */
    private static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n" +
            "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n" +
            "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n" +
            "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n" +
            "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n" +
            "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n" +
            "6QIDAQAB" +
            "\n-----END PUBLIC KEY-----";

    private static final String appKey = "YOUR_SIGN_KEY";
    /**
     * Static, so it is shared by every loader in the process. Once it is true, startLoad skips the
     * network entirely.
     */
    private static final AtomicBoolean soLoaded = new AtomicBoolean(false);

    /**
     * Maps Build.CPU_ABI names to the server's type codes. An ABI missing from this map fails with
     * the unsupported-ABI message.
     */
    private static final Map<String, String> abiCodes;

    private final Activity activity;
    private final ResultCallback<Void> callback;

    /**
     * Per-instance guard. A second startLoad on the same loader does nothing, even after a
     * failure.
     */
    private final AtomicBoolean loadStarted = new AtomicBoolean(false);
    /**
     * Holds no fields of its own and reads and writes shared Prefs keys, so every instance sees
     * the same record.
     */
    private final FfmpegStore store = new FfmpegStore();

    /**
     * Accessed under the instance lock. It is null until createProgressDialog runs and again after
     * dismissProgressDialog.
     */
    private ProgressBarDialog progressDialog;
    /**
     * Non-null only while the retry dialog is on screen. Its dismiss listener sets it back to
     * null.
     */
    private ConfirmDialog upgradeDialog;

    static {
        abiCodes = new LinkedHashMap<>();

        abiCodes.put("armeabi", "1");

        abiCodes.put("armeabi-v7a", "2");

        abiCodes.put("arm64-v8a", "3");

        abiCodes.put("x86", "4");
    }

    public FfmpegLoader(Activity activity, ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Checks the stored path against the stored md5 before loading. A file that fails the hash
     * check is deleted and its record wiped, then failure is reported directly with no retry
     * dialog.
     */
    private void loadLocalSo() {
        String localSoPath = store.getPath();
        String md5 = store.getMd5();
        if (Logger.isEnabled()) {
            Logger.debug("load local so: %s %s", localSoPath, md5);
        }

        if (isLocalValid(localSoPath, md5)) {
            if (loadLibrary(localSoPath)) {
                onLoadSuccess();
            } else {
                notifyLoadFailure();
            }
        } else {
            if (Logger.isEnabled()) {
                Logger.info("local so file corruption");
            }

            clearLocalSo();
            notifyLoadFailure();
        }
    }

    /**
     * Re-shows the progress dialog after the retry dialog closes. It does nothing if no progress
     * dialog exists.
     */
    private synchronized void showProgressDialog() {
        if (null != progressDialog) {
            progressDialog.show();
        }
    }

    /**
     * Deletes the file only when a path is stored, then resets all four Prefs entries to empty or
     * 0. After this, hasLocalSo returns false.
     */
    private void clearLocalSo() {
        String path = store.getPath();
        if (DateFormatter.allNotEmpty(path)) {
            FileUtils.delete(path);
        }
        store.setPath("");
        store.setDownloadUrl("");
        store.setMd5("");
        store.setUpgradeTime(0);
    }

    private void onLoadSuccess() {
        if (Logger.isEnabled()) {
            Logger.info("ffmpeg dynamic load success");
        }

        callback.onResult(AlResult.OK);
    }

    /**
     * Builds the dialog once and only for a valid activity. If the retry dialog is up, showing is
     * deferred: that dialog's dismiss listener calls showProgressDialog. The 0 to 100 range holds
     * until updateProgress replaces it with download totals.
     */
    public synchronized void createProgressDialog() {
        if (null == progressDialog) {
            if (ActivityChecker.isValid(activity)) {
                AbsDialog.Builder builder = new AbsDialog.Builder()
                        .setLayout(ResUtil.layout("m4399_ope_progress_dialog"))
                        .setWidth(ResUtil.dimen("m4399_dialog_width_304"))
                        .setTheme(ResUtil.style("m4399.Theme.Dialog.Base"))
                        .setCancelable(false)
                        .setTitle(ResUtil.string("m4399_ope_loading"));

                progressDialog = new ProgressBarDialog(activity, builder) {
                    @Override
                    protected void initView() {
                        super.initView();
                        this.setMax(100);
                        this.setProgress(0);
                    }
                };
                if (null == upgradeDialog) {
                    progressDialog.show();
                }
            } else {
                Logger.debug("activity no valid");
            }
        }
    }

    /**
     * Entry point. The compare-and-set flips loadStarted only for the first caller, so concurrent
     * or repeated calls fall through.
     */
    public void startLoad() {
        // Cannot be reentrant.
        if (loadStarted.compareAndSet(false, true)) {
            if (soLoaded.get()) {
                onLoadSuccess();
                return;
            }

            requestAbiInfo();
        }
    }

    /**
     * Generic failure used after a refused retry or a bad local file. It is reported with code 3
     * through reportFailure.
     */
    private void notifyLoadFailure() {
        reportFailure("failure");
    }

    /**
     * Removes the PEM markers and line breaks, decodes the Base64 body, and parses it as an X.509
     * RSA public key.
     */
    private PublicKey buildPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        String base64 = PUBLIC_KEY.replaceAll("(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)", "");
        byte[] keyBytes = Base64.decode(base64, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Sets the field to null after dismissing, so a later createProgressDialog builds a fresh
     * dialog.
     */
    public synchronized void dismissProgressDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Build.CPU_ABI gives only the primary ABI. The stored md5 (empty when nothing is saved) lets
     * the server decide isUpgrade. Signing happens after every parameter is put, and the signed
     * map replaces the original.
     */
    private void requestAbiInfo() {
        String abi = Build.CPU_ABI;
        String abiCode = abiCodeOf(abi);
        if (null != abiCode) {
            Map<String, String> pairs = new HashMap<>();
            pairs.put("device",
                    AccountProvider.getInstance().getDevice());
            pairs.put("state", AccountProvider.getInstance().getUser().state);
            pairs.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
            pairs.put("type", abiCode);
            pairs.put("md5", store.getMd5());

            pairs = RequestSigner.sign(ABI_LOAD_URL, pairs, appKey);

            HttpClient.getInstance().url(ABI_LOAD_URL).params(pairs).request(FfmpegInfo.class, new ResultCallback<FfmpegInfo>() {
                @Override
                public void onResult(AlResult<FfmpegInfo> result) {
                    // A failed request or a sign that does not match md5 both fall back to
                    // prepareLibrary rather than failing outright.
                    if (result.success() && verifySignature(result.data())) {
                        FfmpegInfo ffmpegInfo = result.data();
                        if (ffmpegInfo.isUpgrade()) {
                            // 需要更新 so, 开始下载.
                            String path = soFile(activity,
                                    abi,
                                    ffmpegInfo.getMd5()
                            ).getPath();

                            downloadLibrary(ffmpegInfo.getUrl(), path, ffmpegInfo.getMd5());
                        } else {
                            // 不需要更新, 尝试加载本地 so.
                            loadLocalSo();
                        }
                    } else {
                        prepareLibrary();
                    }
                }
            });
        } else {
            // Reached for any ABI not in abiCodes, such as x86_64. It fails without contacting the
            // server.
            String errorInfo = ResUtil.getString(ResUtil.string("m4399_ope_video_edit_not_support_abi"));
            reportFailure(errorInfo);
        }
    }

    /**
     * Sets the process-wide flag so that later startLoad calls on any instance succeed
     * immediately.
     */
    private void markLoaded(String path) {
        soLoaded.set(true);
    }

    /**
     * Used when no trusted server answer is available. A stored copy that passes the md5 check is
     * loaded. Otherwise the user may retry the whole info request.
     */
    private void prepareLibrary() {
        // 检查是否存在本地版本.
        if (hasLocalSo()) {
            loadLocalSo();
        } else {
            showRetryDialog(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (result.success()) {
                        requestAbiInfo();
                    } else {
                        notifyLoadFailure();
                    }
                }
            });
        }
    }

    /**
     * For example, "arm64-v8a" gives "3" and an unlisted name gives null.
     */
    private String abiCodeOf(String abi) {
        if (abiCodes.containsKey(abi)) {
            return abiCodes.get(abi);
        }
        return null;
    }

    /**
     * Receives the download's current and total amounts and narrows both longs to int for the
     * progress bar.
     */
    private synchronized void updateProgress(long progress, long max) {
        if (null != progressDialog) {
            progressDialog.setMax((int) max);
            progressDialog.setProgress((int) progress);
        }
    }

    /**
     * Offers the user a retry of the same URL, path and md5. Declining ends with
     * notifyLoadFailure.
     */
    private void retryDownload(final String downloadUrl, final String localPath, final String md5) {
        showRetryDialog(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    downloadLibrary(downloadUrl, localPath, md5);
                } else {
                    notifyLoadFailure();
                }
            }
        });
    }

    /**
     * Only one retry dialog exists at a time. A call made while one is showing returns without
     * ever invoking its callback. With an invalid activity, the callback gets BAD immediately.
     */
    private synchronized void showRetryDialog(final ResultCallback<Void> resultCallback) {
        if (null != upgradeDialog) {
            return;
        }

        if (ActivityChecker.isValid(activity)) {
            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .setWidth(ResUtil.dimen("m4399_dialog_width_304"))
                    .setTitle(ResUtil.string("m4399_ope_video_edit_upgrade_library_failure_title"))
                    .setCancelable(false)
                    .setPositive(ResUtil.string("m4399_action_retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing fires the dismiss listener, which clears upgradeDialog
                            // and re-shows the progress dialog.
                            dialog.dismiss();

                            resultCallback.onResult(AlResult.OK);
                        }
                    })
                    .setNegative(ResUtil.string("m4399_action_close"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            resultCallback.onResult(AlResult.BAD);
                        }
                    });

            int message = ResUtil.string("m4399_ope_video_edit_upgrade_library_failure_message");
            upgradeDialog = new ConfirmDialog(activity, builder, message);
            upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    upgradeDialog = null;

                    showProgressDialog();
                }
            });
            upgradeDialog.show();
        } else {
            Logger.debug("activity no valid");

            resultCallback.onResult(AlResult.BAD);
        }
    }

    /**
     * Downloads to localPath with the expected md5, forwarding progress[0] and progress[1] to the
     * bar. On success the record is saved and the library loaded. An md5 mismatch deletes the file
     * before retrying, while other errors retry and leave it in place.
     */
    private void downloadLibrary(final String downloadUrl, final String localPath, final String md5) {
        new DownloadTask(new ProgressCallback<Void>() {
            @Override
            public void onProgress(long... progress) {
                super.onProgress(progress);

                updateProgress(progress[0], progress[1]);
            }

            @Override
            public void onResult(AlResult<Void> result) {
                super.onResult(result);

                boolean success = result.success();
                // The md5 mismatch is recognised by comparing the result message with the
                // localized md5 error string.
                boolean hasError = ResUtil.getString(ResUtil.string("m4399_download_error_md5"))
                        .equals(result.message());
                if (success && !hasError) {
                    // 保存已下载的信息
                    saveDownloaded(downloadUrl, localPath, md5);
                    // 下载成功后, 尝试加载本地 so.
                    loadLocalSo();
                } else {
                    if (hasError) {
                        FileUtils.delete(localPath);
                    }

                    retryDownload(downloadUrl, localPath, md5);
                }
            }
        }, Collections.singletonMap("Referer", ABI_LOAD_URL)).execute(downloadUrl, localPath, md5);
    }

    /**
     * Decrypt {@code sData}.
     *
     * @param sData data to be decrypted.
     * @return {@code byte[]} decrypted data.
     */
    public byte[] rsaDecrypt(byte[] sData) throws NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
            InvalidKeyException {
        // Decrypting with the public key recovers what the server produced with its private key,
        // which is how verifySignature checks the reply.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, buildPublicKey());

        return cipher.doFinal(sData);
    }

    /**
     * The Base64 sign is decrypted and read as UTF-8, and must equal the reply's md5. Any
     * exception, such as an empty sign or bad padding, is logged and yields false.
     */
    private boolean verifySignature(FfmpegInfo ffmpegInfo) {
        boolean ok = false;
        try {
            byte[] sign = rsaDecrypt(Base64.decode(ffmpegInfo.getSign(), Base64.DEFAULT));
            String dataAfterEncryptByPrivateKey = new String(sign, "UTF-8");
            ok = dataAfterEncryptByPrivateKey.equals(ffmpegInfo.getMd5());
        } catch (Throwable e) {
            Logger.error(e);
        }
        return ok;
    }

    /**
     * Directory is filesDir/STORAGE_DIR/ffmpeg, created when it is absent.
     */
    private File soFile(Context context, String abi, String md5) {
        File soRootDir = new File(new File(context.getFilesDir(), AccountProvider.STORAGE_DIR), "ffmpeg");
        FileUtils.mkdirs(soRootDir);
        return new File(soRootDir,
                String.format("ffmpeg_%s_%s.so", abi, md5)
        );
    }

    /**
     * An empty path or md5 returns false before any hashing. Otherwise the file's hash must match
     * md5.
     */
    private boolean isLocalValid(String localPath, String md5) {
        return DateFormatter.allNotEmpty(localPath)
                && DateFormatter.allNotEmpty(md5)
                && Crypto.checkMd5(localPath, md5);
    }

    private boolean hasLocalSo() {
        return isLocalValid(store.getPath(), store.getMd5());
    }

    /**
     * The old record and its file are removed first, then the new path, URL, md5 and current time
     * are written.
     */
    private void saveDownloaded(String downloadUrl, String localPath, String md5) {
        // 清除旧的信息, 并保存下载成功后的信息.
        clearLocalSo();
        store.setPath(localPath);
        store.setDownloadUrl(downloadUrl);
        store.setMd5(md5);
        store.setUpgradeTime(System.currentTimeMillis());
    }

    /**
     * System.load requires an absolute path. Any Throwable, such as a link error, is logged and
     * turned into false.
     */
    private boolean loadLibrary(String path) {
        try {
            System.load(path);

            markLoaded(path);

            return true;
        } catch (Throwable t) {
            Logger.error(t);
        }
        return false;
    }

    private void reportFailure(String err) {
        if (Logger.isEnabled()) {
            Logger.debug("ffmpeg dynamic load failure: %s", err);
        }
        callback.onResult(new AlResult<>(3, false, err));
    }

    /**
     * Thin wrapper over Prefs. Every value is stored as a string, including the upgrade time in
     * epoch milliseconds.
     */
    private static class FfmpegStore {
        private static final String DOWNLOAD_URL_KEY = "ffmpeg_so_download_url";
        private static final String MD5_KEY = "ffmpeg_so_md5";
        private static final String PATH_KEY = "ffmpeg_so_path";
        private static final String UPGRADE_TIME_KEY = "ffmpeg_so_upgrade_time";

        public String getDownloadUrl() {
            return Prefs.getString(DOWNLOAD_URL_KEY, "");
        }

        public String getMd5() {
            return Prefs.getString(MD5_KEY, "");
        }

        public String getPath() {
            return Prefs.getString(PATH_KEY, "");
        }

        public long getUpgradeTime() {
            // Defaults to "0" when unset. Long.parseLong throws NumberFormatException if a
            // non-numeric string was stored.
            return Long.parseLong(Prefs.getString(UPGRADE_TIME_KEY, "0"));
        }

        public void setDownloadUrl(String downloadUrl) {
            Prefs.putString(DOWNLOAD_URL_KEY, downloadUrl);
        }

        public void setMd5(String md5) {
            Prefs.putString(MD5_KEY, md5);
        }

        public void setPath(String path) {
            Prefs.putString(PATH_KEY, path);
        }

        public void setUpgradeTime(long upgradeTime) {
            Prefs.putString(UPGRADE_TIME_KEY, String.valueOf(upgradeTime));
        }
    }

    /**
     * Parsed form of the library-info reply, produced by HttpClient through the ResponseParser
     * methods.
     */
    private static class FfmpegInfo implements ResponseParser {
        private String md5;
        private String url;
        private boolean upgrade;
        private String time;
        private String sign;

        public boolean isUpgrade() {
            return upgrade;
        }

        public String getMd5() {
            return md5;
        }

        public String getSign() {
            return sign;
        }

        public String getTime() {
            return time;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean isSuccess(int code, JSONObject content) {
            // The reply is accepted only when it validates against code 200 in the "code" field
            // and has a "result" entry.
            return new ResponseValidator().expect(200, "code")
                    .require("result")
                    .validate(content);
        }

        @Override
        public void parse(JSONObject content) {
            // Missing fields become empty strings. isUpgrade is true only for the value 1, so a
            // missing field or a value such as 2 means no upgrade.
            md5 = content.optString("md5");
            url = content.optString("url");
            upgrade = (content.optInt("isUpgrade", 0) == 1);
            time = content.optString("time");
            sign = content.optString("sign");
        }
    }
}
