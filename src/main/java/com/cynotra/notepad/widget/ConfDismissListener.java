/*
 * Handles the OK button of the configuration's widget-disabled dialog: it closes the dialog, then
 * finishes NoteWidgetConf without changing its result.
 */
package com.cynotra.notepad.widget;

import android.content.DialogInterface;

final class ConfDismissListener implements DialogInterface.OnClickListener {
	final NoteWidgetConf conf;

	ConfDismissListener(NoteWidgetConf conf) {
		this.conf = conf;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		conf.finish();
	}
}
