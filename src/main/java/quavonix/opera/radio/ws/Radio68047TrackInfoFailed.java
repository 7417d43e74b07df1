package quavonix.opera.radio.ws;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info could be fetched.
 */
final class Radio68047TrackInfoFailed
	implements Runnable
{

	final Radio68047 activity;

	Radio68047TrackInfoFailed(Radio68047 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Unlike the other handlers, this leaves trackInfoItem and trackInfoTask as they were.
		activity.removeDialog(Radio68047.DIALOG_ID_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
