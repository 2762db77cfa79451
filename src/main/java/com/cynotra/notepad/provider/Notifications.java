package com.cynotra.notepad.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * NotificationsProvider matches incoming URIs against PROVIDER and PATH_NOTIFICATIONS. Changing
 * either changes every URI clients must use.
 */
public final class Notifications implements BaseColumns {

	public static final String SCHEME = "content://";

	public static final String PROVIDER = "com.cynotra.notes.provider.Notifications";
    public static final String PATH_NOTIFICATIONS = "notifications";
	/**
	 * Content Uri for notifications
	 */
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTIFICATIONS);

	/**
	 * <P>Type: TEXT</P>
	 */
	public static final String IDENTIFIER = "identifier";

	/**
	 * <P>Type: INTEGER</P>
	 */
	public static final String STATE = "state";

	/*
	 * List of State
	 */
	public static final int STATE_UNSEEN = 0; // not shown yet
	/**
	 * These values live in the INTEGER state column, which defaults to 0, STATE_UNSEEN.
	 */
	public static final int STATE_SHOWN = 1; // we've already shown the last notification
	public static final int STATE_DISMISSED = 2; // the user dismissed us
	public static final int STATE_CLICKED = 3; // the user clicked on us

}
