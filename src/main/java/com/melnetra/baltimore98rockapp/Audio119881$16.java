/*
 * Callback for a remote track-info task tied to one audio item: loaded stream metadata is passed
 * to the activity along with that item, and errors -1 and -3 store the returned HTML in the
 * activity's lastBadHtml.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119881$16 implements RemoteTrackInfoTask.LoadCallback {
   final Audio119881 activity;
   final AudioItem item;

   Audio119881$16(Audio119881 audio, AudioItem audioitem) { this.activity = audio;
      this.item = audioitem; }

   @Override
   public final void onLoaded(StreamMetadata info) {
      activity.handleStreamMetadata(item, info); }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -1 and -3 reach the assignment; every other code returns with no effect.
      switch (errorCode) {
         default:
            return;
         case -1:
         case -3:
            activity.lastBadHtml = html;
      } } }
