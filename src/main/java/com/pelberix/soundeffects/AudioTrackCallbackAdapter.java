package com.pelberix.soundeffects;

/**
 * Forwards track metadata results and errors for an <code>AudioItem</code>
 * to the outer <code>Audio337658</code> instance.
 *
 */
final class AudioTrackCallbackAdapter implements MetadataFetchTask.ActionCallback {

  /**
   * The outer <code>Audio337658</code> instance.
   */
  private final Audio337658 owner;

  /**
   * The <code>AudioItem</code> for which to display track info.
   */
  private final AudioItem item;

  /**
   * Constructor.
   * @param owner The outer <code>Audio337658</code> instance.
   * @param item The <code>AudioItem</code> for which to display track info.
   */
  AudioTrackCallbackAdapter(final Audio337658 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Forwards the fetched metadata together with the item it was requested for.
   */
  @Override
  public final void onResult(TrackMetadata metadata) {
    this.owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String badHtml, final int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML in owner.lastBadHtml. All other codes are
    // ignored here.
    if (errorCode == -3 ||
        errorCode == -1) {
      this.owner.lastBadHtml = badHtml;
    }
  }
}
