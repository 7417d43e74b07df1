/*
 * Runnable that shows track info with only the item's title and description, blanking the other
 * fields and clearing the pending item and task before swapping dialog 3 for dialog 2.
 */
package quavonix.opera.radio.ws;

final class Radio68052PlainTrackInfo
  implements Runnable
{
  final Radio68052 radio;
  final AudioItem item;

  Radio68052PlainTrackInfo(Radio68052 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
      radio.removeDialog(3);
      radio.trackInfoItem = null;
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
  }
}
