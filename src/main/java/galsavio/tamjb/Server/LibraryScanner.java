package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.ScanException;

/**
 * Runnable that periodically scans the local library for audio files.
 */
public class LibraryScanner implements Runnable {
    private final static Logger logger =
            LoggerFactory.getLogger(LibraryScanner.class);

    private final int interval;

    private final Backend backend;
    private FileScanVisitor walker;

    public LibraryScanner(Backend backend, int interval) {
        this.backend = backend;
        this.walker = null;

        // The whole tree is rescanned every 4,000,000 milliseconds; the
        // interval argument is not used.
        this.interval = 4 * 1000 * 1000;
    }

    /**
     * Music library scanner thread. Scans for new files, detects
     * changes & deletions, etc. Rescans after each interval.
     */
    @Override
    public void run() {
        // Paths.get("") is the working directory. A music root of "" or "." therefore counts as
        // empty here.
        Path emptyPath = Paths.get("");
        // The first scan starts at once. After a completed walk the next waits interval (4,000,000
        // ms, about 67 minutes); after an error or with no root it waits 10 seconds.
        int delay = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(delay);
                Path mp3Root = backend.getMusicRoot();
                // isSameFile throws IOException when mp3Root does not exist, which takes the
                // 10-second retry path.
                if (Files.isSameFile(mp3Root, emptyPath)) {
                    logger.debug("mp3Root is empty. Not scanning");
                    delay = 10 * 1000;
                    continue;
                }

                // Each pass gets a new visitor bound to the current music root.
                this.walker = new FileScanVisitor(backend, mp3Root);
                Files.walkFileTree(mp3Root, this.walker);
                delay = this.interval;
            } catch (java.io.IOException | SQLException | ScanException e) {
                delay = 10 * 1000;
                logger.error("Caught unexpected exception while scanning for files", e);
            } catch (InterruptedException e) {
                logger.debug("Interrupted", e);
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
