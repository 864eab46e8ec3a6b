/*
 * Carries one library file's metadata between the database rows and the player. Only the status
 * and play count can change, and Backend.updateFile writes back just those two, matched by key.
 * The key is the database id. saveFile ignores it, so a new file carries 0 until it is read back.
 */
package galsavio.tamjb.Persistence;

import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;

/** One audio file of the library. A key of 0 means the file is not stored yet. */
public class FileInfo {
    private final long key;
    private final String path;
    private final String artist;
    private final String album;
    private final String title;
    private final int trackNumber;
    private final String genre;
    private final int trackLength;
    /**
     * Mutable, and the player changes it on the same object it keeps in its track list.
     * PlayerState snapshots copy the list but not these objects, so they see later changes.
     */
    private TrackStatus status;
    private int playCount;
    private final AudioPowerLevels levels;
    private final TrackEvaluation reason;

    /**
     * @param path        relative to the music root
     * @param trackLength in seconds
     */
    public FileInfo(long key, String path, String artist, String album, String title,
                    int trackNumber, String genre, int trackLength, TrackStatus status,
                    int playCount, AudioPowerLevels levels, TrackEvaluation reason) {
        this.key = key;
        this.path = path;
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.trackNumber = trackNumber;
        this.genre = genre;
        this.trackLength = trackLength;
        this.status = status;
        this.playCount = playCount;
        this.levels = levels;
        this.reason = reason;
    }

    public long getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getGenre() {
        return genre;
    }

    public int getTrackLength() {
        return trackLength;
    }

    public TrackStatus getStatus() {
        return status;
    }

    public void setStatus(TrackStatus status) {
        this.status = status;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public TrackEvaluation getReason() {
        return reason;
    }
}
