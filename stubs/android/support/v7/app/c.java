// Stand-in for the AppCompat AlertDialog in its shrunk form (android.support.v7.app.c, builder c.a),
// which no registry serves at the version the app uses. The dialog is a framework AlertDialog; the
// builder keeps what the callers set and applies it through the framework's AlertDialog setters.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The dialog builder (AlertDialog.Builder). */
    public static class a {

        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Takes no argument, so its effect in the shrunk library cannot be read from the callers: none here. */
        public a a() {
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the custom content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Sets the positive button (OK). */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** Sets the negative button (Cancel). */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** Sets the cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog (AlertDialog.Builder.create). */
        public c b() {
            c dialog = new c(context);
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
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                        negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
