/*
 * Stand-in for the support library's alert dialog, under the short names the app's code uses:
 * c.a is the dialog builder, its field a the dialog's parameters. The builder collects them and
 * a() creates a platform android.app.AlertDialog from them.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /**
     * The parameters the caller reaches directly keep the caller's names: a the context, l the
     * negative button's text and n its listener.
     */
    public static class Params {

        public final Context a;
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        int titleId;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {

        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** The title, a string resource. */
        public a a(int titleId) {
            a.titleId = titleId;
            return this;
        }

        /** The content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** The positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a);

            if (a.titleId != 0) {
                builder.setTitle(a.titleId);
            }

            if (a.message != null) {
                builder.setMessage(a.message);
            }

            if (a.view != null) {
                builder.setView(a.view);
            }

            if (a.positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, a.positiveListener);
            }

            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }

            builder.setOnCancelListener(a.cancelListener);

            return builder.create();
        }
    }
}
