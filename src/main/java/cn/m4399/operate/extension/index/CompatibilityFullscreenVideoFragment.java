package cn.m4399.operate.extension.index;

import android.net.Uri;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Plays the video at the "VIDEO_URL" argument natively over the whole screen, for pages whose
 * own full-screen video does not work in the web view. Back closes it.
 */
public class CompatibilityFullscreenVideoFragment extends AbsFragment {

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_ope_compat_fullscreen_video_fragment");
    }

    @Override
    protected void initView() {
        // Set on the host activity's window, so it hides the status bar for as long as that
        // activity lives.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        VideoView video = findView(ResUtil.id("m4399_ope_id_video_view"));
        video.setMediaController(new MediaController(getActivity()));
        // Without arguments or a VIDEO_URL this throws NullPointerException.
        video.setVideoURI(Uri.parse(getArguments().getString("VIDEO_URL")));
        video.start();
    }
}
