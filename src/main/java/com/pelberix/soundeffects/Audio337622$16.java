/*
 * Callback for one AudioItem's metadata read: metadata goes to Audio337622.access$3100 with the
 * outer object and the item, and a failure stores its message in metadataError.
 */
package com.pelberix.soundeffects;

//
//  The Audio337622 ActionCallback.
//
  final class Audio337622$16 implements TrackMetadataReader.ActionCallback {
    final Audio337622 outer;
    final AudioItem item;
    
    Audio337622$16(final Audio337622 item2, final AudioItem item) {
        this.outer = item2;
        this.item = item;
    }
    
    @Override
    public final void onFailure(final String message, final int code) {
        // Only codes -3 and -1 record the message; any other code leaves an earlier metadataError
        // in place.
        if (code != -3 && code != -1) {
            return;
        }
        this.outer.metadataError = message;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio337622.access$3100(this.outer, this.item, trackMetadata);
    }
}
