package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own view of a player: what the oauth answer says about the account, kept in memory by
 * {@link AccountProvider} and saved in Prefs. A model with no uid or state is "nobody".
 */
public class UserModel implements Serializable {
    public String uid;
    public String name;
    public String nick;
    public String avatar;
    public String state;
    public String accessToken;
    public String greeting;
    public String accountType;
    public String server;
    public int level;
    public int idCardState;
    public int validateState;
    public int phoneBound;

    /** A logged-in user has a uid and a login state. */
    public boolean isValid() {
        // Empty counts as absent. parse reads a missing uid or state as "", so such a user is
        // invalid.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    /** The public user handed to the game. */
    public User toUser() {
        // The game gets only the uid, name and state.
        return new User(uid, name, state);
    }

    public void setServer(String server) {
        this.server = server;
    }

    /** Reads the user part of an oauth answer (or a saved user). */
    public void parse(JSONObject json) {
        // Missing fields read as "" or 0, so a parse replaces every earlier value.
        uid = json.optString("uid");
        name = json.optString("name");
        nick = json.optString("nick");
        avatar = json.optString("avatar");
        state = json.optString("state");
        accessToken = json.optString("access_token");
        greeting = json.optString("greeting");
        accountType = json.optString("account_type");
        server = json.optString("server");
        level = json.optInt("level");
        idCardState = json.optInt("idcard_state");
        validateState = json.optInt("validate_state");
        phoneBound = json.optInt("phone_bound");
    }

    /** The form {@link #parse(JSONObject)} reads back, for saving. */
    JSONObject toJson() {
        // After a parse the strings are "" and not null, and they are saved that way. Only fields
        // that were never set are left out.
        Map<String, Object> fields = new HashMap<>();
        fields.put("uid", uid);
        fields.put("name", name);
        fields.put("nick", nick);
        fields.put("avatar", avatar);
        fields.put("state", state);
        fields.put("access_token", accessToken);
        fields.put("greeting", greeting);
        fields.put("account_type", accountType);
        fields.put("server", server);
        fields.put("level", level);
        fields.put("idcard_state", idCardState);
        fields.put("validate_state", validateState);
        fields.put("phone_bound", phoneBound);
        // Absent fields stay absent, so they read back as empty.
        fields.values().removeAll(Collections.singleton(null));
        return new JSONObject(fields);
    }
}
