/*
 * Passes fetched metadata to audio.showTrackInfo for the item; on error code -1 or -3 it keeps the
 * returned HTML in audio.lastBadHtml and ignores other codes.
 */
package com.pelberix.soundeffects;

final class Audio337646$16 implements MetadataFetchTask.ActionCallback {

	private final Audio337646 audio;
	private final AudioItem item;

	Audio337646$16(Audio337646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int errCode)
	{
		if ((errCode == -3) || (errCode == -1))
		{
			audio.lastBadHtml = html;
		}
	}
}
