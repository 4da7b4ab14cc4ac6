package cn.m4399.operate.account;

/**
 * The login window label (key sdk_login_window of label-index): the agreement text shown before a
 * login, with up to two buttons whose func is "ok", "cancel" or "kill_process". The server sends it
 * only while the window is to be shown; an answer without it means the login goes straight on.
 */
class LoginWindowInfo extends AgreementProtocol.AgreementInfo {}
