/*
 * Runs when track info cannot be fetched: it closes the progress dialog and shows a long toast
 * saying so.
 */
package quavonix.opera.radio.ws;

import android.widget.Toast;

final class Radio68054TrackInfoFailed implements Runnable
{
	private final Radio68054 radio;

	Radio68054TrackInfoFailed(Radio68054 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
