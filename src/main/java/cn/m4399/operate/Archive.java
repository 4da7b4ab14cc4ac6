package cn.m4399.operate;

/** One cloud save slot of a player: its index, title, last update time and, when fetched, its data. */
public class Archive {
    public final int index;
    public final String title;
    public final int updateTime;
    public final String data;

    public Archive(int index, String title, int updateTime, String data) {
        this.index = index;
        this.title = title;
        this.updateTime = updateTime;
        this.data = data;
    }
}
