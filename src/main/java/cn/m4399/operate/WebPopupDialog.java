package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.component.LinkHandler;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A web page in a popup without a frame of its own: its layout's web view is transparent, so the
 * page's content gives the popup its shape. An ad's image, when set, shows over the page at the
 * layout's size, and a tap on it opens the ad's link.
 */
public class WebPopupDialog extends HtmlDialog {
    private Bitmap image;
    private String link;

    public WebPopupDialog(Activity activity, String url, int scheme, AbsDialog.Builder builder) {
        super(activity, url, scheme, builder);
    }

    /**
     * Call before the views are built. initViews reads both fields once, so a later call changes
     * nothing shown.
     */
    public void setAd(Bitmap image, String link) {
        this.image = image;
        this.link = link;
    }

    @Override
    protected void initViews() {
        super.initViews();
        ImageView ad = (ImageView) findViewById(ResUtil.id("m4399_ope_id_iv_ad"));
        // A null image leaves the ad view empty; the tap handler is set either way.
        ad.setImageBitmap(image);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // link is read at tap time, from the last setAd.
                LinkHandler.open(getOwnerActivity(), null, link);
            }
        });
    }
}
