/*
 * Rebuilds ImagePageIndicator.SavedState from a parcel on restore, going through its
 * package-visible constructor because the Parcel constructor is private.
 */
package com.cynotra.notepad.view;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel in) {
		return new ImagePageIndicator.SavedState(in, (byte) 0);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ImagePageIndicator.SavedState[size];
	}
}
