/*
 * Bound to one activity and one audio item, onTrackInfo clears the progress dialog and the pending
 * task, takes the title and description from the item and the artist, album and year from the
 * details, then opens the track-info dialog.
 */
package quavonix.opera.radio.ws;

/**
 * Fills the track-info fields from the looked-up details and shows the track-info dialog.
 */
final class Radio68047DetailsListener
	implements TrackInfoCallback
{

	final Radio68047 activity;
	final AudioItem item;

	Radio68047DetailsListener(Radio68047 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		activity.removeDialog(Radio68047.DIALOG_ID_GETTING_TRACK_INFO);
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog; artist, album and year are overwritten with empty
		// strings so values from an earlier item don't remain.
		if (details != null)
		{
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Each newly shown item starts scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(Radio68047.DIALOG_ID_TRACK_INFO);
	}
}
