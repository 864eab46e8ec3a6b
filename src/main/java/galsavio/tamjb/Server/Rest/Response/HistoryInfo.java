/*
 * Builds the per-track rows the GUI shows for the active playlist. getHistory reads the player
 * state once and picks an index window around the current position state.now according to the when
 * argument. Each track in that window becomes one immutable HistoryInfo, pairing the file's
 * metadata with the requesting user's attributes from the backend. Each row is tagged past, now or
 * future by comparing its index with state.now. Tracks whose status is MISSING get a marked artist
 * and a fixed status text.
 */
package galsavio.tamjb.Server.Rest.Response;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Engine.PlayerState;
import galsavio.tamjb.Interfaces.TrackAttributes;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Persistence.Mood;

import java.util.List;

/** The information that is supplied to the GUI about a single track in the active playlist */
public class HistoryInfo
{
    public final long key;
    public final String title;
    public final String artist;
    public final String album;
    public final TrackAttributes attributes;
    public final String status;
    public final String when;
    public final int playCount;

    public HistoryInfo( long key, String title, String artist, String album,
                        TrackAttributes attributes,
                        String status, int playCount, String when )
    {
        this.key = key;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.attributes = attributes;
        this.status = status;
        this.playCount = playCount;
        this.when = when;
    }

    /**
     * who is the user id passed to backend.getTrackAttributes for every row. when must be exactly
     * "past", "future" or "all"; any other value throws IllegalArgumentException. A window with no
     * tracks yields an empty array, not null.
     */
    public static HistoryInfo[] getHistory( Backend backend, long who, String when )
    {
        PlayerState state = backend.getPlayer().getState();
        List<Mood> moodList = backend.getPlayer().getActiveMoods();
        long activeMood = -1;
        if ( moodList.size() > 0 )
            activeMood = moodList.get( 0 ).getId();

        int start;
        int end;
        switch ( when )
        {
            // Up to ten tracks before now and twenty after, with end exclusive. With now = 5 and
            // 100 tracks, start clamps from -5 to 0 and end is 26, giving 26 rows. With now = 50
            // the window is 40 to 70.
            case "all":
                start = state.now - 10;
                if ( start < 0 ) start = 0;
                end = state.now + 21;
                if ( end > state.tracks.size() )
                    end = state.tracks.size();
                break;
            // past stops before now and future starts after it, so only "all" includes the current
            // track.
            case "past":
                start = 0;
                end = state.now;
                break;
            case "future":
                start = state.now + 1;
                end = state.tracks.size();
                break;
            default:
                throw new IllegalArgumentException( "when must be 'past|future|all'" );
        }

        // Ensure there is not a negative count for end < start
        if ( start < 0 ) start = 0;
        // end is exclusive, so count is the number of rows. If start passes end, for example
        // future when now is the last index, count clamps to zero and the loop never runs.
        int count = end - start;
        if ( count <= 0 ) count = 0;
        HistoryInfo[] rval = new HistoryInfo[count];
        for ( int i = 0; i < count; i++ )
        {
            assert start < end;
            // start doubles as the playlist index and advances once per row, so rval[i] holds the
            // track at index start + i of the original window.
            FileInfo fileInfo = state.tracks.get( start );
            TrackAttributes trackAttributes = backend.getTrackAttributes( who, fileInfo.getKey() );

            String realArtist = fileInfo.getArtist();
            String status;
            // A missing file gets " (MISSING)" appended to its artist and a fixed status.
            // Otherwise the status is the string form of fileInfo.getReason().
            if ( TrackStatus.MISSING == fileInfo.getStatus() )
            {
                status = "MISSING (MISSING)";
                realArtist += " (MISSING)";
            }
            else
                status = fileInfo.getReason().toString();

            String trackInfoWhen;
            // The tag compares the row's playlist index with state.now, so an "all" request
            // returns past rows, then one now row, then future rows.
            if ( start < state.now )
                trackInfoWhen = "past";
            else if ( start > state.now )
                trackInfoWhen = "future";
            else
                trackInfoWhen = "now";

            rval[i] = new HistoryInfo( fileInfo.getKey(), fileInfo.getTitle(),
                    realArtist, fileInfo.getAlbum(),
                    trackAttributes,
                    status, fileInfo.getPlayCount(), trackInfoWhen );
            start++;
        }

        return rval;
    }
}
