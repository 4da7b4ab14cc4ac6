/*
 * Finishes a trim: on success it deletes the source video and makes a thumbnail for the trimmed
 * file with status 2; on failure it does nothing.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class TrimCallback implements ResultCallback<Void> {
    final TrimTask trim;

    TrimCallback(TrimTask trim) {
        this.trim = trim;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            // 删除原视频
            FileUtils.delete(trim.path);

            // 生成缩略图
            trim.container.storage.generateThumbnail(
                    trim.newPath, 2);
        }
    }
}
