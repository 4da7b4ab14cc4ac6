package cn.m4399.operate;

/**
 * The player as the game sees it, handed over in {@link OperateCenter.OnInitGlobalListener}. A
 * user made with the no-argument constructor is "not logged in": every field is empty.
 */
public class User {
    private final String uid;
    private final String name;
    private final String state;
    private final String accessToken;

    public User() {
        this("", "", "", "");
    }

    public User(String uid, String name, String state, String accessToken) {
        this.uid = uid == null ? "" : uid;
        this.name = name == null ? "" : name;
        this.state = state == null ? "" : state;
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    /** The login state token the game hands its own server to check the login. */
    public String getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "User{uid='" + uid + "', name='" + name + "'}";
    }
}
