package quavonix.opera.radio.ws;

final class Audio536906$16 implements DownloadListener
{
	final AudioItem item;
	
	final Audio536906 activity;
	
	Audio536906$16( final Audio536906 this$0, final AudioItem audioItem )
	{
		activity = this$0;
		item = audioItem;
	}
	
	@Override
	public final void onDownloadFailed( String shoutcast, int bitRate )
	{
		if( bitRate == -3 || bitRate == -1 )
		{
			activity.lastBadHtml = shoutcast;
		}
		Audio536906.access$3300( activity, item, ListenerStats.empty() );
	}
	
	@Override
	public final void onSuccess( ListenerStats stats )
	{
		Audio536906.access$3300( activity, item, stats );
	}
}
