package com.melnetra.baltimore98rockapp;

import android.widget.Toast;

final class Audio119887$19
  implements Runnable
{
  final Audio119887 this$0;

  Audio119887$19(Audio119887 activity) {
    this.this$0 = activity;
  }

  @Override
  public final void run(){
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
