/*
 * Sends list, save and get requests for cloud save slots and turns the replies into Archive
 * objects. Each request puts the game key, certificate hash, version, user and state, plus fields
 * for that call, into a JSON object. That object is encrypted with the session AES key and posted
 * along with the RSA-wrapped key and IV. Replies are checked against the server's signature,
 * decrypted with the same key and IV, and parsed. One ArchiveCrypto is made per instance, so every
 * request from an instance shares one key and IV.
 */
package cn.m4399.operate.cloud.archive;

import android.util.Base64;

import cn.m4399.operate.Archive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.HttpClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For requesting Cloud Archive using server's rest api.
 */
public class ArchiveApi {

    private static final String ARCHIVE_BASE_URL = "https://archive.service.example/archive/api/";
    private static final String LIST_URL = ARCHIVE_BASE_URL + "list";
    private static final String SAVE_URL = ARCHIVE_BASE_URL + "save";
    private static final String GET_URL = ARCHIVE_BASE_URL + "get";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Made once in the constructor; replies are decrypted with the same key and IV it sent as es
     * and eiv.
     */
    private final ArchiveCrypto crypto;

    /**
     * A key string that cannot be parsed, or RSA wrapping that fails, surfaces here as a
     * GeneralSecurityException.
     */
    public ArchiveApi(String publicKey) throws GeneralSecurityException {
        crypto = new ArchiveCrypto(publicKey);
    }

    /**
     * Encoded with the DEFAULT flag, so the Base64 text may contain line breaks.
     */
    private String encrypt(String data) throws GeneralSecurityException {
        byte[] encrypted = crypto.encryptAes(data.getBytes(UTF8));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * The signature covers the UTF-8 bytes of the Base64 text as received, so it is checked before
     * decoding; decryption only runs after it passes, and a mismatch throws SignatureException.
     */
    private JSONObject decryptResponse(SignedPayload data) throws GeneralSecurityException,
            JSONException {
        String message = data.getData();
        String signature = data.getSignature();
        byte[] bytesMessage = message.getBytes(UTF8);
        byte[] cipherText = Base64.decode(message, Base64.DEFAULT);
        byte[] bytesOfSignature = Base64.decode(signature, Base64.DEFAULT);
        if (!crypto.verifySignature(bytesMessage, bytesOfSignature)) {
            throw new SignatureException(ResUtil.getString(ResUtil.stringId("m4399_cloud_archive_signature_error")));
        }
        byte[] plainText = crypto.decryptAes(cipherText);
        String plainString = new String(plainText, UTF8);

        return new JSONObject(plainString);
    }

    public List<Archive> listArchives(ArchiveQuery query) throws GeneralSecurityException,
            JSONException, CloudArchiveResponseFailedException, IOException {
        // Assemble parameters
        JSONObject reqJo = new JSONObject();
        // The identity fields travel only inside the encrypted data.
        reqJo.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", IdentityVerifier.certHash())
                .put("version", IdentityVerifier.version())
                .put("uid", query.uid)
                .put("state", query.state);

        Map<String, String> params = new HashMap<>();
        // The game key is also sent in clear, next to the encrypted copy inside data.
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        // es and eiv let the server recover the AES key and IV needed to read data.
        params.put("es", crypto.getEncryptedKey());
        params.put("eiv", crypto.getEncryptedIv());
        params.put("data", encrypt(reqJo.toString()));

        AlResult<SignedPayload> result = HttpClient.getInstance()
                .url(LIST_URL).params(params).execute(SignedPayload.class);
        if (!result.success()) {
            // throwResponseError always throws, so the next line only runs on a successful result.
            throwResponseError(result);
        }
        // List entries carry no data; getArchive is needed to read a slot's content.
        return parseArchiveList(decryptResponse(result.data()));
    }

    public void saveArchive(ArchiveQuery query, Archive archive) throws GeneralSecurityException,
            JSONException, CloudArchiveResponseFailedException, IOException {
        // Assemble parameters
        JSONObject reqJo = new JSONObject();
        // Besides the common fields, save sends the slot index, title and data.
        reqJo.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", IdentityVerifier.certHash())
                .put("version", IdentityVerifier.version())
                .put("uid", query.uid)
                .put("state", query.state)
                .put("index", archive.index)
                .put("title", archive.title)
                .put("data", archive.data);

        Map<String, String> params = new HashMap<>();
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("es", crypto.getEncryptedKey());
        params.put("eiv", crypto.getEncryptedIv());
        params.put("data", encrypt(reqJo.toString()));

        AlResult<SignedPayload> result = HttpClient.getInstance().url(SAVE_URL).params(params)
                .execute(SignedPayload.class);
        // Only success is checked; the reply body is not read.
        if (!result.success()) {
            throwResponseError(result);
        }
    }

    public Archive getArchive(ArchiveQuery query, int index) throws GeneralSecurityException,
            JSONException, CloudArchiveResponseFailedException, IOException {
        // Assemble parameters
        JSONObject reqJo = new JSONObject();
        // The index selects which slot is fetched.
        reqJo.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", IdentityVerifier.certHash())
                .put("version", IdentityVerifier.version())
                .put("uid", query.uid)
                .put("state", query.state)
                .put("index", index);

        Map<String, String> params = new HashMap<>();
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("es", crypto.getEncryptedKey());
        params.put("eiv", crypto.getEncryptedIv());
        params.put("data", encrypt(reqJo.toString()));

        AlResult<SignedPayload> result = HttpClient.getInstance().url(GET_URL).params(params)
                .execute(SignedPayload.class);
        if (!result.success()) {
            throwResponseError(result);
        }
        return parseArchive(decryptResponse(result.data()));
    }

    private void throwResponseError(AlResult<SignedPayload> error) throws IOException,
            CloudArchiveResponseFailedException {
        // A network failure becomes an IOException with a local message; any other failure keeps
        // the server's code and message.
        if (error.isNetworkError()) {
            throw new IOException(ResUtil.getString(ResUtil.stringId("m4399_cloud_archive_network_error")));
        } else {
            throw new CloudArchiveResponseFailedException(error.code(), error.message());
        }
    }

    public List<Archive> parseArchiveList(JSONObject json) throws JSONException {
        List<Archive> archiveList = new ArrayList<>();
        // A missing list key throws JSONException; an empty array gives an empty list.
        JSONArray archiveJsonArray = json.getJSONArray("list");

        for (int i = 0; i < archiveJsonArray.length(); i++) {
            JSONObject jsonObject = archiveJsonArray.getJSONObject(i);
            // Each entry needs index, title and updateTime; one missing key fails the whole list.
            int index = jsonObject.getInt("index");
            String title = jsonObject.getString("title");
            int updateTime = jsonObject.getInt("updateTime");
            Archive ac = new Archive(index, title, updateTime, null);
            archiveList.add(ac);
        }

        return archiveList;
    }

    public Archive parseArchive(JSONObject json) throws JSONException {
        int index = json.getInt("index");
        String title = json.getString("title");
        int updateTime = json.getInt("updateTime");
        // Unlike list entries, a single archive must include data, or JSONException is thrown.
        String data = json.getString("data");

        return new Archive(index, title, updateTime, data);
    }
}
