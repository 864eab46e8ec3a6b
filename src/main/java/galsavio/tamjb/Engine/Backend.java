/*
 * Wraps one SQLite connection holding the library's settings, files, users, moods and per-user
 * ratings, and owns the player along with the thread that runs it. Every public or package method
 * that touches the connection is synchronized on this object. Each one runs parameterized SQL
 * through query, read or update, which bind arguments in order via prepare and map rows with small
 * Row functions such as fileInfo. The player thread and the request handlers both call in, and
 * those locks serialize their use of the connection. The order of calls is: construct, then
 * startPlayer, then shutdown, which stops the thread before closing the connection.
 */
package galsavio.tamjb.Engine;

import galsavio.tamjb.Interfaces.BackendThreadStuckException;
import galsavio.tamjb.Interfaces.TrackAttributes;
import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.AudioPowerLevels;
import galsavio.tamjb.Persistence.DatabaseInitializer;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.Persistence.Mood;
import galsavio.tamjb.Persistence.UserInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import audio.AudioOutput;
import tjb.BackendStartupException;
import tjb.DatabaseException;
import tjb.ScanException;

/**
 * The music library, the users and the player. All methods share one database connection, so
 * those that use it are synchronized.
 */
public class Backend {
    /**
     * Shared by every query below and closed only by shutdown. The methods that use it synchronize
     * on this Backend, not on the connection.
     */
    private final Connection connection;
    private final Player player;
    /**
     * Created here but started only by startPlayer. A Thread can be started once, so a second
     * startPlayer call throws IllegalThreadStateException.
     */
    private final Thread playerThread;

    /**
     * @param outputUri the audio output device, or null for the default one
     */
    public Backend(String connectionString, String outputUri)
            throws SQLException, ClassNotFoundException, BackendStartupException {
        URI device = null;
        // The output URI is parsed before the database is opened, so a malformed one fails startup
        // without touching the database.
        if (outputUri != null) {
            try {
                device = new URI(outputUri);
            } catch (URISyntaxException e) {
                throw new BackendStartupException("Invalid outputUri: " + e.getMessage());
            }
        }
        connection = DatabaseInitializer.connect(connectionString);
        player = new Player(this, new AudioOutput(device));
        playerThread = new Thread(player, "player");
    }

    /** Creates the schema in a new database; fails when the tables exist already. */
    public static void createDatabase(String connectionString)
            throws ClassNotFoundException, SQLException {
        try (Connection newDatabase = DatabaseInitializer.connect(connectionString)) {
            DatabaseInitializer.createSchema(newDatabase);
        }
    }

    public void startPlayer() {
        playerThread.start();
    }

    /** Stops the player thread, then closes the database. */
    public void shutdown() throws InterruptedException, BackendThreadStuckException,
            SQLException, ScanException {
        // The interrupt ends the player's run loop when the player is in Thread.sleep or another
        // interruptible wait. If startPlayer was never called, interrupt and join return at once
        // and isAlive is false, so shutdown still works.
        playerThread.interrupt();
        // Waits at most 10 seconds (10 * 1000 ms). A thread still alive after that leaves the
        // connection open and raises BackendThreadStuckException.
        playerThread.join(10 * 1000);
        if (playerThread.isAlive()) {
            throw new BackendThreadStuckException("The player thread is still running");
        }
        // Closing under this lock waits until any synchronized method still using the connection
        // has finished.
        synchronized (this) {
            connection.close();
        }
    }

    /** The player. */
    public Player getPlayer() {
        return player;
    }

    public synchronized Path getMusicRoot() throws SQLException, ScanException {
        // The schema writes this settings row. If it were absent, get(0) would throw
        // IndexOutOfBoundsException rather than ScanException.
        String root = query("SELECT value FROM settings WHERE name = ?",
                rs -> rs.getString(1), "musicRoot").get(0);
        try {
            // A root the platform cannot parse becomes ScanException, which the player catches
            // along with SQLException and treats as nothing to play.
            return Paths.get(root);
        } catch (InvalidPathException e) {
            throw new ScanException("Invalid music root: " + root);
        }
    }

    public synchronized boolean isKnownFile(String path) throws SQLException {
        // Matches the path text exactly, as saveFile stored it.
        return !query("SELECT id FROM files WHERE path = ?", rs -> rs.getLong(1), path).isEmpty();
    }

