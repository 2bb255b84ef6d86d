/*
 * Listener for one item's metadata fetch: on success it has the screen show the item's track info.
 * On error codes -3 or -1 it keeps the returned HTML in the screen's lastBadHtml.
 */
package com.pelberix.soundeffects;

final class Audio337645$16
implements TrackMetadataFetcher.ResultListener
{
	final Audio337645 audio;
	final AudioItem item;
	
	Audio337645$16(Audio337645 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int response)
	{
		if (response == -3 || response == -1)
			audio.lastBadHtml = html;
	}
}
