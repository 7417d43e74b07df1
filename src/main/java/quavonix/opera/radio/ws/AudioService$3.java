package quavonix.opera.radio.ws;

final class AudioService$3 implements Runnable {
    final AudioService service;
    final String message;

    AudioService$3(AudioService audioService, String str) {
        this.service = audioService;
        this.message = str;
    }

    @Override
    public final void run() {
        this.service.showMessage(this.message);
    }
}
