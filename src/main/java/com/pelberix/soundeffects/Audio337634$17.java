package com.pelberix.soundeffects;

/**
 * When track info arrives for item, this removes dialog 3, stops the info loader and fills the
 * owner's fields from ti. Artist, album and year are blank when ti is null, and shoutcast is
 * always blank. It then starts the cover load, unbinds the audio service and shows dialog 2.
 */
final class Audio337634$17 implements TrackInfoListener
{
   final Audio337634 owner;
   final  AudioItem item;

   Audio337634$17(Audio337634 owner$, AudioItem item)
   {
      owner = owner$;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo ti) {
      owner.removeDialog(3);
      owner.cancelTrackInfoLoader();
      owner.trackInfoTitle = item.title;
      if(ti != null) {
         owner.trackInfoArtist = ti.artist;
         owner.trackInfoAlbum = ti.album;
         owner.trackInfoYear = ti.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.loadAlbumCover();
      owner.showingTrackInfo = true;
      owner.unbindAudioService();
      owner.showDialog(2);
   }
}
