package quavonix.opera.radio.ws;

final class Radio68052Closure17
  implements Runnable
{
  final Radio68052 radio;
  final AudioItem item;

  Radio68052Closure17(Radio68052 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
      radio.removeDialog(3);
      Radio68052.access$5300(radio);
      Radio68052.access$5500(radio);
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio68052.access$5000(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
  }
}
