/*
 * Runs the real Backend and its player thread against a temporary SQLite database whose music root
 * is a temporary folder. It copies the silence.mp3 test resource into that folder for each saved
 * file. Each test polls the player's state until changeCount reaches a target, then checks queue
 * order, play counts and MISSING marking in both the snapshot and the database. tearDown's
 * shutdown interrupts and joins the player and closes the connection.
 */
package galsavio.tamjb.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.AudioPowerLevels;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestDatabase db;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        db = new TestDatabase(folder.newFile("x.db"));
        // The music root must point at the folder before the player resolves any file path.
        db.sql("UPDATE settings SET value = ? WHERE name = ?", folder.getRoot().toString(),
                "musicRoot");
        backend = new Backend(db.connectionString, null);
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    private long save(String name, int playCount) throws Exception {
        Files.copy(Paths.get(getClass().getResource("/silence.mp3").toURI()),
                new File(folder.getRoot(), name).toPath());
        // Key 0 because the database assigns the id, which the next line reads back by path.
        backend.saveFile(new FileInfo(0, name, "", "", name, 0, "", 1, TrackStatus.OK, playCount,
                new AudioPowerLevels(), TrackEvaluation.ALL_GOOD));
        return Long.parseLong(db.query("SELECT id FROM files WHERE path = ?", name).get(0));
    }

    private PlayerState waitForChanges(int changeCount) throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, about 10 seconds. It returns the latest state
        // even if the target was never reached, so the assertions then fail instead of the test
        // hanging.
        for (int i = 0; i < 100 && backend.getPlayer().getState().changeCount < changeCount; i++) {
            Thread.sleep(100);
        }
        return backend.getPlayer().getState();
    }

    @Test
    public void playsTheLeastPlayedFirstAndCountsPlays() throws Exception {
        long often = save("often.mp3", 5);
        long a = save("a.mp3", 0);
        long b = save("b.mp3", 0);
        backend.startPlayer();

        // With play counts 5, 0 and 0 the average is about 1.67, so only a and b are at or below
        // it; they are queued first, in random order. Once both are taken, that pool is empty, and
        // often is picked from all remaining files.
        PlayerState state = waitForChanges(2);
        // now starts at -1 and changeCount at 0, and both rise together under the player's lock,
        // so now is always changeCount - 1.
        assertEquals(state.changeCount - 1, state.now);
        assertEquals(Set.of(a, b),
                Set.of(state.tracks.get(0).getKey(), state.tracks.get(1).getKey()));
        assertEquals(often, state.tracks.get(2).getKey());
        // The snapshot holds the same FileInfo object that the player incremented from 0, and the
        // database shows the same count.
        assertEquals(1, state.tracks.get(0).getPlayCount());
        assertEquals(List.of("1"), db.query("SELECT play_count FROM files WHERE id = ?",
                state.tracks.get(0).getKey()));
    }

    @Test
    public void marksAVanishedFileMissingAndSkipsIt() throws Exception {
        long kept = save("kept.mp3", 0);
        long gone = save("gone.mp3", 0);
        Files.delete(new File(folder.getRoot(), "gone.mp3").toPath());
        backend.startPlayer();

        PlayerState state = waitForChanges(4);
        // Both files start at 0 plays, so the vanished one is either first or second in the queue.
        int missing = state.tracks.get(0).getKey() == gone ? 0 : 1;
        assertEquals(TrackStatus.MISSING, state.tracks.get(missing).getStatus());
        assertEquals(List.of("MISSING"), db.query("SELECT status FROM files WHERE id = ?", gone));
        // Once marked MISSING, the file drops out of getOkFiles, so it is never queued again.
        for (FileInfo file : state.tracks.subList(missing + 1, state.tracks.size())) {
            assertNotEquals(gone, file.getKey());
        }
        // With gone excluded, each refill can only add kept again, so at least two tracks follow
        // the missing one after four changes.
        assertTrue(state.tracks.size() > missing + 2);
        assertEquals(kept, state.nowPlaying().getKey());
    }
}
