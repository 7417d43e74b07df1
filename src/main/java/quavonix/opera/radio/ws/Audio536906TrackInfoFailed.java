/*
 * Closes the track-info waiting dialog and shows a long toast saying track info could not be
 * fetched; no activity field is changed.
 */
package quavonix.opera.radio.ws;

import android.widget.Toast;

final class Audio536906TrackInfoFailed implements Runnable
{
	final Audio536906 activity;
	
	Audio536906TrackInfoFailed( final Audio536906 activity )
	{
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( Audio536906.DIALOG_TRACK_INFO_WAITING );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
