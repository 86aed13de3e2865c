/*
 * Connects a Downloader to the activity for one item. A finished track is shown together with the
 * item's info, and an unusable status records the failing URI in the activity's lastBadHtml field.
 */
package com.velsafen.ro9ya_char3iya;

/**
 * Download listener tied to one item. A ready track is passed on together with that item.
 */
final class Audio54462_StreamStatusListener implements Downloader.Listener {
  final Audio54462 activity;
  final AudioItem item;

  Audio54462_StreamStatusListener(Audio54462 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackReady(Track track)
  {
    // The item is kept from construction because the callback passes only the track.
    Audio54462.showTrackInfoFor(this.activity, this.item, track);
  }

  @Override
  public final void onStatusChanged(String uri, int status)
  {
    // A bad status page and an unreachable server both store the stream's URI in lastBadHtml.
    // All other codes are ignored.
    switch (status)
    {
      case Downloader.STATUS_BAD_PAGE:
      case Downloader.STATUS_UNREACHABLE:
        this.activity.lastBadHtml = uri;
    }
  }
}
