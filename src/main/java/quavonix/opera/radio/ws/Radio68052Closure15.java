package quavonix.opera.radio.ws;

final class Radio68052Closure15 implements DownloadListener
{
  final Radio68052 radio;
  final AudioItem item;

  Radio68052Closure15(Radio68052 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDownloadFailed(String html, int code)
  {
      if ((code == -3) || (code == -1))
        radio.lastBadHtml = html;
      Radio68052.access$3100(radio, item, ListenerStats.empty());
  }

  @Override
  public final void onSuccess(ListenerStats stats)
  {
      Radio68052.access$3100(radio, item, stats);
  }
}
