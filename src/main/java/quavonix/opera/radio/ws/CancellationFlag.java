package quavonix.opera.radio.ws;

/** A {@link CancelableTask} that only remembers whether it was cancelled. */
public class CancellationFlag implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
