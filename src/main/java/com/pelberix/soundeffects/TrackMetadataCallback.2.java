package com.pelberix.soundeffects;

// Callback for a metadata lookup of a track
final class TrackMetadataCallback implements MetadataFetchTask.ActionCallback {
	TrackMetadataCallback(Audio337647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata meta) {
		this.owner.applyTrackMetadata(this.item, meta);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 store the message in lastBadHtml. All other error codes are
		// ignored.
		if (-3 == errorCode || -1 == errorCode) {
			// Remember the message reported for these error codes
			this.owner.lastBadHtml = message;
		}
	}
	
	private final Audio337647 owner;
	private final AudioItem item;
}
