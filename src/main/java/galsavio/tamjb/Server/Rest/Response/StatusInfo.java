/*
 * Snapshot of player state sent to a client, built by one of two factories that read the backend's
 * PlayerState and its active moods. makeAnonStatus fills in a guest login with role NOBODY, an
 * empty name and token, and zero-valued attributes. makeStatus uses the caller's login to fetch
 * its hidden flag and its attributes for the playing track. The constructor only sets defaults,
 * which the factories then overwrite.
 */
package galsavio.tamjb.Server.Rest.Response;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Engine.PlayerState;
import galsavio.tamjb.Interfaces.TrackAttributes;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Persistence.Mood;
import galsavio.tamjb.Persistence.UserInfo;

import java.util.ArrayList;
import java.util.List;

/** The basic information that is sent back to the client to manage the player */
public class StatusInfo
{
    public int changeCount;
    public FileInfo nowPlaying;
    public LoginInfo loginInfo;
    public boolean isCatIn;
    public boolean amIHidden;
    public List<Mood> activeMoodList;
    public TrackAttributes nowPlayingTrackAttributes;
    public long avgPlayCount;

    /**
     * Defaults are nothing playing, no moods, not hidden, and attributes of 100 with an empty
     * list. Both factories replace the attributes, so the 100 survives only when the constructor
     * is used on its own.
     */
    public StatusInfo( int changeCount, LoginInfo loginInfo )
    {
        this.changeCount = changeCount;
        this.nowPlaying = null;
        this.loginInfo = loginInfo;
        this.isCatIn = false;
        this.amIHidden = false;
        this.activeMoodList = new ArrayList<>();
        this.nowPlaying = null;
        this.nowPlayingTrackAttributes =
                new TrackAttributes( 100d, new ArrayList<>() );
        this.avgPlayCount = 0;
    }

    public static StatusInfo makeAnonStatus( Backend backend )
    {
        PlayerState state = backend.getPlayer().getState();
        StatusInfo rval = new StatusInfo( state.changeCount, new LoginInfo(
                UserInfo.Guest.getId(), "", UserInfo.Role.NOBODY, "" ) );
        // nowPlaying may be null when nothing is playing. The anonymous status never looks up
        // attributes, so it needs no null check.
        rval.nowPlaying = state.nowPlaying();
        rval.isCatIn = backend.isCatIn();
        rval.amIHidden = false;
        rval.avgPlayCount = state.average;
        rval.activeMoodList = backend.getPlayer().getActiveMoods();
        rval.nowPlayingTrackAttributes =
                new TrackAttributes( 0d, new ArrayList<>() );
        return rval;
    }

    public static StatusInfo makeStatus( Backend backend, LoginInfo loginInfo )
    {
        PlayerState state = backend.getPlayer().getState();
        StatusInfo rval = new StatusInfo( state.changeCount, loginInfo );
        rval.nowPlaying = state.nowPlaying();
        rval.isCatIn = backend.isCatIn();
        // Hidden state and track attributes are looked up by loginInfo.id, so loginInfo must not
        // be null.
        rval.amIHidden = backend.isHidden( loginInfo.id );
        rval.avgPlayCount = state.average;
        rval.activeMoodList = backend.getPlayer().getActiveMoods();
        // With no track playing there is no key to look up, so the attributes fall back to 0 with
        // an empty list, the same as for a guest.
        if (rval.nowPlaying == null )
        {
            rval.nowPlayingTrackAttributes =
                    new TrackAttributes( 0d, new ArrayList<>() );
        }
        else
        {
            rval.nowPlayingTrackAttributes = backend.getTrackAttributes( loginInfo.id,
                    rval.nowPlaying.getKey() );
        }
        return rval;
    }
}
