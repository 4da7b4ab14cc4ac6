package cn.m4399.operate.recharge.status;

import cn.m4399.operate.recharge.inquire.InquiryFragment;

/**
 * The wait while the player pays in WeChat's mini program: its result is inquired as on the
 * inquiry page, and the status page follows.
 */
public class WechatMpFragment extends InquiryFragment {
}
