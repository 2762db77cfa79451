/*
 * One-shot layout listener that widens the sync button to at least its height once the button has
 * been measured.
 */
package com.cynotra.notepad.activity;

import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.cynotra.notepad.R;

final class SyncButtonLayoutListener
		implements ViewTreeObserver.OnGlobalLayoutListener {
	private final NoteListActivity	activity;

	SyncButtonLayoutListener(final NoteListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onGlobalLayout() {
		final ImageButton sync = (ImageButton)this.activity.findViewById(R.id.topbar_sync);

		if (sync != null) {
			// The listener is removed on the first layout that finds the button, so a pass with
			// zero size leaves the width unchanged for good.
			sync.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			// Keep the button at least as wide as it is tall
			if ((sync.getHeight() > 0) && (sync.getWidth() > 0)
					&& (sync.getHeight() > sync.getWidth())) {
				// For example, a button 48 high and 40 wide gets a minimum width of 48, making it
				// square.
				sync.setMinimumWidth(sync.getHeight());
				sync.requestLayout();
			}
		}

		return;
	}
}
