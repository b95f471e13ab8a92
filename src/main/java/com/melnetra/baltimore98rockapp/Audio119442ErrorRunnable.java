/*
 * Dismisses dialog 3 on outer and shows a long toast with the unable_to_get_track_info string.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119442ErrorRunnable implements Runnable {
	final Audio119442 outer;

	Audio119442ErrorRunnable (final Audio119442 outer) {
		this.outer = outer;
	}

	@Override
	public final void run () {
		this.outer.removeDialog(3);
		Toast toast = Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
