/*
 * Keeps the SQLite schema as an ordered list of statements and runs them on a fresh database.
 * initialize looks in sqlite_master for a settings table. If there is none, it builds the whole
 * schema; otherwise it requires the stored schemaVersion to equal SCHEMA_VERSION. The seeded
 * settings rows hold that version and the musicRoot that Backend reads.
 */
package galsavio.tamjb.Persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import tjb.DatabaseUpdateException;

/**
 * Creates the schema in a new database and checks the schema version of an existing one.
 */
public class DatabaseInitializer {
    /**
     * Compared as text against settings.schemaVersion, so the stored value must match exactly.
     */
    public static final String SCHEMA_VERSION = "1";

    /**
     * Order matters: the settings table must exist before the rows are inserted into it. The
     * version is spliced into the SQL text, so it must stay free of quotes.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)",
        "INSERT INTO settings (name, value) VALUES ('schemaVersion', '" + SCHEMA_VERSION + "')",
        "INSERT INTO settings (name, value) VALUES ('musicRoot', '')",
        "CREATE TABLE files (id INTEGER PRIMARY KEY, path TEXT UNIQUE, artist TEXT, album TEXT,"
            + " title TEXT, track_number INTEGER, genre TEXT, track_length INTEGER, status TEXT,"
            + " play_count INTEGER, reason TEXT)",
        "CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT UNIQUE, password TEXT, role TEXT,"
            + " is_in INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0)",
        "CREATE TABLE moods (id INTEGER PRIMARY KEY, name TEXT UNIQUE, active INTEGER DEFAULT 0)",
        "CREATE TABLE track_attributes (user_id INTEGER, file_id INTEGER, suck_level REAL)",
        "CREATE TABLE track_moods (user_id INTEGER, file_id INTEGER, mood_id INTEGER)",
    };

    /** Opens a connection to the SQLite database. */
    public static Connection connect(String connectionString)
            throws ClassNotFoundException, SQLException {
        // Loads the SQLite JDBC driver by name. It must be on the class path, or
        // ClassNotFoundException follows.
        Class.forName("org.sqlite.JDBC");
        return DriverManager.getConnection(connectionString);
    }

    /** Creates the tables; fails with SQLException when they exist already. */
    public static void createSchema(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Runs the statements one by one. Under JDBC's default auto-commit, a failure partway
            // keeps the tables created before it.
            for (String sql : SCHEMA) {
                statement.executeUpdate(sql);
            }
        }
    }

    /**
     * Creates the schema in a database that has none, and leaves one at the current schema
     * version as it is.
     *
     * @throws DatabaseUpdateException when the database has another schema version
     */
    public static void initialize(String connectionString)
            throws DatabaseUpdateException, ClassNotFoundException, SQLException {
        try (Connection connection = connect(connectionString);
             PreparedStatement hasSettings = connection.prepareStatement(
                     "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            // The settings table serves as the marker of an existing schema.
            hasSettings.setString(1, "settings");
            try (ResultSet rs = hasSettings.executeQuery()) {
                if (!rs.next()) {
                    createSchema(connection);
                    return;
                }
            }
            try (PreparedStatement version = connection.prepareStatement(
                    "SELECT value FROM settings WHERE name = ?")) {
                version.setString(1, "schemaVersion");
                try (ResultSet rs = version.executeQuery()) {
                    // A missing schemaVersion row gives null, which never equals SCHEMA_VERSION,
                    // so the call fails with null in the message.
                    String found = rs.next() ? rs.getString(1) : null;
                    if (!SCHEMA_VERSION.equals(found)) {
                        throw new DatabaseUpdateException(
                                "Unknown database schema version: " + found);
                    }
                }
            }
        }
    }
}
