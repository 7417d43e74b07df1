/*
 * Callback that fills Radio68052's track info fields from fetched details, falling back to empty
 * strings, then replaces dialog 3 with dialog 2.
 */
package quavonix.opera.radio.ws;

final class Radio68052DetailsListener
  implements TrackInfoCallback
{
  final Radio68052 radio;
  final AudioItem item;

  Radio68052DetailsListener(Radio68052 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
      radio.removeDialog(3);
      radio.trackInfoItem = null;
      radio.trackInfoTitle = item.title;
      // Null details leave artist, album and year empty rather than null; the Shoutcast field is
      // always blank here.
      if (details != null)
      {
          radio.trackInfoArtist = details.artist;
          radio.trackInfoAlbum = details.album;
          radio.trackInfoYear = details.year;
      }
      else
      {
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.trackInfoTask = null;
      radio.showDialog(2);
  }
}
