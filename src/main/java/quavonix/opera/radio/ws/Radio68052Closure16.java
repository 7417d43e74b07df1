package quavonix.opera.radio.ws;

final class Radio68052Closure16
  implements TrackInfoCallback
{
  final Radio68052 radio;
  final AudioItem item;

  Radio68052Closure16(Radio68052 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
      radio.removeDialog(3);
      Radio68052.access$5300(radio);
      radio.trackInfoTitle = item.title;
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
      Radio68052.access$5000(radio);
      radio.showingTrackInfo = true;
      Radio68052.access$5500(radio);
      radio.showDialog(2);
  }
}
