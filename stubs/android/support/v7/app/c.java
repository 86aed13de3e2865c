// Stand-in for names no served jar holds: the served support AlertDialog and its Builder,
// under the short method names the app calls.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a extends AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }

        public a a(int titleId) { setTitle(titleId); return this; }

        public a b(CharSequence message) { setMessage(message); return this; }

        public a a(View view) { setView(view); return this; }

        public a a(int textId, DialogInterface.OnClickListener listener) { setPositiveButton(textId, listener); return this; }

        public a b(int textId, DialogInterface.OnClickListener listener) { setNegativeButton(textId, listener); return this; }

        public a a(DialogInterface.OnCancelListener listener) { setOnCancelListener(listener); return this; }

        public AlertDialog c() { return create(); }
    }
}
