package cn.m4399.operate.cloud.archive;

/** Whose cloud saves a request is about: the logged-in player's uid and login state. */
public class ArchiveQuery {
    public String uid;
    public String state;
}
