/*
 * Runnable that removes dialog id 3 and shows the unable_to_get_track_info string as a long Toast
 * on the owner.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119727$19 implements Runnable
{
	final Audio119727 outer;
	
	Audio119727$19(Audio119727 audio)
	{
		outer = audio;
	}
	
	@Override
	public final void run()
	{
      // close the progress dialog
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
