/*
 * Runs every shared RadioScreenTest check against the Radio68054 screen.
 */
package quavonix.opera.radio.ws;

public class Radio68054Test extends RadioScreenTest<Radio68054> {

    @Override
    Class<Radio68054> screenClass() {
        return Radio68054.class;
    }
}
