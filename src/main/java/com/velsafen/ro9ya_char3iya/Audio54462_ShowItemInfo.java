/*
 * A Runnable that fills the activity's track-info fields from the item alone and opens dialog 2,
 * without using any fetched info. It first removes dialog 3 and clears the activity's pending task
 * and item, so nothing from an earlier request is left.
 */
package com.velsafen.ro9ya_char3iya;

/**
 * Shows dialog 2 with only the item's title and description. The other track fields are cleared so
 * earlier values never show.
 */
final class Audio54462_ShowItemInfo implements Runnable {
  final Audio54462 activity;
  final AudioItem item;

  Audio54462_ShowItemInfo(Audio54462 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio54462.clearTrackInfoTask(this.activity);
    Audio54462.clearTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio54462.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