    /** Marks a known file as present again. */
    public synchronized void touchFile(String path) throws SQLException {
        // Sets the status back to OK by path. A path with no row changes nothing and raises no
        // error.
        update("UPDATE files SET status = ? WHERE path = ?", TrackStatus.OK.name(), path);
    }

    public synchronized void saveFile(FileInfo file) throws SQLException {
        // The key is not written: files.id is an INTEGER PRIMARY KEY, so the database assigns it
        // and callers pass 0. Enums are stored by name(). path is UNIQUE, so saving the same path
        // twice throws SQLException.
        update("INSERT INTO files (path, artist, album, title, track_number, genre, track_length,"
                        + " status, play_count, reason) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                file.getPath(), file.getArtist(), file.getAlbum(), file.getTitle(),
                file.getTrackNumber(), file.getGenre(), file.getTrackLength(),
                file.getStatus().name(), file.getPlayCount(), file.getReason().name());
    }

    public synchronized List<UserInfo> getUsers() throws SQLException {
        return query("SELECT id, name, role FROM users ORDER BY id", Backend::userInfo);
    }

    /** The user with this name and password, or null. */
    public synchronized UserInfo login(String name, String password) throws SQLException {
        // The password is compared as its lower-case hex SHA-256, so users.password must hold that
        // form. Names are UNIQUE, so at most one row comes back. A null name binds SQL NULL, which
        // = never matches, so the result is null.
        List<UserInfo> users = query(
                "SELECT id, name, role FROM users WHERE name = ? AND password = ?",
                Backend::userInfo, name, sha256(password));
        return users.isEmpty() ? null : users.get(0);
    }

    /** Paths of the OK files that this cat has not given a suck level of 50 or more. */
    public synchronized List<String> getPlaylist(String catName)
            throws SQLException, DatabaseException {
        // userId runs first, as an argument, so an unknown cat throws DatabaseException before the
        // main query. A file is dropped only when this cat has a rating row with suck_level 50 or
        // more: 49.5 keeps it, 50 drops it, and an unrated file stays.
        return query("SELECT path FROM files WHERE status = ? AND id NOT IN"
                        + " (SELECT file_id FROM track_attributes WHERE user_id = ?"
                        + " AND suck_level >= ?) ORDER BY path",
                rs -> rs.getString(1), TrackStatus.OK.name(), userId(catName), 50);
    }

    /** One playlist per mood that this cat has put on a track. */
    public synchronized List<PlaylistEntry> getPlaylists(String catName)
            throws SQLException, DatabaseException {
        // Resolved once, so an unknown cat fails before any mood query runs.
        long cat = userId(catName);
        List<PlaylistEntry> playlists = new ArrayList<>();
        // One path query runs per distinct mood, so the entries come in mood id order and each
        // entry's paths come in path order.
        for (long mood : query("SELECT DISTINCT mood_id FROM track_moods WHERE user_id = ?"
                + " ORDER BY mood_id", rs -> rs.getLong(1), cat)) {
            playlists.add(new PlaylistEntry(mood, query("SELECT files.path FROM track_moods"
                            + " JOIN files ON files.id = track_moods.file_id"
                            + " WHERE track_moods.user_id = ? AND track_moods.mood_id = ?"
                            + " ORDER BY files.path",
                    rs -> rs.getString(1), cat, mood)));
        }
        return playlists;
    }

    /** What user who thinks of file key. */
    public synchronized TrackAttributes getTrackAttributes(long who, long key) {
        // read turns SQL errors into IllegalStateException. With no rating row the suck level is
        // 0; with several, the first one returned wins.
        List<Double> suckLevel = read("SELECT suck_level FROM track_attributes"
                + " WHERE user_id = ? AND file_id = ?", rs -> rs.getDouble(1), who, key);
        List<Mood> moods = read("SELECT moods.id, moods.name FROM track_moods"
                        + " JOIN moods ON moods.id = track_moods.mood_id"
                        + " WHERE track_moods.user_id = ? AND track_moods.file_id = ?",
                Backend::mood, who, key);
        return new TrackAttributes(suckLevel.isEmpty() ? 0 : suckLevel.get(0), moods);
    }

