/*
 * Handles metadata-fetch results for one item: success passes the item and metadata to
 * Audio337652.access$3100, while a failure with status -1 or -3 stores its URL in metadataErrorUrl
 * and other failure statuses are ignored.
 */
package com.pelberix.soundeffects;

final class MetadataResultListener implements MetadataFetchTask.ActionCallback {
	
	final Audio337652 audio;
	final AudioItem item;
	
	MetadataResultListener(Audio337652 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta) {
		Audio337652.access$3100(audio, item, meta);
	}
	
	@Override
	public final void onFetchFailed(String url, int status) {
		switch (status) {
			case -1:
			case -3:
				audio.metadataErrorUrl = url;
				break;
		}
	}
}
