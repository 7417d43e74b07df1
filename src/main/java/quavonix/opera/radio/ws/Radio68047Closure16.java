package quavonix.opera.radio.ws;

/**
 * Fills the track-info fields from the looked-up details and shows the track-info dialog.
 */
final class Radio68047Closure16
	implements TrackInfoCallback
{

	final Radio68047 activity;
	final AudioItem item;

	Radio68047Closure16(Radio68047 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		activity.removeDialog(3);
		Radio68047.access$5300(activity);
		activity.trackInfoTitle = item.title;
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
		Radio68047.access$5000(activity);
		activity.showingTrackInfo = true;
		Radio68047.access$5500(activity);
		activity.showDialog(2);
	}
}
