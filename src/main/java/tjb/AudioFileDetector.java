package tjb;

/**
 * Tells the kind of an audio file by the extension of its name, ignoring case.
 */
public enum AudioFileDetector {
    MP3, AAC, UNKNOWN;

    public static AudioFileDetector detect(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        switch (ext.toLowerCase()) {
            case "mp3":
                return MP3;
            case "m4a":
            case "aac":
                return AAC;
            default:
                return UNKNOWN;
        }
    }
}
