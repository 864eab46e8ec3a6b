package galsavio.tamjb.Interfaces;

import galsavio.tamjb.Persistence.Mood;

import java.util.List;

/** One user's view of one track: how much it sucks (0 to 100) and the moods put on it. */
public class TrackAttributes {
    public final double suckLevel;
    public final List<Mood> moods;

    public TrackAttributes(double suckLevel, List<Mood> moods) {
        this.suckLevel = suckLevel;
        this.moods = moods;
    }
}
