package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game as the platform knows it, from the "game" part of the SDK's remote config: its oauth
 * client id, its name, its team, its union (the operator it belongs to) and its distribution channel.
 */
public class GameInfo {
    /**
     * Empty strings, never null, before parse(); optString also gives empty strings for missing
     * keys.
     */
    public String clientId = "";
    public String gameName = "";
    public String team = "";
    public String union = "";
    public String channel = "";
    /** The game's folder name, which names the files the SDK keeps for it. */
    public String gameDir = "";

    public void parse(JSONObject json) {
        clientId = json.optString("client_id");
        gameName = json.optString("game_name");
        team = json.optString("team");
        union = json.optString("union");
        channel = json.optString("channel");
        // An empty game_dir leaves the name of the game's files empty.
        gameDir = json.optString("game_dir");
    }
}
