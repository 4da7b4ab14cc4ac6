/*
 * Stand-in for the SDK's native library, m4399OperateSDKNative, which UserSession loads at init.
 * No Java class of the SDK declares a native method, so the library only has to load.
 */
int m4399_operate_sdk_native_loaded(void) { return 1; }
