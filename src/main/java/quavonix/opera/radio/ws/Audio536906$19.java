package quavonix.opera.radio.ws;

import android.widget.Toast;

final class Audio536906$19 implements Runnable
{
	final Audio536906 activity;
	
	Audio536906$19( final Audio536906 activity )
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
