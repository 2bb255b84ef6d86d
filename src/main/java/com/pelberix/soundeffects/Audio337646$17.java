/*
 * When track info arrives, it closes dialog 3, stops the refresh spinner and fills audio's
 * track-info fields from the item and the info, using empty strings when info is null. It then
 * prepares the dialog, sets showingTrackInfo, resets the state and shows dialog 2.
 */
package com.pelberix.soundeffects;

final class Audio337646$17 implements TrackInfoListener {

	private final Audio337646 audio;
	private final AudioItem item;

	Audio337646$17(Audio337646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio337646.stopRefreshSpinner(audio);
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio337646.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		Audio337646.resetTrackInfoState(audio);
		audio.showDialog(2);
	}
}
