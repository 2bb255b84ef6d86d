/*
 * Result callback for a load tied to one item: a result goes with that item to the outer object's
 * access$3100, while an error stores its text in lastBadHtml only for codes -3 and -1, and other
 * codes are ignored.
 */
package com.pelberix.soundeffects;

final class Audio337650$16 implements AudioLoader.ResultListener {
	
	final Audio337650 this$0;
    final AudioItem val$item;
    
    Audio337650$16(final Audio337650 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        Audio337650.access$3100(this.this$0, this.val$item, trackInfo2);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int i) {
        if (i != -3 && i != -1) {
            return;
        }
        this.this$0.lastBadHtml = lastBadHtml;
    }
}
