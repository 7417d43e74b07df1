/*
 * Takes looked-up track details, closes the waiting dialog, copies the details plus the item's
 * title and description into the activity's track-info fields, and shows the track-info dialog.
 */
package quavonix.opera.radio.ws;

final class Audio536906DetailsListener implements TrackInfoCallback
{
	final AudioItem item;
	
	final Audio536906 activity;
	
	Audio536906DetailsListener( final Audio536906 activity, final AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( final TrackDetails trackInfo )
	{
		activity.removeDialog( Audio536906.DIALOG_TRACK_INFO_WAITING );
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if( trackInfo != null )
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.infoTask = null;
		activity.showDialog( Audio536906.DIALOG_TRACK_INFO );
	}
}
