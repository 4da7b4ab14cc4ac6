/*
 * Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk): its auth page. It shows the
 * masked number, the login button, the privacy check box and text (the carrier's clause in place
 * of "$$运营商条款$$") and the extension view from the theme config the app set while the page was
 * being created. Login needs the box checked (else the config's toast); back cancels.
 */
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

public class GenLoginAuthActivity extends Activity {
    public TextView numberView;
    public Button loginButton;
    public CheckBox privacyBox;
    public TextView privacyView;
    private GenAuthnHelper helper;
    private a.b values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = GenAuthnHelper.getInstance(this);
        values = helper.themeConfig() == null ? new a.b() : helper.themeConfig().values;
        // Only a plain vertical list is built here. Unlike the SDK's page, the config's sizes,
        // offsets, margins, check box images and status bar values have no effect.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (values.titleLayout != 0) {
            View title = getLayoutInflater().inflate(values.titleLayout, root, false);
            View back = title.findViewById(getResources().getIdentifier(values.titleReturnId, "id", getPackageName()));
            if (back != null) {
                back.setOnClickListener(v -> onBackPressed());
            }
            root.addView(title);
        }
        numberView = new TextView(this);
        numberView.setText(helper.masked());
        numberView.setTextColor(values.numberColor);
        root.addView(numberView);
        loginButton = new Button(this);
        loginButton.setText(values.loginText);
        loginButton.setTextColor(values.loginTextColor);
        int background = values.loginBackground == null ? 0
                : getResources().getIdentifier(values.loginBackground, "drawable", getPackageName());
        if (background != 0) {
            loginButton.setBackgroundResource(background);
        }
        loginButton.setOnClickListener(v -> login());
        root.addView(loginButton);
        privacyBox = new CheckBox(this);
        privacyBox.setChecked(values.privacyChecked);
        root.addView(privacyBox);
        privacyView = new TextView(this);
        privacyView.setText(values.privacyText == null ? "" : values.privacyText.replace("$$运营商条款$$", "《中国移动认证服务条款》"));
        root.addView(privacyView);
        if (values.extendView != null) {
            if (values.extendView.getParent() instanceof ViewGroup) {
                ((ViewGroup) values.extendView.getParent()).removeView(values.extendView);
            }
            root.addView(values.extendView);
        }
        setContentView(root);
        helper.onPageShown(this);
    }

    private void login() {
        if (!privacyBox.isChecked()) {
            Toast.makeText(this, values.uncheckedToast, Toast.LENGTH_SHORT).show();
            return;
        }
        if (values.clickListener != null) {
            values.clickListener.a(this, null);
        }
        org.json.JSONObject answer = helper.onPlayerAnswer(true);
        if (values.clickListener != null) {
            values.clickListener.b(this, answer);
        }
    }

    @Override
    public void onBackPressed() {
        helper.onPlayerAnswer(false);
        finish();
    }
}
