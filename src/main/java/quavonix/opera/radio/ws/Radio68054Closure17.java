package quavonix.opera.radio.ws;

final class Radio68054Closure17 implements Runnable
{
	private final Radio68054 radio;
	private final AudioItem item;

	Radio68054Closure17(Radio68054 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		radio.removeDialog(3);
		Radio68054.access$5300(radio);
		Radio68054.access$5500(radio);

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";

		radio.trackDescription = item.description;
		Radio68054.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
