/*
 * Fetches a slider puzzle for a phone and device, keeps the puzzle's id, decodes its two Base64
 * pictures and hands them to the callback. Later, verify sends that id with the x where the piece
 * was dropped. The id is the state both calls share, so verify needs a successful load first and
 * concerns the puzzle loaded last. Each outcome reaches the callback through one of its four
 * methods.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONObject;

/**
 * Loads a slider puzzle for the player (its id, the picture with the gap and the piece) and has
 * the platform check where the piece was let go (x on the 544 px wide picture).
 */
class BlockVerifyPresenter {
    /**
     * CaptchaVerifier matches this against the oauth answer's captcha type to open the puzzle, and
     * it is sent back as the result's "type" pair.
     */
    static final String TYPE = "1";
    private static final String PUZZLE_URL = "https://m.api.example/openapiv2/captcha-puzzle.html";
    private static final String CHECK_URL = "https://m.api.example/openapiv2/captcha-puzzle-check.html";

    private final Callback callback;
    private String captchaId;

    interface Callback {
        void onVerified(RetValue result);

        void onPuzzleLoaded(BlockImages data);

        void onLoadFailed(String message);

        void onVerifyFailed(String message);
    }

    BlockVerifyPresenter(Callback callback) {
        this.callback = callback;
    }

    void loadPuzzle(String phone) {
        HttpClient.getInstance().url(PUZZLE_URL).param("phone", phone)
                .param("device", AccountProvider.getInstance().deviceId())
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        if (!result.success()) {
                            callback.onLoadFailed(result.message());
                            return;
                        }
                        JSONObject json = result.data().getJson();
                        // optString gives "" when the answer lacks the key. A later successful
                        // load replaces this id, while a failed one returns before reaching this
                        // line.
                        captchaId = json.optString("captcha_id");
                        BlockImages images = new BlockImages();
                        images.background = BitmapUtils.fromBase64(json.optString("background"));
                        images.block = BitmapUtils.fromBase64(json.optString("block"));
                        callback.onPuzzleLoaded(images);
                    }
                });
    }

    void verify(int x) {
        HttpClient.post().url(CHECK_URL).param("captcha_id", captchaId).param("x", String.valueOf(x))
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        if (result.success()) {
                            // The pairs go out in this order (captcha_id, token, type), because
                            // RetValue keeps them in an insertion-ordered map.
                            callback.onVerified(new RetValue().chain("captcha_id", captchaId)
                                    .chain("token", result.data().getJson().optString("token"))
                                    .chain("type", TYPE));
                        } else if (result.isNetworkError()) {
                            // A network error shows the SDK's own text, and any other failure
                            // shows the server's message.
                            callback.onVerifyFailed(ResUtil.getString(ResUtil.string("m4399_ope_verify_network_err_text")));
                        } else {
                            callback.onVerifyFailed(result.message());
                        }
                    }
                });
    }

}
