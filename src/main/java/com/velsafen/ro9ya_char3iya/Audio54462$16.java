package com.velsafen.ro9ya_char3iya;

/**
 * Download listener tied to one item. A ready track is passed on together with that item.
 */
final class Audio54462$16 implements Downloader.Listener {
  final Audio54462 this$0;
  final AudioItem val$item;

  Audio54462$16(Audio54462 paramAudio54462, AudioItem paramAudio54462Item)
  {
    this.this$0 = paramAudio54462;
    this.val$item = paramAudio54462Item;
  }

  @Override
  public final void onTrackReady(Track paramTrack)
  {
    Audio54462.access$3300(this.this$0, this.val$item, paramTrack);
  }

  @Override
  public final void onStatusChanged(String paramString, int paramInt)
  {
    // Codes -1 and -3 both store the message in lastBadHtml. All other codes are ignored.
    switch (paramInt)
    {
      default:
        return;
      case -1:
        this.this$0.lastBadHtml = paramString;
        return;
      case -3:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
