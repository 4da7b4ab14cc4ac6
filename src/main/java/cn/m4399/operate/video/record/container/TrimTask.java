/*
 * Runnable holding one trim request, posted by RecordContainer.scheduleTrim. When run, it passes
 * the source path, start offset, kept length in milliseconds and target path to
 * ShareUtil.trimVideo, with a TrimCallback for the result.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.ShareUtil;

class TrimTask implements Runnable {
    final RecordContainer container;
    final String path;
    final long startOffset;
    final long length;
    final String newPath;

    TrimTask(RecordContainer container, String path, long startOffset,
             long length, String newPath) {
        this.container = container;
        this.path = path;
        this.startOffset = startOffset;
        this.length = length;
        this.newPath = newPath;
    }

    @Override
    public void run() {
        ShareUtil.trimVideo(path, startOffset, length, newPath, new TrimCallback(this));
    }
}
