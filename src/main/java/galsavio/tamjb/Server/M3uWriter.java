/*
 * Background task that writes .m3u playlist files into the music root five seconds after it starts
 * and then once a day. It writes them for each user whose isACat is true, except one named admin.
 * Each such user gets one file from getPlaylist and one for each entry from getPlaylists.
 * Interrupting the thread ends the loop.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Engine.PlaylistEntry;
import galsavio.tamjb.Persistence.UserInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.DatabaseException;
import tjb.ScanException;

// Generate m3u files for all users periodically.
class M3uWriter implements Runnable {
    private final static Logger logger =
            LoggerFactory.getLogger(M3uWriter.class);

    private final Backend backend;

    M3uWriter(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Wait briefly first, then update every 24 hours.
                Thread.sleep(5 * 1000);
                Path musicRoot = backend.getMusicRoot();

                List<UserInfo> users = backend.getUsers();
                for (UserInfo user : users) {
                    if (user.isACat()) {
                        String catName = user.getName();
                        if (catName.equals("admin")) {
                            continue;
                        }
                        File m3uPath = new File(
                                musicRoot.toFile(), catName + "-nonsuck.m3u");
                        // For a user bob this writes bob-nonsuck.m3u in the music root.
                        writeM3u(m3uPath, backend.getPlaylist(catName));

                        // For each smart playlist, make an .m3u file
                        writePlaylists(backend, catName, musicRoot);
                    }
                }
                Thread.sleep(1000 * 60 * 60 * 24);
            } catch (InterruptedException e) {
                logger.debug("Interrupted", e);
                Thread.currentThread().interrupt();
                break;
            } catch (SQLException | IOException |
                    DatabaseException | ScanException e) {
                logger.error("Problem while writing m3u files", e);
            }
        }

    }

    private void writePlaylists(
            Backend backend, String catName, Path musicRoot)
            throws SQLException, DatabaseException, ScanException {

        List<PlaylistEntry> playlists = backend.getPlaylists(catName);
        for (PlaylistEntry playlistEntry: playlists) {
            // Playlist id 7 of bob becomes bob-m-7.m3u.
            String m3uName = catName + "-m-" + playlistEntry.id + ".m3u";
            File m3uPath = new File(musicRoot.toFile(), m3uName);
            try {
                writeM3u(m3uPath, playlistEntry.tracks);
            } catch (IOException ioe) {
                logger.error(
                        "Exception creating '{}': {}", m3uPath.toString(), ioe);
            }
        }
    }
    private static void writeM3u(File file, List<String> entries)
            throws IOException {
        logger.info("_writeM3u: {}", file.toString());
        // FileWriter without append replaces any existing file; the #EXTM3U header line comes
        // first, then each entry on its own line exactly as given.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write("#EXTM3U");
            writer.newLine();
            for (String entry: entries) {
                writer.write(entry);
                writer.newLine();
            }
        }
    }


}
