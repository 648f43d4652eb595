/*
 * Stand-in for android.support.v7.app.AlertDialog. The support library is served only as AARs,
 * which Maven puts on no class path, and the app calls the builder by one-letter members that no
 * release has. This keeps those members, over the framework's android.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A framework alert dialog; the builder below makes one.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /**
     * Collects the dialog's parts; b() makes the dialog. The positive and negative buttons are
     * labelled OK and Cancel.
     */
    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Leaves the dialog cancelable, as dialogs are by default.
         */
        public Builder a() {
            return this;
        }

        /**
         * The dialog's content view.
         */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /**
         * The positive (OK) button and its listener.
         */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /**
         * Called when the dialog is cancelled (back key or outside touch).
         */
        public Builder a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * The dialog's message.
         */
        public Builder b(String message) {
            this.message = message;
            return this;
        }

        /**
         * The negative (Cancel) button and its listener.
         */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /**
         * Makes the dialog; it is not shown yet.
         */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
