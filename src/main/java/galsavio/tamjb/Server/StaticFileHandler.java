/*
 * Maps a requested name to a file under rootDir and streams it into an HTTP response. A directory
 * stands for its index.html. Anything that resolves outside rootDir, is not a regular file, or
 * lacks a css, html, js or png extension raises InvalidFileException before any response header is
 * set.
 */
package galsavio.tamjb.Server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.simpleframework.http.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.InvalidFileException;

/**
 * Serve statically nonchanging files from a particular directory and its
 * children. Only files of known types are served: html, javascript, css
 * and png.
 */
class StaticFileHandler {
    @SuppressWarnings("unused")
    private final static Logger logger =
            LoggerFactory.getLogger(StaticFileHandler.class);
    private final File rootDir;

    StaticFileHandler(String staticRootDir) {
        this.rootDir = new File(staticRootDir);
    }

    final void serveFile(String fileName, Response response)
            throws InvalidFileException, IOException {
        File file = new File(rootDir, fileName);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        Path basePath =
                new File(rootDir, "").getAbsoluteFile().toPath().normalize();
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        // Both paths are absolute and normalized, so a name like ../x.html resolves above rootDir
        // and fails this prefix test, which compares whole name elements.
        if (!filePath.startsWith(basePath)) {
            throw new InvalidFileException(
                    "Invalid file: " + file.getPath());
        }
        if (!file.isFile()) {
            throw new InvalidFileException(
                    "Invalid file: " + file.getPath());
        }
        String name = file.getName();
        // app.min.js gives js; a name without a dot keeps its whole name, such as README, and then
        // fails the switch.
        String ext = name.substring(name.lastIndexOf('.') + 1);

        String contentType;
        // Lowercasing lets LOGO.PNG through as png.
        switch (ext.toLowerCase()) {
            case "css":
                contentType = "text/css";
                break;
            case "html":
                contentType = "text/html";
                break;
            case "js":
                contentType = "application/x-javascript";
                break;
            case "png":
                contentType = "image/png";
                break;
            default:
                throw new InvalidFileException("Unknown file extension: "+ext.toLowerCase());
        }

        response.setContentType(contentType);
        response.setContentLength(file.length());
        // Closing the output stream at the end of the block ends the response body, whose length
        // was already set to the file size.
        try (OutputStream out = response.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
    }

}
