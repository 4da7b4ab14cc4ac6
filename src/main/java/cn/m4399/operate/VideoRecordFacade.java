/*
 * Static entry points that forward to the RecordContainer singleton. isRecording returns
 * isSupported, isVisible returns isFirstEnter, startRecord opens the publish dialog and
 * setShareUrl passes the URL to markStatus.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.container.RecordContainer;

public class VideoRecordFacade {
  public static void showRecord(Activity ctx) {
    container().showMenuAfterCheck(ctx);
  }

  public static void saveRecordIfRunning() {
    // Saves only while the state is STATE_RECORDING; in any other state nothing happens.
    if (container().getState() == RecordContainer.STATE_RECORDING) {
      FileUtils.save(RecordContainer.getInstance().storage.prepareVideoFile(false));
    }
  }

  private static RecordContainer container() {
    return RecordContainer.getInstance();
  }

  public static boolean isRecording() {
    return container().isSupported();
  }

  public static boolean isVisible() {
    return container().isFirstEnter();
  }

  public static void startRecord(Activity ctx, String name, ResultCallback<Void> resultCallback) {
    container().showPublishDialog(ctx, name, resultCallback);
  }

  public static void setShareUrl(String shareUrl) {
    container().markStatus(shareUrl);
  }
}
