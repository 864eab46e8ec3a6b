/*
 * Visits each entry of a music directory tree during a Files.walkFileTree run and records audio
 * files through the Backend. Each regular file at least 15 seconds old whose name
 * AudioFileDetector classifies as MP3 or AAC gets a path relative to root, which serves as its
 * key. A known key is only touched; an unknown one is read with jaudiotagger and saved as a
 * FileInfo. A failure on one file is logged and the walk goes on; only an interrupt of the walking
 * thread ends it early.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;
import galsavio.tamjb.Persistence.AudioPowerLevels;
import galsavio.tamjb.Persistence.FileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.AudioFileDetector;
import tjb.ScanException;

public class FileScanVisitor extends SimpleFileVisitor<Path> {
    private final static Logger logger =
            LoggerFactory.getLogger(FileScanVisitor.class);

    private final Backend backend;
    private final Path root;

    FileScanVisitor(Backend backend, Path root) {
        this.backend = backend;
        this.root = root;
    }

    private FileVisitResult visitPath(Path file, BasicFileAttributes attr) {
        // Returning TERMINATE makes walkFileTree stop at once, so interrupting the scanner thread,
        // as ServerController.stop does, ends a scan partway through instead of after the whole
        // tree.
        if (Thread.currentThread().isInterrupted()) {
            return FileVisitResult.TERMINATE;
        }

        // The walk is started without FOLLOW_LINKS, so a link arrives with its own attributes and
        // is neither read nor followed.
        if (attr.isSymbolicLink()) {
            logger.debug("Skipping symbolic link: {}", file);
            return FileVisitResult.CONTINUE;
        }

        if (attr.isRegularFile()) {
            try {
                // Skip files modified less than 15 seconds ago.
                File f = file.toFile();
                long now = System.currentTimeMillis();
                long age = now - f.lastModified();
                // For example, a file last changed 10 seconds ago has an age of 10000, which is
                // below 15000, so it is left for a later scan.
                if (age < 15 * 1000) {
                    logger.debug("Too young: {}", f);
                    return FileVisitResult.CONTINUE;
                }
                // The type is chosen from the file name alone; the contents are first read in
                // addFile.
                switch (AudioFileDetector.detect(f.getName())) {
                    case MP3:
                    case AAC:
                        try {
                            this.addFile(file);
                        } catch (CannotReadException |
                                TagException | ReadOnlyFileException |
                                InvalidAudioFrameException e) {
                            // These tag-reading failures leave the file unsaved, so it is tried
                            // again on the next scan because its key is still unknown.
                            logger.warn("Could not get properties for audio file", e);
                        }
                        break;
                    default:
                        logger.info("Ignoring unknown file type {}", f.getName());
                        break;
                }
            } catch (SQLException | ScanException e) {
                logger.error("Error processing file", e);
            } catch (Exception e) {
                logger.error("Unexpected exception processing file", e);
            }
        }
        else {
            logger.debug("Skipping: {}", file);
        }
        return FileVisitResult.CONTINUE;
    }

    private String relativePath(Path file) throws ScanException {
        // For root /music and file /music/a/b.mp3 this gives a/b.mp3; normalize drops . and ..
        // segments, and a leading .. would mean the file lies outside root.
        Path filePath = root.relativize(file);
        filePath = filePath.normalize();
        if (filePath.getNameCount() <= 0) {
            throw new ScanException("Scanner found a file with no name?");
        }
        if (filePath.getName(0).toString().equals("..")) {
            throw new ScanException(
                    "Scanner found a file name that starts with '..'?");
        }
        return filePath.toString();
    }

    private void addFile(Path file)
            throws IOException, SQLException, ScanException,
            CannotReadException, TagException, ReadOnlyFileException,
            InvalidAudioFrameException {
        AudioFile af;
        Tag tag;
        AudioHeader audioHeader;
        String songTitle;
        String genreString;
        String artistString;
        String albumString;
        String trackString;
        int trackLength;

        String relativePath = relativePath(file);
        // The relative path is the only identity used with the Backend, so a file moved or renamed
        // within the tree is saved under a new key.
        if (backend.isKnownFile(relativePath)) {
            // Already known: only mark it as seen, without rereading
            // its track properties.
            backend.touchFile(relativePath);
            return;
        }

        logger.debug("adding '{}'", relativePath);
        try {
            af = AudioFileIO.read(file.toFile());
            tag = af.getTag();
        }
        catch(InvalidAudioFrameException iafe) {
            // Invalid audio frame data; continue without metadata.
            af = null;
            tag = null;
        }
        if (af == null || tag == null) {
            // No metadata available: add the file using just its name.
            FileInfo fileInfo = new FileInfo(
                    0,
                    relativePath,
                    "",
                    "",
                    file.getFileName().toString(),
                    0,
                    "",
                    0,
                    TrackStatus.OK,
                    0,
                    new AudioPowerLevels(),
                    TrackEvaluation.ALL_GOOD);
            backend.saveFile(fileInfo);
            return;
        }

        audioHeader = af.getAudioHeader();

        songTitle = tag.getFirst(FieldKey.TITLE);
        // For example, an untitled song.mp3 gets the title song.mp3, extension included.
        if (songTitle == null || songTitle.isEmpty()) {
            // song title is missing, fall back to the file name.
            String fn = file.toFile().getName();
            logger.info("Song title is empty, using file name: '{}'", fn);
            songTitle = fn;
        }

        genreString = tag.getFirst(FieldKey.GENRE);
        // Only a null genre becomes unknown; an empty string is stored as it is.
        if (genreString == null) {
            genreString = "unknown";
        }

        artistString = tag.getFirst(FieldKey.ARTIST);
        if (artistString == null) {
            artistString = "";
        }

        albumString = tag.getFirst(FieldKey.ALBUM);
        if (albumString == null) {
            albumString = "";
        }

        int trackNumber = 0;
        trackString = tag.getFirst(FieldKey.TRACK);
        // A tag of 7 gives 7, while 7/12 fails parseInt and gives 0.
        if (trackString != null && !trackString.isEmpty()) {
            trackNumber = parseTrackNumber(trackString, 0);
        }

        trackLength = audioHeader.getTrackLength();

        FileInfo fileInfo = new FileInfo(
                0,
                relativePath,
                artistString,
                albumString,
                songTitle,
                trackNumber,
                genreString,
                trackLength,
                TrackStatus.OK,
                0,
                new AudioPowerLevels(),
                TrackEvaluation.ALL_GOOD);
        backend.saveFile(fileInfo);
    }

    /**
     * Returns the parsed value, which may be negative, or 0 when the text is not a plain decimal
     * int, logging the parse failure at info level.
     */
    private static int parseTrackNumber(String s, int defval) {
        int trackNumber = 0;
        try {
            trackNumber = Integer.parseInt(s);
        } catch(NumberFormatException nfe) {
            // fairly normal to just use a default value
            logger.info("Tag contents were not an int, defaulting", nfe);
            trackNumber = 0;
        }
        return trackNumber;
    }




    /**
     * Directories use SimpleFileVisitor's defaults, which descend into them, so only non-directory
     * entries reach visitPath.
     */
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
        return visitPath(file, attr);
    }

    /**
     * An entry that cannot be read, such as a directory without read permission, is logged and
     * skipped, so the rest of the tree is still scanned.
     */
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        logger.error("Could not read {}", file, exc);
        return FileVisitResult.CONTINUE;
    }

}
