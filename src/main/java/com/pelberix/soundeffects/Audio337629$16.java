/*
 * Handles a metadata fetch for one AudioItem: a result opens the owner's track info dialog, and an
 * error may store the returned HTML.
 */
package com.pelberix.soundeffects;

final class Audio337629$16 implements MetadataFetchTask.ActionCallback {
	final /* synthetic */ Audio337629 owner;
	final /* synthetic */ AudioItem item;

	Audio337629$16(Audio337629 audio337629, AudioItem audioItem) {
		this.owner = audio337629;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {

		this.owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int reason) {

		// Other reasons leave lastBadHtml unchanged.
		if ((reason == -1) || (reason == -3)) {
			this.owner.lastBadHtml = badHtml;
		}
	}
}
