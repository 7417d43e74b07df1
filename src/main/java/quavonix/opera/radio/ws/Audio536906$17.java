package quavonix.opera.radio.ws;

final class Audio536906$17 implements TrackInfoCallback
{
	final AudioItem item;
	
	final Audio536906 activity;
	
	Audio536906$17( final Audio536906 this$0, final AudioItem item )
	{
		activity = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( final TrackDetails trackInfo )
	{
		activity.removeDialog( 3 );
		Audio536906.access$5400( activity );
		activity.trackInfoTitle = item.title;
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
		activity.trackInfoShoutcast = ( "" );
		activity.trackInfoDescription = item.description;
		Audio536906.access$5100( activity );
		activity.showingTrackInfo = true;
		Audio536906.access$5600( activity );
		activity.showDialog( 2 );
	}
}
