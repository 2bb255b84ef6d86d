/*
 * Passes fetched metadata for one audio item to the owner's showTrackInfo; an error with status -3
 * or -1 stores its HTML in the owner's lastBadHtml, and other errors are ignored.
 */
package com.pelberix.soundeffects;

final class Audio337642_MetadataCallback implements MetadataFetchTask.ActionCallback {
	
	final Audio337642 owner;
	final AudioItem audioItem;
	
	Audio337642_MetadataCallback(final Audio337642 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(audioItem, metadata);
	}
	
	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
		return;
	}
	
}
