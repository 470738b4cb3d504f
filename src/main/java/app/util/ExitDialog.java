/*
 * A Dialog whose window has no title bar; the feature is requested in the constructor, before any
 * content view is set, as window features require.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * The main screen's plain dialog, without a title.
 */
public class ExitDialog extends Dialog {

    public ExitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
