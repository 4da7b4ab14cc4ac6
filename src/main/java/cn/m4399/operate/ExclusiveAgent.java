package cn.m4399.operate;

/**
 * The exclusive-distribution ("dujia") flavor's side of the game: its init runs through
 * {@link PrivacyChecker#init} and tells the game by {@link OnInitGlobalListener} once the SDK is up.
 */
public class ExclusiveAgent {
    public interface OnInitGlobalListener {
        /**
         * Heard once the SDK has finished its init.
         */
        void onInitFinished();
    }
}
