/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.sdk): its auth page. It
 * shows the app's layout from the page setting, with the masked number, the privacy text of the
 * view config and the app's own views (its extension). Login needs the privacy box checked (else
 * the config's toast); back closes the page.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;

public class AuthActivity extends Activity {
    private CtAuth auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = CtAuth.getInstance();
        AuthPageConfig page = auth.pageConfig();
        final AuthViewConfig views = auth.viewConfig();
        setContentView(page.layoutId);
        ((TextView) findViewById(page.numberId)).setText(auth.masked());
        ((TextView) findViewById(page.privacyId)).setText(views.privacyText);
        final CheckBox privacy = findViewById(page.checkBoxId);
        findViewById(page.loginId).setOnClickListener(v -> {
            if (privacy.isChecked()) {
                auth.onPlayerAnswer(true);
            } else {
                Toast.makeText(this, views.uncheckedToast, Toast.LENGTH_SHORT).show();
            }
        });
        auth.onPageShown(this);
    }

    @Override
    public void onBackPressed() {
        auth.onPlayerAnswer(false);
        finish();
    }
}
