/*
 * When the sync button's animation ends, clears that animation and makes the button focusable and
 * clickable again. If the lookup finds no button nothing happens, and animation start and repeat
 * are ignored.
 */
package com.cynotra.notepad.activity;

import android.view.animation.Animation;
import android.widget.ImageButton;

import com.cynotra.notepad.R;

final class SyncButtonAnimationListener
		implements Animation.AnimationListener {
	private final NoteListActivity	activity;

	SyncButtonAnimationListener(final NoteListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAnimationEnd(final Animation animation) {
		final ImageButton	sync
				= (ImageButton)this.activity.findViewById(R.id.topbar_sync);

		if (sync != null) {
			sync.setAnimation(null);
			sync.setFocusable(true);
			sync.setClickable(true);
		}

		return;
	}

	@Override
	public final void onAnimationRepeat(final Animation animation) {
	}

	@Override
	public final void onAnimationStart(final Animation animation) {
	}
}
