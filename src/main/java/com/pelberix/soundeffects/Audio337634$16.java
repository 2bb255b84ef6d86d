package com.pelberix.soundeffects;

/**
 * Passes a loader result for item to the owner's showTrackInfo; for error codes -3 and -1 it
 * stores the HTML in owner.lastBadHtml and ignores every other code.
 */
final class Audio337634$16 implements AudioLoader.ResultListener
{
  final Audio337634 owner;
  final AudioItem item;

  Audio337634$16(Audio337634 owner$, AudioItem item)
  {
    this.owner = owner$;
    this.item = item;
  }

  @Override
  public final void onResult(AudioLoaderResult result){
    owner.showTrackInfo(item,result);
   }

  @Override
  public final void onError(String html, int i)
  {
    switch(i)
    {
    default: return;

    case -3: {
      owner.lastBadHtml = html;
      return;
     }

    case -1: {
      owner.lastBadHtml = html;
      return;
     }

    }
   }
}
