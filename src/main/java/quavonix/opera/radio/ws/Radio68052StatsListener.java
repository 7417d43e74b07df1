/*
 * Hands a status-page result for one audio item back to Radio68052, which shows the item's track
 * info either way, with empty statistics on failure.
 */
package quavonix.opera.radio.ws;

final class Radio68052StatsListener implements DownloadListener
{
  final Radio68052 radio;
  final AudioItem item;

  Radio68052StatsListener(Radio68052 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDownloadFailed(String url, int error)
  {
      // An unreachable server isn't recorded, only a missing or non-statistics page.
      if ((error == RemoteInfoTask.ERROR_NOT_STATS) || (error == RemoteInfoTask.ERROR_NO_PAGE))
        radio.lastBadHtml = url;
      radio.showTrackInfo(item, ListenerStats.empty());
  }

  @Override
  public final void onSuccess(ListenerStats stats)
  {
      radio.showTrackInfo(item, stats);
  }
}
