/*
 * Base touch listener that consumes every touch event it receives and performs no handling of its
 * own.
 */
package listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener base for the viewer's pages. It takes every touch sequence, so the page's own
 * handling sees the whole tap; the pager still takes over horizontal drags.
 */
public class BaseTouchListener implements View.OnTouchListener {

    private final Context context;

    public BaseTouchListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true claims the whole gesture for this view, so it also receives the later
        // move and up events.
        return true;
    }
}
