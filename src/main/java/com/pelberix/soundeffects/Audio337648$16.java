/*
 * Receives the result of a metadata fetch for one AudioItem and hands it to the owning
 * Audio337648.
 */
package com.pelberix.soundeffects;

final class Audio337648$16 implements MetadataFetchTask.ActionCallback {
    final AudioItem item;
    final Audio337648 owner;

	Audio337648$16(Audio337648 audio337648, AudioItem audioItem) {
        this.owner = audio337648;
        this.item = audioItem;
    }

	@Override
	public final void onSuccess(TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

	@Override
	public final void onFailure(String str, int statusCode) {
        // Only status codes -3 and -1 store the string as lastBadUrl; any other failure code is
        // ignored.
        if (statusCode != -3 && statusCode != -1) {
            return;
        }
        this.owner.lastBadUrl = str;
    }
}
