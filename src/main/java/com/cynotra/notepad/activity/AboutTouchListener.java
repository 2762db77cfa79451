/*
 * Touch listener that, on each finger lift, passes the current time to About's unlock-sequence
 * check and refreshes the restore view only when that check reports the view has just become
 * visible.
 */
package com.cynotra.notepad.activity;

import android.view.MotionEvent;
import android.view.View;

final class AboutTouchListener implements View.OnTouchListener {
    final About about;

    AboutTouchListener(About about) {
        this.about = about;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean restore_view_now_visible =
                about.detectUnlockSequence(System.currentTimeMillis());
            if (restore_view_now_visible) {
                about.updateRestoreView();
            }
        }
        
        // Returning false leaves the event unconsumed, so the touched view still runs its own
        // handling.
        return false;
    }
}
