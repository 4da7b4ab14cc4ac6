/*
 * Small builder types for popups. OffsetBuilder holds an activity and x/y offsets. AlertBuilder
 * gathers the title, message and flags through chained setters, and its build copies them into
 * DialogOptions. Two single-method interfaces carry the dismiss and confirm callbacks.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * 用来构造弹出窗的辅助类。
 */
class PopupBuilders {

    static OffsetBuilder newActivityBuilder(Activity activity) {
        return new OffsetBuilder(activity);
    }

    interface DismissCallback {
        void onDismiss();
    }

    interface ClickCallback {
        void onConfirm();
    }

    static class OffsetBuilder {
        final Activity activity;
        /**
         * Offsets start at 0, so an axis that is never set has no shift.
         */
        int offsetX = 0;
        int offsetY = 0;

        OffsetBuilder(Activity activity) {
            this.activity = activity;
        }

        OffsetBuilder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        OffsetBuilder setOffsetX(int offsetX) {
            this.offsetX = offsetX;
            return this;
        }
    }

    static class AlertBuilder {
        String title = "";
        String message = "";
        /**
         * By default the title and message are empty, and the dialog is neither cancelable nor
         * auto-dismissed.
         */
        boolean cancelable = false;
        boolean autoDismiss = false;

        AlertBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        AlertBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        AlertBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        AlertBuilder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /**
         * Copies the current values, so later setter calls on the builder do not change options
         * already built.
         */
        DialogOptions build() {
            return new DialogOptions(this);
        }
    }

    /**
     * Only title, message, cancelable and autoDismiss come from the builder. The line, text and
     * title heights and labels start unset (0 or null) and must be assigned separately.
     */
    static class DialogOptions {
        final String title;
        final String message;
        final boolean cancelable;
        final boolean autoDismiss;
        float lineHeight;
        float textHeight;
        float titleHeight;

        String[] labels;

        DialogOptions(AlertBuilder options) {
            this.title = options.title;
            this.message = options.message;
            this.cancelable = options.cancelable;
            this.autoDismiss = options.autoDismiss;

        }
    }
}
