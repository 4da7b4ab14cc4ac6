package cn.m4399.operate;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.ResultCallback;

/** Hears the end of a one-key login: the platform's oauth answer to the token, or the error. */
public interface OneKeyListener extends ResultCallback<OauthModel> {
}