    /** Whether any cat is in. */
    public synchronized boolean isCatIn() {
        // is_in and hidden are integer flags, matched against 1.
        return !read("SELECT id FROM users WHERE role = ? AND is_in = ?", rs -> rs.getLong(1),
                UserInfo.Role.CAT.name(), 1).isEmpty();
    }

    /** Whether this user is hidden. */
    public synchronized boolean isHidden(long id) {
        return !read("SELECT id FROM users WHERE id = ? AND hidden = ?", rs -> rs.getLong(1),
                id, 1).isEmpty();
    }

    synchronized List<Mood> getActiveMoods() {
        return read("SELECT id, name FROM moods WHERE active = ? ORDER BY id", Backend::mood, 1);
    }

    synchronized List<FileInfo> getOkFiles() throws SQLException {
        // SELECT * is mapped by column name in fileInfo. query returns a fresh ArrayList, which
        // the player prunes with removeIf.
        return query("SELECT * FROM files WHERE status = ?", Backend::fileInfo,
                TrackStatus.OK.name());
    }

    synchronized double averagePlayCount() throws SQLException {
        // AVG over no OK files is SQL NULL, which getDouble returns as 0, so an empty library
        // averages 0. With play counts 5, 0 and 0 it is about 1.67.
        return query("SELECT AVG(play_count) FROM files WHERE status = ?",
                rs -> rs.getDouble(1), TrackStatus.OK.name()).get(0);
    }

    /** Stores the file's status and play count. */
    synchronized void updateFile(FileInfo file) throws SQLException {
        // Writes only the status and play count, matched by id, so the key must be one read from
        // the database.
        update("UPDATE files SET status = ?, play_count = ? WHERE id = ?",
                file.getStatus().name(), file.getPlayCount(), file.getKey());
    }

    private long userId(String name) throws SQLException, DatabaseException {
        // name is UNIQUE, so the list holds at most one id.
        List<Long> ids = query("SELECT id FROM users WHERE name = ?", rs -> rs.getLong(1), name);
        if (ids.isEmpty()) {
            throw new DatabaseException("Unknown user: " + name);
        }
        return ids.get(0);
    }

    private static String sha256(String text) {
        try {
            // Hashes the UTF-8 bytes and returns 64 lower-case hex characters. A null text throws
            // NullPointerException.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    private static FileInfo fileInfo(ResultSet rs) throws SQLException {
        // Power levels are not stored, so each row gets a new, empty AudioPowerLevels. status and
        // reason are parsed with valueOf, which throws IllegalArgumentException for text that
        // names no constant.
        return new FileInfo(rs.getLong("id"), rs.getString("path"), rs.getString("artist"),
                rs.getString("album"), rs.getString("title"), rs.getInt("track_number"),
                rs.getString("genre"), rs.getInt("track_length"),
                TrackStatus.valueOf(rs.getString("status")), rs.getInt("play_count"),
                new AudioPowerLevels(), TrackEvaluation.valueOf(rs.getString("reason")));
    }

    private static UserInfo userInfo(ResultSet rs) throws SQLException {
        return new UserInfo(rs.getLong("id"), rs.getString("name"),
                UserInfo.Role.valueOf(rs.getString("role")));
    }

    private static Mood mood(ResultSet rs) throws SQLException {
        return new Mood(rs.getLong("id"), rs.getString("name"));
    }

    /**
     * Maps the row the cursor is on. query advances the cursor itself, so an implementation must
     * not call next.
     */
    private interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Try-with-resources closes the result set and the statement even when a Row throws. No rows
     * gives an empty list.
     */
    private <T> List<T> query(String sql, Row<T> row, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params);
             ResultSet rs = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(row.read(rs));
            }
            return rows;
        }
    }

    /** query() for the callers that declare no SQLException. */
    private <T> List<T> read(String sql, Row<T> row, Object... params) {
        try {
            return query(sql, row, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void update(String sql, Object... params) throws SQLException {
        // The affected-row count is discarded, so an update that matches nothing passes silently.
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // The caller owns the returned statement and must close it. Arguments are bound with
        // setObject starting at index 1, since JDBC counts from 1, so their count and order must
        // match the placeholders.
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
