/*
 * Stand-in for android.support.v7.app.AlertDialog. The support library is served only as AARs,
 * which Maven puts on no class path. This keeps the builder members the app calls, over the
 * framework's android.app.AlertDialog.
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
     * Collects the dialog's parts; create() makes the dialog.
     */
    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private boolean cancelable = true;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Whether the back key or an outside touch cancels the dialog.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The dialog's content view.
         */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * The positive button, its label and its listener.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        /**
         * Called when the dialog is cancelled (back key or outside touch).
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * The dialog's message.
         */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * The negative button, its label and its listener.
         */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            return this;
        }

        /**
         * Makes the dialog; it is not shown yet.
         */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            // A button is added only when its listener is set, unlike the support builder, which
            // shows it with a null listener too and lets a click just dismiss the dialog; the
            // negative button below goes the same way.
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
