package quavonix.opera.radio.ws;

/** A long task, such as saving or loading an audio cache, that another thread can ask to stop. */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
