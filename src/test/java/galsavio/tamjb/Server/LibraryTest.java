/*
 * Drives LibraryScanner and M3uWriter against a Backend built on a temporary SQLite database whose
 * musicRoot setting points at a temporary music folder. Each test fills the folder or the
 * database, starts the worker on a thread of its own, and polls until the expected result appears.
 * It then interrupts and joins the thread before checking the files table or the written
 * playlists. setUp gives each test a fresh Backend, and tearDown shuts it down.
 */
package galsavio.tamjb.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.AudioPowerLevels;
import galsavio.tamjb.Persistence.FileInfo;
import galsavio.tamjb.TestDatabase;

import java.io.File;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File music;
    private TestDatabase db;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        music = folder.newFolder("music");
        db = new TestDatabase(folder.newFile("x.db"));
        // Points musicRoot at the temporary folder; scanned paths are stored relative to it, as
        // the expected row 'a/tagged.mp3' shows.
        db.sql("UPDATE settings SET value = ? WHERE name = ?", music.toString(), "musicRoot");
        backend = new Backend(db.connectionString, null);
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    /**
     * Copies the silence.mp3 test resource to a path under the music folder, creating parent
     * folders first; Files.copy throws if the target already exists, so each name can be used once
     * per test.
     */
    private File copySilence(String name) throws Exception {
        Path file = music.toPath().resolve(name);
        Files.createDirectories(file.getParent());
        Files.copy(Paths.get(getClass().getResource("/silence.mp3").toURI()), file);
        return file.toFile();
    }

    /** Runs the scanner until its walk is done and both audio files are there and OK. */
    private void scan() throws Exception {
        Thread scanner = new Thread(new LibraryScanner(backend, 0));
        scanner.start();
        // HAVING COUNT(*) = 2 returns no row, and so an empty list, until exactly two files are
        // OK. Both conditions must hold together, and there is no timeout, so the loop keeps
        // polling until they do.
        while (scanner.getState() != Thread.State.TIMED_WAITING || db.query(
                "SELECT COUNT(*) FROM files WHERE status = ? HAVING COUNT(*) = 2", "OK").isEmpty()) {
            Thread.sleep(50);
        }
        // join blocks until the thread ends, so the test goes on only after the scanner has
        // stopped and no longer writes to the files table.
        scanner.interrupt();
        scanner.join();
    }

    @Test
    public void scanRecordsAudioFilesWithTheirTagsAndKeepsThem() throws Exception {
        File tagged = copySilence("a/tagged.mp3");
        AudioFile audioFile = AudioFileIO.read(tagged);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, "Title");
        tag.setField(FieldKey.ARTIST, "Artist");
        tag.setField(FieldKey.ALBUM, "Album");
        tag.setField(FieldKey.GENRE, "Jazz");
        tag.setField(FieldKey.TRACK, "3");
        audioFile.commit();
        File untagged = copySilence("untagged.mp3");
        File text = new File(music, "notes.txt");
        Files.writeString(text.toPath(), "not audio");
        // Back-dates only these three files by a minute. young.mp3, copied afterwards with a fresh
        // timestamp, the symlink and notes.txt are all absent from the expected rows, so the scan
        // must skip each of them.
        for (File file : Arrays.asList(tagged, untagged, text)) {
            file.setLastModified(System.currentTimeMillis() - 60 * 1000);
        }
        copySilence("young.mp3");
        Files.createSymbolicLink(music.toPath().resolve("link.mp3"), untagged.toPath());

        scan();
        // Columns follow the SELECT order. The untagged file gets an empty artist, album and
        // genre, its file name as title and track 0. track_length is 1 for the tagged copy and 0
        // for the untagged one.
        assertEquals(Arrays.asList(
                "a/tagged.mp3|Artist|Album|Title|3|Jazz|1|OK|0|ALL_GOOD",
                "untagged.mp3|||untagged.mp3|0||0|OK|0|ALL_GOOD"),
                db.query("SELECT path, artist, album, title, track_number, genre, track_length,"
                        + " status, play_count, reason FROM files ORDER BY path"));

        // An entry that cannot be read, like a directory without read permission, is skipped.
        Path locked = music.toPath().resolve("locked");
        // Calls visitFileFailed directly, with an AccessDeniedException for a path that does not
        // exist; CONTINUE means the walk carries on past the entry.
        assertEquals(FileVisitResult.CONTINUE, new FileScanVisitor(backend, music.toPath())
                .visitFileFailed(locked, new AccessDeniedException(locked.toString())));

        // Marks the tagged row MISSING with a changed title. After the second scan the title must
        // still be Kept while the status is back to OK, so a known path is not re-read from its
        // tags.
        db.sql("UPDATE files SET status = ?, title = ? WHERE path = ?",
                "MISSING", "Kept", "a/tagged.mp3");
        scan();
        assertEquals(Arrays.asList("Kept|OK", "untagged.mp3|OK"),
                db.query("SELECT title, status FROM files ORDER BY path"));
    }

    /**
     * Stores a row whose path and title are both the given name, with status OK and evaluation
     * ALL_GOOD. The file_id values 1 and 2 below refer to good.mp3 and sucks.mp3 in the order they
     * are saved.
     */
    private void save(String path) throws Exception {
        backend.saveFile(new FileInfo(0, path, "", "", path, 0, "", 1, TrackStatus.OK, 0,
                new AudioPowerLevels(), TrackEvaluation.ALL_GOOD));
    }

    @Test
    public void m3uPassWritesEachCatsPlaylists() throws Exception {
        save("good.mp3");
        save("sucks.mp3");
        // The users get ids 1, 2 and 3 in insert order. No playlist may appear for admin, who has
        // no rows, or for bob, who has a mood row but the NOBODY role.
        db.sql("INSERT INTO users (name, role) VALUES ('tom', 'CAT'), ('admin', 'CAT'),"
                + " ('bob', 'NOBODY')");
        // With suck_level 50 for sucks.mp3 and 49 for good.mp3, only good.mp3 lands in
        // tom-nonsuck.m3u, so 50 counts as sucking and 49 does not.
        db.sql("INSERT INTO track_attributes (user_id, file_id, suck_level) VALUES (1, 2, 50),"
                + " (1, 1, 49)");
        // Mood 7 on both files and mood 8 on good.mp3 alone must give tom-m-7.m3u with both tracks
        // and tom-m-8.m3u with good.mp3 only; bob's mood 9 gives no file.
        db.sql("INSERT INTO track_moods (user_id, file_id, mood_id) VALUES (1, 2, 7), (1, 1, 7),"
                + " (1, 1, 8), (3, 1, 9)");

        Thread writer = new Thread(new M3uWriter(backend));
        writer.start();
        // Waits at most 200 × 50 ms = 10 s for tom-m-8.m3u, then stops the writer whether or not
        // it appeared.
        File last = new File(music, "tom-m-8.m3u");
        for (int i = 0; i < 200 && !last.exists(); i++) {
            Thread.sleep(50);
        }
        writer.interrupt();
        writer.join();

        assertEquals(List.of("#EXTM3U", "good.mp3"), Files.readAllLines(
                music.toPath().resolve("tom-nonsuck.m3u")));
        assertEquals(List.of("#EXTM3U", "good.mp3", "sucks.mp3"), Files.readAllLines(
                music.toPath().resolve("tom-m-7.m3u")));
        assertEquals(List.of("#EXTM3U", "good.mp3"), Files.readAllLines(last.toPath()));
        // save() writes database rows only, so the music folder must hold exactly these three
        // playlists and nothing else.
        assertEquals(Arrays.asList("tom-m-7.m3u", "tom-m-8.m3u", "tom-nonsuck.m3u"),
                Arrays.stream(music.list()).sorted().collect(Collectors.toList()));
    }
}
