/*
 * Shows an audio item's track info without any metadata lookup. It closes the progress dialog,
 * clears the pending lookup, takes the title and description from the item with the other fields
 * blank, and opens the track-info dialog at the top.
 */
package quavonix.opera.radio.ws;

final class Radio68054PlainTrackInfo implements Runnable
{
	private final Radio68054 radio;
	private final AudioItem item;

	Radio68054PlainTrackInfo(Radio68054 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		radio.removeDialog(3);
		radio.pendingItem = null;
		radio.metadataTask = null;

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";

		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
