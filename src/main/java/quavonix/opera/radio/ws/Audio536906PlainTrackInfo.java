/*
 * Shows the track-info dialog from the item alone: closes the waiting dialog, clears the pending
 * item and task, takes title and description from the item, leaves every other field empty and
 * resets the scroll position.
 */
package quavonix.opera.radio.ws;

final class Audio536906PlainTrackInfo implements Runnable
{
	final AudioItem item;
	
	final Audio536906 activity;
	
	Audio536906PlainTrackInfo( final Audio536906 activity, final AudioItem audioItem )
	{
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog( Audio536906.DIALOG_TRACK_INFO_WAITING );
		activity.pendingItem = null;
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog( Audio536906.DIALOG_TRACK_INFO );
	}
}
