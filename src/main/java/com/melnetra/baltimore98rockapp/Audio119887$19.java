/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119887$19
  implements Runnable
{
  final Audio119887 outer;

  Audio119887$19(Audio119887 activity) {
    this.outer = activity;
  }

  @Override
  public final void run(){
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
