package quavonix.opera.radio.ws;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Radio68047Closure17
	implements Runnable
{

	final Radio68047 activity;
	final AudioItem item;

	Radio68047Closure17(Radio68047 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Radio68047.access$5300(activity);
		Radio68047.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio68047.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
