// Stand-in for the audio device: no machine here has a sound card, so play() only takes the
// track's time.
package audio;

import java.io.File;
import java.net.URI;

public class AudioOutput {
    private final URI device;

    /** @param device the output device, or null for the default one */
    public AudioOutput(URI device) {
        this.device = device;
    }

    /** Takes as long as the track (at least 1 s); an interrupt ends it. */
    public void play(File file, int seconds) throws InterruptedException {
        Thread.sleep(Math.max(1, seconds) * 1000L);
    }
}
