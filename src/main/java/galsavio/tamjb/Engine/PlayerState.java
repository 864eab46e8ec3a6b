package galsavio.tamjb.Engine;

import galsavio.tamjb.Persistence.FileInfo;

import java.util.List;

/** A snapshot of the player state. */
public class PlayerState {
    /** Index in tracks of the track now playing, -1 before the first one. */
    public final int now;
    /** The tracks played, the one now playing, then those coming up. */
    public final List<FileInfo> tracks;
    /** Goes up each time the track now playing changes. */
    public final int changeCount;
    /** The average play count of the OK files, as of the last track change. */
    public final long average;

    PlayerState(int now, List<FileInfo> tracks, int changeCount, long average) {
        this.now = now;
        this.tracks = tracks;
        this.changeCount = changeCount;
        this.average = average;
    }

    /** The track now playing, or null. */
    public FileInfo nowPlaying() {
        return now >= 0 && now < tracks.size() ? tracks.get(now) : null;
    }
}
