package galsavio.tamjb.Engine;

import java.util.List;

/** A smart playlist: the paths of the tracks that one cat has put one mood on. */
public class PlaylistEntry {
    public final long id;
    public final List<String> tracks;

    public PlaylistEntry(long id, List<String> tracks) {
        this.id = id;
        this.tracks = tracks;
    }
}
