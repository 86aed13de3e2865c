package com.velsafen.ro9ya_char3iya;

/**
 * Shows dialog 2 filled with the fetched track info for one item, after closing dialog 3.
 */
final class Audio54462$17 implements TrackInfoListener {
  final Audio54462 this$0;
  final AudioItem val$item;

  Audio54462$17(Audio54462 paramAudio54462, AudioItem paramAudio54462Item)
  {
    this.this$0 = paramAudio54462;
    this.val$item = paramAudio54462Item;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio54462.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // A null result clears artist, album and year, so values from an earlier item never show.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio54462.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio54462.access$5500(this.this$0);
    // All fields are set before showDialog(2) so the dialog reads the new values.
    this.this$0.showDialog(2);
  }
}
