package cn.m4399.operate;

import android.app.Activity;

/**
 * Screen recording as the user center reaches it: the same as {@link VideoRecordFacade}, whether
 * the device can record its screen and the start of a recording, which opens the recording menu.
 */
public class ScreenRecorder {

    public static boolean isSupported() {
        return VideoRecordFacade.isRecording();
    }

    /**
     * A pass-through: the user center keeps no recording state of its own.
     */
    public static void start(Activity activity) {
        VideoRecordFacade.showRecord(activity);
    }
}
