package quavonix.opera.radio.ws;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info could be fetched.
 */
final class Radio68047Closure18
	implements Runnable
{

	final Radio68047 activity;

	Radio68047Closure18(Radio68047 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
