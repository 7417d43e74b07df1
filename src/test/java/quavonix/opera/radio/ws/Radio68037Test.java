/*
 * Runs the shared RadioScreenTest checks on Radio68037 and adds one: the track-info dialog state
 * and the station list must survive a recreation of the activity.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Radio68037Test extends RadioScreenTest<Radio68037> {

    @Override
    Class<Radio68037> screenClass() {
        return Radio68037.class;
    }

    @Test
    public void theTrackInfoDialogAndTheListSurviveARotation() throws Exception {
        // The status page at /7.html gives the dialog live statistics; row 1 is the Opera Live
        // station.
        harness.server.serve("/7.html", "text/html", STATS);
        ScreenHarness.pickContextItem(screen, 1, R.string.audio_context_menu_track_info);
        harness.awaitDialog();
        // recreate destroys and rebuilds the activity as a configuration change does, so screen
        // must be fetched again from the controller.
        controller.recreate();
        harness.pump();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        // Android shows a managed dialog again after a rotation (Robolectric leaves that to the test)
        screen.showDialog(Radio68037.DIALOG_TRACK_INFO);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(ScreenHarness.text(restored, R.id.title_text).startsWith("Opera Live"));
        assertTrue(ScreenHarness.text(restored, R.id.shoutcast_text).contains("Peak listeners: 40"));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
