/*
 * Fallback that resets the same activity fields as the details callback but with no looked-up
 * data: it shows only the item's title and description.
 */
package quavonix.opera.radio.ws;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Radio68047PlainTrackInfo
	implements Runnable
{

	final Radio68047 activity;
	final AudioItem item;

	Radio68047PlainTrackInfo(Radio68047 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Radio68047.DIALOG_ID_GETTING_TRACK_INFO);
		activity.trackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked rather than left as they were, so nothing
		// from a previous item remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Radio68047.DIALOG_ID_TRACK_INFO);
	}
}
