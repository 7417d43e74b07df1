package quavonix.opera.radio.ws;

import android.widget.Toast;

final class Radio68052Closure18
  implements Runnable
{
  final Radio68052 radio;

  Radio68052Closure18(Radio68052 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
