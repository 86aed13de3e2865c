package com.velsafen.ro9ya_char3iya;

/**
 * Shows dialog 2 with only the item's title and description. The other track fields are cleared so
 * earlier values never show.
 */
final class Audio54462$18 implements Runnable {
  final Audio54462 this$0;
  final AudioItem val$item;

  Audio54462$18(Audio54462 paramAudio54462, AudioItem paramAudio54462Item)
  {
    this.this$0 = paramAudio54462;
    this.val$item = paramAudio54462Item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio54462.access$5300(this.this$0);
    Audio54462.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio54462.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
