package quavonix.opera.radio.ws;

/** The styleable attribute arrays the custom views read, handed on from the generated R. */
final class ViewAttributes {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
