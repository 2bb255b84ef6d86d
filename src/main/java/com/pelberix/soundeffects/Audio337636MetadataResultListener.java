/*
 * Passes a metadata fetch's outcome for one item to its owner: a result opens the owner's track
 * info dialog, while an error stores the HTML only for error codes -3 and -1.
 */
package com.pelberix.soundeffects;

final class Audio337636MetadataResultListener implements MetadataFetchTask.ActionCallback
{
	private final Audio337636 owner;
	private final AudioItem item;

	Audio337636MetadataResultListener(Audio337636 owner, AudioItem item){ this.owner = owner; this.item = item; }

	@Override
	public final void onError(String html, int errorCode)
	{
		if(errorCode != -3
			&& errorCode != -1)
		{
			return;
		}
		owner.lastTrackInfoHtml = html;
	}

	@Override
	public final void onResult(TrackMetadata info)
	{
		owner.showTrackInfoDialog(item, info);
	}
}
