/*
 * Ends a track-info request that produced nothing. Unlike the listeners, it leaves the activity's
 * track-info fields and dialog 2 untouched.
 */
package com.velsafen.ro9ya_char3iya;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio54462_TrackInfoUnavailable implements Runnable {
  final Audio54462 activity;

  Audio54462_TrackInfoUnavailable(Audio54462 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
