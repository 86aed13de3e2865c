/*
 * Receives fetched track info for one item and writes title, artist, album, year and description
 * into the activity's fields, then resets the scroll and opens dialog 2. Title and description
 * always come from the item, only artist, album and year come from the result, and the shoutcast
 * field is always emptied.
 */
package com.velsafen.ro9ya_char3iya;

/**
 * Shows dialog 2 filled with the fetched track info for one item, after closing dialog 3.
 */
final class Audio54462_TrackInfoListener implements TrackInfoListener {
  final Audio54462 activity;
  final AudioItem item;

  Audio54462_TrackInfoListener(Audio54462 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, so it is not left open beneath dialog 2.
    this.activity.removeDialog(3);
    Audio54462.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result clears artist, album and year, so values from an earlier item never show.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio54462.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio54462.clearTrackInfoItem(this.activity);
    // All fields are set before showDialog(2) so the dialog reads the new values.
    this.activity.showDialog(2);
  }
}
