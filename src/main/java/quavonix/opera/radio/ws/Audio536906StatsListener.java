/*
 * Receives the outcome of a listener-stats fetch for one track and always hands the screen
 * something to show: the fetched stats, or empty stats after recording the URL of a page that had
 * none.
 */
package quavonix.opera.radio.ws;

final class Audio536906StatsListener implements DownloadListener
{
	final AudioItem item;
	
	final Audio536906 activity;
	
	Audio536906StatsListener( final Audio536906 activity, final AudioItem audioItem )
	{
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void onDownloadFailed( String url, int error )
	{
		if( error == RemoteInfoTask.ERROR_NOT_STATS || error == RemoteInfoTask.ERROR_NO_PAGE )
		{
			activity.lastBadHtml = url;
		}
		activity.showTrackInfo( item, ListenerStats.empty() );
	}
	
	@Override
	public final void onSuccess( ListenerStats stats )
	{
		activity.showTrackInfo( item, stats );
	}
}
