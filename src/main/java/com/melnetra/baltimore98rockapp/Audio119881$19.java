/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119881$19 implements Runnable {
   final Audio119881 activity;

   Audio119881$19(Audio119881 audio) { this.activity = audio; }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
