package com.velsafen.ro9ya_char3iya;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio54462$19 implements Runnable {
  final Audio54462 this$0;

  Audio54462$19(Audio54462 paramAudio54462)
  {
    this.this$0 = paramAudio54462;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
