/*
 * Passes a loader's track result to the outer object's onGetTrackInfo, together with the item this
 * listener was created for.
 */
package com.pelberix.soundeffects;

final class Audio337643$16 implements AudioLoader.ResultListener {
  final Audio337643 outer;
  final AudioItem item;
  
  Audio337643$16(  Audio337643 outer,   AudioItem item) {
    this.outer=outer;
    this.item=item;
  }
  @Override
  public final void onResult(  TrackInfo2 meta){
    outer.onGetTrackInfo(item,meta);
  }
  @Override
  public final void onError(  String message,  int errCode){
    // Only error codes -3 and -1 keep the message; other errors are ignored.
    if (errCode == -3 || errCode == -1) {
      outer.lastBadHtml=message;
    }
  }
}
