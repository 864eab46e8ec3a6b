/*
 * Runs CreateDatabase, Main and TrayMain as separate java processes, using the current JVM and
 * class path with headless AWT and user.home set to the temporary folder. Each test checks the
 * exit code, the combined output and the files each tool leaves behind. run() reads stdout and
 * stderr together into output, then waits for the exit code.
 */
package galsavio.tamjb.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import galsavio.tamjb.Server.Trayapp.TrayMain;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line tools, each in a JVM of its own. */
public class ToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String output;

    private ProcessBuilder command(Class<?> main, String... args) throws Exception {
        // Uses the same java binary and class path as the test JVM. Headless AWT makes the system
        // tray unavailable, and user.home keeps the tray app's data inside the temporary folder.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Duser.home=" + folder.getRoot(), main.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    private int run(Class<?> main, String... args) throws Exception {
        Process process = command(main, args).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe; stderr is
        // merged in by redirectErrorStream.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /**
     * Selecting from all five tables at once throws an SQLException if any of them is missing.
     */
    private static void assertHasSchema(String connectionString) throws Exception {
        DriverManager.getConnection(connectionString).createStatement()
                .executeQuery("SELECT * FROM files, users, moods, track_attributes, track_moods")
                .close();
    }

    @Test
    public void createDatabaseMakesANewDatabaseOnly() throws Exception {
        // With no argument the tool must print its usage and exit with 1.
        assertEquals(1, run(CreateDatabase.class));
        assertTrue(output, output.contains("usage: CreateDatabase"));

        String connectionString = "jdbc:sqlite:" + new File(folder.getRoot(), "x.db");
        assertEquals(output, 0, run(CreateDatabase.class, connectionString));
        assertTrue(output, output.startsWith("Creating database...\ndone!"));
        assertHasSchema(connectionString);

        // A second run on the now-existing file must fail with exit code 1 and mention Failed.
        assertEquals(1, run(CreateDatabase.class, connectionString));
        assertTrue(output, output.contains("Failed"));
    }

    @Test
    public void serverStopsWhollyOnATerminationSignal() throws Exception {
        File config = folder.newFile("my.properties");
        Files.writeString(config.toPath(), "connectionString=jdbc:sqlite:"
                + new File(folder.getRoot(), "x.db") + "\nwebRoot=web\nlistenPort=0\n");
        File log = new File(folder.getRoot(), "server.log");
        // Output goes to a log file, which the loop below re-reads while the server runs.
        Process process = command(Main.class, config.toString()).redirectOutput(log).start();
        // Waits, with no timeout, until the server prints 'Ctrl-C to Exit' or the process dies.
        while (process.isAlive() && !Files.readString(log.toPath()).contains("Ctrl-C to Exit")) {
            Thread.sleep(50);
        }
        // destroy asks for a normal termination, SIGTERM on Unix, and the log must still show
        // 'player stopped' afterwards.
        process.destroy();
        process.waitFor();
        output = Files.readString(log.toPath());
        assertTrue(output, output.contains("player stopped"));
    }

    @Test
    public void trayAppWritesItsSettingsAndDatabaseOnTheFirstRun() throws Exception {
        // With no settings under user.home and a headless JVM, TrayMain exits with 1, but it must
        // have written its properties and database under .ameinias first.
        assertEquals(1, run(TrayMain.class));
        assertTrue(output, output.contains("System tray not supported"));

        File dataRoot = new File(folder.getRoot(), ".ameinias");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dataRoot, "ameinias.properties"))) {
            properties.load(in);
        }
        String connectionString = "jdbc:sqlite:" + new File(dataRoot, "ameinias.db");
        assertEquals(connectionString, properties.getProperty("connectionString"));
        assertEquals("web", properties.getProperty("webRoot"));
        // These are the values written on a first run: a database inside .ameinias, webRoot web
        // and port 7076.
        assertEquals("7076", properties.getProperty("listenPort"));
        assertHasSchema(connectionString);
    }
}
