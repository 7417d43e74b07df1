/*
 * Both outcomes end in activity.showTrackInfo for the bound item: success passes the parsed stats,
 * and failure passes ListenerStats.empty().
 */
package quavonix.opera.radio.ws;

/**
 * Receives the result of a track-info download for an audio item.
 */
final class Radio68047StatsListener
	implements DownloadListener
{

	final Radio68047 activity;
	final AudioItem item;

	Radio68047StatsListener(Radio68047 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(String lastUrl, int statusCode)
	{
		// Only these two status codes record the URL in lastBadHtml; other failure codes leave it
		// unchanged.
		if (statusCode == RemoteInfoTask.ERROR_NOT_STATS || statusCode == RemoteInfoTask.ERROR_NO_PAGE)
		{
			activity.lastBadHtml = lastUrl;
		}
		activity.showTrackInfo(item, ListenerStats.empty());
	}

	@Override
	public final void onSuccess(ListenerStats parsedHtml)
	{
		activity.showTrackInfo(item, parsedHtml);
	}
}
