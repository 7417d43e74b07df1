package quavonix.opera.radio.ws;

final class Audio536906$18 implements Runnable
{
	final AudioItem item;
	
	final Audio536906 activity;
	
	Audio536906$18( final Audio536906 this$0, final AudioItem audioItem )
	{
		activity = this$0;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		Audio536906.access$5400( activity );
		Audio536906.access$5600( activity );
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio536906.access$5100( activity );
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}
}
