/*
 * Forwards a metadata lookup for one AudioItem to the owner: a result goes to showTrackInfo with
 * that item, and an error stores the returned data in lastBadHtml for the listed codes, while
 * other codes are dropped.
 */
package com.pelberix.soundeffects;

final class TrackLookupCallback implements MetadataFetchTask.ActionCallback {
    final Audio337640 owner;
    final AudioItem item;
    
    TrackLookupCallback(Audio337640 owner_, AudioItem item_) {
	this.owner = owner_;
	this.item = item_;
    }
    
    @Override
    public final void onResult(TrackMetadata meta) {
	this.owner.showTrackInfo(this.item, meta);
    }
    
    @Override
    public final void onError(String badData, int errorCode) {
	// Only error codes -3 and -1 keep the returned data.
	if (errorCode == -3 || errorCode == -1) {
	    this.owner.lastBadHtml = badData;
	}
    }
}
