/*
 * Runnable that removes the activity's dialog 3 and shows a Toast saying track info could not be
 * fetched; the duration value 1 is Toast.LENGTH_LONG.
 */
package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio256291ErrorRunnable
   implements Runnable
{
   final Audio256291 activity;
   
   Audio256291ErrorRunnable(Audio256291 activity)
   {
      this.activity = activity;
   }
   
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, 
        R.string.unable_to_get_track_info, 1)
        .show();
   }
}
