/*
 * Asks for an image code before an SMS is sent. Each show clears the input and has
 * SmsCaptchaRequest load a fresh captcha image, and Confirm sends the typed code with the phone
 * and uid. The request answers through the SmsCaptchaCallback methods here, which switch between
 * the confirm button and its loading view and between the captcha image and a loading or failed
 * text. Success and the cancel button notify the optional SmsCaptchaListener. setPhone has to be
 * called before Confirm, as it is the only place phone is set.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

public class SMSCaptchaDialog extends AbsDialog implements View.OnClickListener, SmsCaptchaRequest.SmsCaptchaCallback {
    private static final String EMPTY = "";

    private EditText codeInput;
    private ImageView captchaImage;
    private TextView loadingText;
    private Button confirmButton;
    private View confirmLoading;

    /**
     * Fixed at construction and used to get the device id for both the captcha and the SMS
     * request.
     */
    private final String uid;
    private SmsCaptchaRequest requester;
    private String phone;
    private SmsCaptchaListener listener;

    public SMSCaptchaDialog(Activity context, String uid) {
        super(context, new AbsDialog.Builder().theme(ResUtil.style("m4399.Theme.Dialog.Base")).layout(ResUtil.layout("m4399_ope_verify_sms_dialog")));
        this.uid = uid;
    }

    @Override
    public void onImage(Bitmap bitmap) {
        showCaptchaImage();
        captchaImage.setImageBitmap(bitmap);
    }

    /**
     * Restores the button and closes the dialog without notifying the listener.
     */
    @Override
    public void onPhoneError(String message) {
        AppUtils.showToast(message);
        showConfirmButton();
        dismiss();
    }

    /**
     * The message is not shown; the failed text, which is clickable, lets the user retry.
     */
    @Override
    public void onLoadFailed(String message) {
        showLoadFailed();
    }

    /**
     * Every failed send clears the input and loads a new image. The toast is skipped for an empty
     * message; a null message would throw at isEmpty.
     */
    @Override
    public void onVerifyFailed(String message) {
        showConfirmButton();
        refreshCaptcha();
        codeInput.setText(EMPTY);
        if (!message.isEmpty()) {
            AppUtils.showToast(message);
        }
    }

    @Override
    public void onSuccess() {
        showConfirmButton();
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    protected void initView() {
        codeInput = findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_editor"));
        codeInput.setImeActionLabel(ResUtil.getString(ResUtil.string("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
        captchaImage = findViewById(ResUtil.id("m4399_ope_sms_verify_pic_view"));
        loadingText = findViewById(ResUtil.id("m4399_ope_sms_verify_loading_view"));
        confirmButton = findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = findViewById(ResUtil.id("m4399_ope_sms_verify_dialog_confirm_loading"));
        requester = new SmsCaptchaRequest(this);

        bindClick(ResUtil.id("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        loadingText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps on the image or on the status text reload the captcha. While a load is running the
        // text is disabled, so it only takes taps once it shows the failure.
        int id = v.getId();
        if (id == ResUtil.id("m4399_ope_sms_verify_dialog_confirm_btn")) {
            showConfirmLoading();
            requester.sendSms(codeInput.getText().toString(), phone, uid);
        } else if (id == ResUtil.id("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // Closes first, then tells the listener about the cancel.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == ResUtil.id("m4399_ope_sms_verify_pic_view")
                || id == ResUtil.id("m4399_ope_sms_verify_loading_view")) {
            refreshCaptcha();
        }
    }

    private void showConfirmButton() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showLoadingText() {
        captchaImage.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        // Disabled so that repeated taps cannot start extra loads while one is running.
        loadingText.setEnabled(false);
        loadingText.setText(ResUtil.getString(ResUtil.string("m4399_ope_loading")));
    }

    private void showLoadFailed() {
        captchaImage.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        // Enabled here so that a tap on the failure text starts a reload.
        loadingText.setEnabled(true);
        loadingText.setText(ResUtil.string("m4399_ope_verify_loading_fail_text"));
    }

    /**
     * Starts the request and shows the disabled loading text, which onImage or onLoadFailed later
     * replaces.
     */
    private void refreshCaptcha() {
        requester.loadCaptcha(uid);
        showLoadingText();
    }

    private void showCaptchaImage() {
        captchaImage.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        // Each showing starts with an empty field and a newly loaded captcha.
        super.show();
        // Clear old content those have been sent.
        codeInput.setText(EMPTY);
        refreshCaptcha();
    }

    @Override
    protected void initData() {
        // Ignore.
    }

    public void setListener(SmsCaptchaListener listener) {
        this.listener = listener;
    }

    public interface SmsCaptchaListener {

        void onCancel();

        void onConfirm();
    }
}
