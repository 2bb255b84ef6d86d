package com.pelberix.soundeffects;

/**
 * Shows dialog 2 with only item's title and description, leaving artist, album, year and shoutcast
 * blank; here the audio service is unbound before the fields are filled.
 */
final class Audio337634$18 implements Runnable
{
  final Audio337634 owner;
  final AudioItem item;

   Audio337634$18(Audio337634 owner$, AudioItem item)
   {
      owner = owner$;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.cancelTrackInfoLoader();
      owner.unbindAudioService();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.loadAlbumCover();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
