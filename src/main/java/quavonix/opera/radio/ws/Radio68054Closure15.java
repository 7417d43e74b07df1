package quavonix.opera.radio.ws;

final class Radio68054Closure15 implements DownloadListener
{
	private final Radio68054 radio;
	private final AudioItem item;

	Radio68054Closure15(Radio68054 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(String result, int status)
	{
		if(status == -3 || status == -1) radio.lastBadHtml = result;
		Radio68054.access$3100(radio, item, ListenerStats.empty());
	}

	@Override
	public final void onSuccess(ListenerStats stats)
	{
		Radio68054.access$3100(radio, item, stats);
	}
}
