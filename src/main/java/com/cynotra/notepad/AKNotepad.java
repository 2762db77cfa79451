package com.cynotra.notepad;

import android.app.Application;

/**
 * Declares only a private constructor and adds no behaviour.
 */
public class AKNotepad extends Application {

	/**
	 * No public constructor, so this {@code Application} cannot be
	 * instantiated.
	 */
	private AKNotepad() {
	}
}
