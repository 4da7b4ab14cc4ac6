/*
 * Turns the values read from the login layout XML into styling for the one-tap login page. It
 * feeds them into one builder object that this instance holds for its whole life. configure must
 * run first: it fills the attr objects from the layout, then applies theme, phone, label and
 * button, progress dialog, privacy and title bar settings in that order. attachExtendView later
 * inflates the same layout again and takes out the extension container. It places the container
 * below the login button using the parsed button values, passes it to the same builder and returns
 * that builder.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.AuthConfig;
import cn.m4399.operate.AuthViewStyler;
import cn.m4399.operate.ProtocolText;
import cn.m4399.operate.support.ResUtil;

import com.cmic.gen.sdk.view.a.b;
import com.cmic.gen.sdk.view.f;

import org.json.JSONObject;

public class CmAuthPage {
    /**
     * These attr objects start empty; the fields that the setup methods read only hold layout
     * values once configure has called attrParser.
     */
    final PhoneAttr phoneAttr = new PhoneAttr();
    final LoginButtonAttr loginButtonAttr = new LoginButtonAttr();
    final LabelAttr labelAttr = new LabelAttr();
    final PrivacyCheckBoxAttr privacyCheckBoxAttr = new PrivacyCheckBoxAttr();
    final PrivacyTextAttr privacyTextAttr = new PrivacyTextAttr();
    final TitleAttr titleAttr = new TitleAttr();
    final DialogAttr dialogAttr = new DialogAttr();
    private final AttrParser attrParser = new AttrParser();
    private final com.cmic.gen.sdk.view.a.b builder = new b();

    /**
     * Every setup call below reads attr fields, so parsing must come first. A second call on the
     * same instance appends the privacy links again, because applyPrivacy only adds to its list.
     */
    public void configure(AuthConfig config) {
        final int layoutRes = config.getLayoutId();
        // titleAttr is not parsed here; setupTitleBar loads it from its own XML.
        attrParser.parseLayout(
                layoutRes,
                phoneAttr,
                loginButtonAttr,
                labelAttr,
                dialogAttr,
                privacyCheckBoxAttr,
                privacyTextAttr);

        builder
                // Use full screen theme.
                .e(true)
                .b(true)
                .p(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .b(0x333333, true);

        setupLayout(builder);
        setupLabels(builder);
        setProgressDialog(builder);
        setupPrivacy(builder, config.isPrivacyChecked(), config.getProtocolText());
        setupTitleBar(builder, config.getTitleLayoutId());
    }

    /**
     * The anonymous callback keeps one dialog reference that its two methods share: the first
     * creates and shows the dialog, and the second closes it.
     */
    void setProgressDialog(b builder) {
        builder.a(new f() {
            CmProgressDialog progressDialog;

            @Override
            public void a(Context context, JSONObject data) {
                // Each call builds a new dialog with the parsed dialog style and replaces any
                // reference already held.
                progressDialog = new CmProgressDialog(context, dialogAttr.style);
                progressDialog.show();
            }

            @Override
            public void b(Context context, JSONObject data) {
                // Does nothing when no dialog was created or it has already been closed. Clearing
                // the reference means a later close call also does nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    void setupLayout(b builder) {
        // The phone marginTop is passed twice. It is fixed when PhoneAttr is built, so for a
        // screenHeight of 1920 both calls get 480.
        builder
                .a(phoneAttr.textSize, true)
                .l(phoneAttr.textColor)
                .k(phoneAttr.marginTop)
                .j(phoneAttr.marginTop);
    }

    void setupLabels(b builder) {
        // The side insets add the button margins to the label margins; for example, a button
        // marginLeft of 20 and a label marginLeft of 10 pass 30.
        builder
                .f(labelAttr.textColor).c(loginButtonAttr.background)
                .a(labelAttr.text, labelAttr.textColor, labelAttr.textSize, false)
                .e(loginButtonAttr.marginTop)
                .d(loginButtonAttr.marginTop)
                .d(ViewGroup.LayoutParams.MATCH_PARENT, loginButtonAttr.height)
                .e(
                        loginButtonAttr.marginLeft + labelAttr.marginLeft,
                        loginButtonAttr.marginRight + labelAttr.marginRight);
    }

    void setupPrivacy(b builder, boolean checked, ProtocolText pt) {
        builder
                // checkbox
                .b(privacyCheckBoxAttr.imgChecked)
                .f(privacyCheckBoxAttr.imgUnchecked)
                .a(
                        privacyCheckBoxAttr.imgChecked,
                        privacyCheckBoxAttr.imgUnchecked,
                        16,
                        16)
                .d(checked);
        // privacy
        privacyTextAttr.applyPrivacy(pt);
        // Runs after applyPrivacy, which builds the text, link list and colours read here. Only
        // links 0 to 3 are passed, and an index with no link comes through as an empty string.
        builder
                // privacy
                .a(privacyTextAttr.text,
                        privacyTextAttr.getPrivacyName(0),
                        privacyTextAttr.getPrivacyUrl(0),
                        privacyTextAttr.getPrivacyName(1),
                        privacyTextAttr.getPrivacyUrl(1),
                        privacyTextAttr.getPrivacyName(2),
                        privacyTextAttr.getPrivacyUrl(2),
                        privacyTextAttr.getPrivacyName(3),
                        privacyTextAttr.getPrivacyUrl(3))
                .a(
                        privacyTextAttr.textSize,
                        privacyTextAttr.textColor,
                        privacyTextAttr.getOpColor(),
                        false,
                        false)
                // privacy color
                .c(privacyTextAttr.textColor, privacyTextAttr.getApColor());
        // The toast text is looked up by resource name each time this runs.
        builder
                .f(16, 16)
                .o(24)
                .c(0)
                // toast
                .a(ResUtil.getString(ResUtil.string("umcsdk_privacy_unchecked_toast")))
                .c(false);
    }

    /**
     * Loads the title sizes from the given layout before passing them on, so a failed parse leaves
     * titleSize and titleColor at their earlier values.
     */
    void setupTitleBar(b builder, int xml) {
        titleAttr.loadXml(xml);
        builder.a(ResUtil.layout("umcsdk_title_layout"), "ct_account_webview_return")
                .i(titleAttr.titleSize)
                .h(titleAttr.titleColor);
    }

    /**
     * Must follow configure, because the top margin comes from the parsed loginButtonAttr values.
     * If the container is missing, bindViews returns false, or the params lack margins, the
     * builder is returned without the view.
     */
    public b attachExtendView(Activity activity, AuthConfig config) {
        // Inflating with a null root gives a fresh tree, separate from anything configure used;
        // findViewById returns null when the layout has no container with that id.
        FrameLayout v = (FrameLayout) ((ViewGroup) activity.getLayoutInflater().inflate(config.getLayoutId(), null))
                .findViewById(ResUtil.id("ct_account_extend_view_container"));
        if (v != null) {
            // Android throws IllegalStateException when a view that still has a parent is added
            // elsewhere, so the container is detached from its inflated tree first.
            ViewParent parent = v.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v);
            }

            if (AuthViewStyler.bindViews(v, config.getExtension())) {
                final ViewGroup.LayoutParams lpa = v.getLayoutParams();
                if (lpa instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lpa;
                    // Puts the view 24 below the bottom of the login button: with marginTop 564
                    // and height 42, 630 goes to DimenUtil.toPx.
                    mlp.topMargin =
                            DimenUtil.toPx(loginButtonAttr.marginTop + loginButtonAttr.height + 24);
                    mlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    v.setLayoutParams(mlp);

                    // Below API 23 the offset moves from the view's margin to padding on a
                    // full-size RelativeLayout wrapper.
                    if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
                        RelativeLayout parental = new RelativeLayout(activity);
                        parental.setLayoutParams(
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                        // Place the view under the login button: the padding, not the margin.
                        parental.setPadding(0, mlp.topMargin, 0, 0);
                        // The wrapper's padding now carries the offset, so a margin left in place
                        // would push the view down a second time.
                        mlp.topMargin = 0;
                        parental.addView(v, mlp);

                        builder.a(parental);
                    } else {
                        builder.a(v);
                    }
                }
            }
        }
        // The same builder instance that configure filled.
        return builder;
    }
}
