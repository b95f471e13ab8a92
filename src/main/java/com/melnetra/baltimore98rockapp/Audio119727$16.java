/*
 * Passes a TrackLoader's results for one AudioItem to its Audio119727 owner: metadata goes to
 * showTrackInfo, and some errors store their HTML.
 */
package com.melnetra.baltimore98rockapp;

final class Audio119727$16 implements TrackLoader.DialogListener
{
	final Audio119727 outer;
	final AudioItem item;
	
	Audio119727$16(
		Audio119727 audio,
		AudioItem item
				  )
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
		if ((code == -3) || (code == -1))
		{
			outer.lastBadHtml = html;
			return;
		}
	}

}
