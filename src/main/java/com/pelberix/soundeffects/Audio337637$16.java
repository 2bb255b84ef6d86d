/*
 * Relays one TrackInfoRequest outcome to its owner: a result goes to access$3100 with the item,
 * and only error codes -3 and -1 keep their string in lastBadHtml.
 */
package com.pelberix.soundeffects;

final class Audio337637$16 implements TrackInfoRequest.ResultListener {
	final Audio337637 owner;
	final AudioItem item;

	Audio337637$16(Audio337637 audio337637, AudioItem audioitem)
	{
		owner = audio337637;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		Audio337637.access$3100(owner, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
			return;
		} else
		{
			return;
		}
	}
}
