/*
 * Handles the result of a track-metadata lookup for an audio item. It closes the progress dialog
 * and clears the pending item and finished task on the radio screen. It fills the track fields
 * from the details, or blanks them when the details are null, and opens the track-info dialog
 * scrolled to the top.
 */
package quavonix.opera.radio.ws;

final class Radio68054DetailsListener implements TrackInfoCallback
{
	private final Radio68054 radio;
	private final AudioItem item;

	Radio68054DetailsListener(Radio68054 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails)
	{
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		radio.removeDialog(3);
		radio.pendingItem = null;

		radio.trackTitle = item.title;

		if(trackDetails != null)
		{
			radio.trackArtist = trackDetails.artist;
			radio.trackAlbum = trackDetails.album;
			radio.trackYear = trackDetails.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.metadataTask = null;
		radio.showDialog(2);
	}
}
