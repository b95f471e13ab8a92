/*
 * Removes dialog 3 from the outer activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class DismissDialogRunnable implements Runnable {
	final Audio119886 outer;

	DismissDialogRunnable(Audio119886 paramOuter) {
		outer = paramOuter;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
