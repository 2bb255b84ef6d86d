/*
 * Callback that forwards loaded track metadata for one AudioItem to its Audio337625 owner and
 * keeps the response text for certain error codes.
 */
package com.pelberix.soundeffects;

final class Audio337625$16 implements AudioLoader.ResultListener {
    final Audio337625 owner;
    final AudioItem item;

    Audio337625$16(Audio337625 pThis, AudioItem item) {
		owner = pThis;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		owner.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String responseText, int statusCode) {
		 // Only status codes -3 and -1 store the response text in owner.lastBadHtml; any other
		 // code is ignored.
		 switch (statusCode) {
         case -3:
         case -1:
             // Keep the response for these error codes
             owner.lastBadHtml = responseText;
             break;
         default:
             break;
         }
	}
}
