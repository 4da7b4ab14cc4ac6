package cn.m4399.operate.video.record.storage;

/**
 * A stored recording: the video, its thumbnail, its length in milliseconds, its type (0 my
 * videos, 1 drafts) and the player it belongs to. The database sets the key and the edit time.
 */
public class VideoRecord {
    /**
     * key and editTime stay 0 until the record comes back from a query; save neither reads nor
     * sets them.
     */
    long key;
    final String videoPath;
    final String thumbPath;
    final long duration;
    final int type;
    final String uid;
    long editTime;

    public VideoRecord(String videoPath, String thumbPath, long duration, int type, String uid) {
        this.videoPath = videoPath;
        this.thumbPath = thumbPath;
        this.duration = duration;
        this.type = type;
        this.uid = uid;
    }

    public String getPath() {
        return videoPath;
    }

    public String getThumbnailPath() {
        return thumbPath;
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public long getEditTime() {
        return editTime;
    }

    @Override
    public String toString() {
        return "VideoRecord{key=" + key + ", path=" + videoPath + ", thumb=" + thumbPath
                + ", duration=" + duration + ", type=" + type + ", uid=" + uid + "}";
    }
}
