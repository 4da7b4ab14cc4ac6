package cn.m4399.operate;

/**
 * The player as the game sees it, handed over in {@link OperateCenter.OnInitGlobalListener}. A
 * user made with the no-argument constructor is "not logged in": every field is empty.
 */
public class User {
    private final String uid;
    private final String name;
    private final String state;

    public User() {
        // All three fields empty marks the logged-out user.
        this("", "", "");
    }

    public User(String uid, String name, String state) {
        // Null parts become empty strings, so no getter ever returns null.
        this.uid = uid == null ? "" : uid;
        this.name = name == null ? "" : name;
        this.state = state == null ? "" : state;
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
}
