/*
 * Binds a video row, taking the thumbnail from the static cache shared with BaseVideoListFragment
 * or decoding it from its file, and showing the duration formatted by storage; DraftItemHolder
 * calls these methods first and then adds its own fields.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.VideoRecord;

class VideoItemHolder extends ItemHolder<VideoRecord> {
    private ImageView thumbnail;
    private TextView  duration;

    @Override
    protected void findViews(View itemView) {
        thumbnail = (ImageView) itemView.findViewById(ResUtil.getId("m4399_record_video_thumbnail"));
        duration = (TextView) itemView.findViewById(ResUtil.getId("m4399_record_video_item_duration"));
    }

    @Override
    protected void bind(int position, VideoRecord item) {
        // Set thumbnail and duration of the video. Cache the thumbnail using LruCache.
        if (BaseVideoListFragment.thumbnailCache == null) {
            // The cache is null after a list fragment's onDestroy, so it is rebuilt here when
            // first needed.
            BaseVideoListFragment.initThumbnailCache();
        }

        Bitmap thumbnailCache = BaseVideoListFragment.thumbnailCache.get(item.getThumbnailPath());

        // On a miss the file is decoded with the shared sample size; on a hit the bitmap is read
        // from the cache a second time.
        if (thumbnailCache == null) {
            // Decode from the specified file path.
            thumbnailCache = BitmapFactory.decodeFile(item.getThumbnailPath(),
                    BaseVideoListFragment.decodeOptions);
        } else {
            thumbnailCache = BaseVideoListFragment.thumbnailCache.get(item.getThumbnailPath());
        }

        // A failed decode, such as a missing file, returns null and is not cached, so it is tried
        // again on the next bind, and the image is cleared for now.
        if (thumbnailCache != null) {
            BaseVideoListFragment.thumbnailCache.put(item.getThumbnailPath(), thumbnailCache);
        }
        thumbnail.setImageBitmap(thumbnailCache);

        duration.setText(RecordContainer.getInstance().storage.formatDuration(item.getDuration()));
    }
}
