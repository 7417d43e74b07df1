/*
 * Runs every shared RadioScreenTest check against the Radio68052 screen.
 */
package quavonix.opera.radio.ws;

public class Radio68052Test extends RadioScreenTest<Radio68052> {

    @Override
    Class<Radio68052> screenClass() {
        return Radio68052.class;
    }
}
