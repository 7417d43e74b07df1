/*
 * Runs the shared RadioScreenTest checks on Radio68047, plus one: its Stop options item moves
 * AudioService from playing to stopped once the started services run.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Radio68047Test extends RadioScreenTest<Radio68047> {

    @Override
    Class<Radio68047> screenClass() {
        return Radio68047.class;
    }

    @Test
    public void theMenuStopsPlayback() {
        assertTrue(harness.audio.get().isPlaying());
        ScreenHarness.pickOptionsItem(screen, R.id.stop);
        harness.pump();
        assertTrue(harness.audio.get().isStopped());
    }
}
