/*
 * Checks that DatabaseInitializer.initialize leaves an already-initialized database and its rows
 * in place, and throws DatabaseUpdateException once the schemaVersion row in settings has been set
 * to "2".
 */
package galsavio.tamjb.Persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import galsavio.tamjb.TestDatabase;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tjb.DatabaseUpdateException;

public class DatabaseInitializerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsKeepsOrRefusesBySchemaVersion() throws Exception {
        TestDatabase db = new TestDatabase(new File(folder.getRoot(), "x.db"));
        db.sql("INSERT INTO users (name, role) VALUES (?, ?)", "tom", "CAT");

        // TestDatabase has already initialized this file, so this is a second run, and it must
        // keep the user row inserted above.
        DatabaseInitializer.initialize(db.connectionString);
        assertEquals(List.of("tom"), db.query("SELECT name FROM users"));

        db.sql("UPDATE settings SET value = ? WHERE name = ?", "2", "schemaVersion");
        assertThrows(DatabaseUpdateException.class,
                () -> DatabaseInitializer.initialize(db.connectionString));
    }
}
