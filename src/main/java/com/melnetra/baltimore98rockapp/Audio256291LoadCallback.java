/*
 * Forwards a metadata task's results to the activity. Metadata goes to showTrackInfo together with
 * the bound track, and only errors with task state -3 or -1 store their HTML in the activity's
 * lastHtml; any other error is dropped.
 */
package com.melnetra.baltimore98rockapp;

final class Audio256291LoadCallback
   implements MetadataTask.LoadCallback
{
   final Audio256291 activity;
   final AudioItem track;
   
   Audio256291LoadCallback(Audio256291 activity, AudioItem track)
   {
      this.activity = activity;
      this.track = track;
   }
   
   public final void onMetadata(StreamMetadata metadata)
   {
      activity.showTrackInfo(track, metadata);
   }
   
   public final void onError(String html, int taskState)
   {
      switch (taskState)
      {
      case -3: 
      case -1: 
         activity.lastHtml = html;
      }
   }
}
