/*
 * Runs every shared RadioScreenTest check against the Radio68034 screen.
 */
package quavonix.opera.radio.ws;

public class Radio68034Test extends RadioScreenTest<Radio68034> {

    @Override
    Class<Radio68034> screenClass() {
        return Radio68034.class;
    }
}
