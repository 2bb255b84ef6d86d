/*
 * Shows dialog 2 for the item with only its title and description filled, after closing dialog 3
 * and stopping the spinner; unlike the info listener, it resets the track-info state before
 * filling the fields.
 */
package com.pelberix.soundeffects;

final class Audio337646$18 implements Runnable {

	private final Audio337646 audio;
	private final AudioItem item;

	Audio337646$18(Audio337646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio337646.stopRefreshSpinner(audio);
		Audio337646.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio337646.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
