/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119715$19 implements Runnable {

	Audio119715$19(Audio119715 audio_RadioSchedule) {

		this.outer = audio_RadioSchedule;
	}

	@Override
	public final void run() {

		this.outer.removeDialog(3);

		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio119715 outer;
}
