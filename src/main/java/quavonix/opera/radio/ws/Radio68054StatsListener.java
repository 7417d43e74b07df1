/*
 * Reports one audio item's status-page result to Radio68054: on success its statistics are shown,
 * on failure empty ones.
 */
package quavonix.opera.radio.ws;

final class Radio68054StatsListener implements DownloadListener
{
	private final Radio68054 radio;
	private final AudioItem item;

	Radio68054StatsListener(Radio68054 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(String url, int error)
	{
		// Only a missing or non-statistics page marks the URL as lastBadHtml.
		if(error == RemoteInfoTask.ERROR_NOT_STATS || error == RemoteInfoTask.ERROR_NO_PAGE) radio.lastBadHtml = url;
		radio.showTrackInfo(item, ListenerStats.empty());
	}

	@Override
	public final void onSuccess(ListenerStats stats)
	{
		radio.showTrackInfo(item, stats);
	}
}
