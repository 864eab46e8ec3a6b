package galsavio.tamjb.Engine;

import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Persistence.Mood;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import audio.AudioOutput;
import tjb.ScanException;

/**
 * The player thread: keeps upcoming tracks queued and plays them one after another. Its state is
 * guarded by this object; the database work is done outside that lock.
 */
public class Player implements Runnable {
    private final static Logger logger = LoggerFactory.getLogger(Player.class);

    private static final int UPCOMING = 10;

    private final Backend backend;
    private final AudioOutput output;
    private final Random random = new Random();

    /** Played, now playing, then upcoming. */
    private final List<FileInfo> tracks = new ArrayList<>();
    private int now = -1;
    private int changeCount = 0;
    /** The average play count of the OK files, as of the last track change. */
    private long average = 0;

    Player(Backend backend, AudioOutput output) {
        this.backend = backend;
        this.output = output;
    }

    /** A snapshot of the player state. */
    public synchronized PlayerState getState() {
        return new PlayerState(now, new ArrayList<>(tracks), changeCount, average);
    }

    /** The active moods. */
    public List<Mood> getActiveMoods() {
        return backend.getActiveMoods();
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (!playNext()) {
                    Thread.sleep(10 * 1000);
                }
            }
        } catch (InterruptedException e) {
            logger.debug("Interrupted", e);
        }
    }

    /**
     * Moves to the next track and plays it. A file that is gone is marked MISSING and skipped.
     *
     * @return false when there is nothing to play, or the database failed
     */
    private boolean playNext() throws InterruptedException {
        try {
            FileInfo next = queue(backend.getOkFiles(), backend.averagePlayCount());
            if (next == null) {
                return false;
            }
            File file = backend.getMusicRoot().resolve(next.getPath()).toFile();
            if (file.isFile()) {
                next.setPlayCount(next.getPlayCount() + 1);
            } else {
                logger.warn("Missing: {}", file);
                next.setStatus(TrackStatus.MISSING);
            }
            backend.updateFile(next);
            long newAverage = Math.round(backend.averagePlayCount());
            synchronized (this) {
                now++;
                changeCount++;
                average = newAverage;
            }
            if (next.getStatus() == TrackStatus.OK) {
                output.play(file, next.getTrackLength());
            }
            return true;
        } catch (SQLException | ScanException e) {
            logger.error("Player error", e);
            return false;
        }
    }

    /**
     * Queues up to UPCOMING tracks, each picked at random among the files played no more than
     * the average (any file if none), none twice.
     *
     * @return the next track, or null
     */
    private synchronized FileInfo queue(List<FileInfo> okFiles, double average) {
        Set<Long> queued = tracks.subList(now + 1, tracks.size()).stream()
                .map(FileInfo::getKey).collect(Collectors.toSet());
        okFiles.removeIf(file -> queued.contains(file.getKey()));
        while (tracks.size() - now - 1 < UPCOMING && !okFiles.isEmpty()) {
            List<FileInfo> pool = okFiles.stream()
                    .filter(file -> file.getPlayCount() <= average).collect(Collectors.toList());
            if (pool.isEmpty()) {
                pool = okFiles;
            }
            FileInfo pick = pool.get(random.nextInt(pool.size()));
            okFiles.remove(pick);
            tracks.add(pick);
        }
        return now + 1 < tracks.size() ? tracks.get(now + 1) : null;
    }
}
