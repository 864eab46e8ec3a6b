/*
 * Wraps one SQLite file for tests. The constructor builds its JDBC URL and runs
 * DatabaseInitializer.initialize, so the schema exists before any statement. sql and query open a
 * new connection per call through DatabaseInitializer.connect, bind the parameters in order and
 * return result rows as text.
 */
package galsavio.tamjb;

import galsavio.tamjb.Persistence.DatabaseInitializer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/** Runs SQL on a test database, as an admin would with sqlite3. */
public class TestDatabase {
    public final String connectionString;

    public TestDatabase(File file) throws Exception {
        connectionString = "jdbc:sqlite:" + file;
        DatabaseInitializer.initialize(connectionString);
    }

    /**
     * Runs the statement through query and drops the rows; an UPDATE or INSERT yields an empty
     * list anyway.
     */
    public void sql(String sql, Object... params) throws Exception {
        query(sql, params);
    }

    /** Each row as sqlite3 prints it: the columns joined by '|'. */
    public List<String> query(String sql, Object... params) throws Exception {
        try (Connection connection = DatabaseInitializer.connect(connectionString);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] fills the first '?'.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<String> rows = new ArrayList<>();
            // execute returns false when there is no result set, as for updates, and the list then
            // stays empty.
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    while (rs.next()) {
                        StringJoiner row = new StringJoiner("|");
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            // An empty string adds nothing between the bars, as in
                            // 'untagged.mp3|||'. An SQL NULL comes back as null, which
                            // StringJoiner adds as the text null.
                            row.add(rs.getString(i));
                        }
                        rows.add(row.toString());
                    }
                }
            }
            return rows;
        }
    }
}
