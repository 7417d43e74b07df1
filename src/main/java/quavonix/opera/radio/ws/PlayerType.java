package quavonix.opera.radio.ws;

/** The kind of player the screens drive: internet radio streams. */
public enum PlayerType {
    STREAM
}
