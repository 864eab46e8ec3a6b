package galsavio.tamjb.Engine;

import galsavio.tamjb.Persistence.FileInfo;

import java.util.List;

/** A snapshot of the player state. */
public class m {
    /** Index in b of the track now playing, -1 before the first one. */
    public final int a;
    /** The tracks played, the one now playing, then those coming up. */
    public final List<FileInfo> b;
    /** Goes up each time the track now playing changes. */
    public final int c;
    /** The average play count of the OK files, as of the last track change. */
    public final long d;

    m(int a, List<FileInfo> b, int c, long d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /** The track now playing, or null. */
    public FileInfo a() {
        return a >= 0 && a < b.size() ? b.get(a) : null;
    }
}
