package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Interfaces.BackendThreadStuckException;
import galsavio.tamjb.Persistence.DatabaseInitializer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.BackendRequestHandler;
import tjb.BackendStartupException;
import tjb.ConfigException;
import tjb.DatabaseUpdateException;
import tjb.ScanException;

/**
 * ServerController holds the Backend, the worker threads and the HTTP
 * server, and starts and stops them.
 */
public class ServerController {
    private final static Logger logger =
            LoggerFactory.getLogger(ServerController.class);

    private String webRoot;
    private String connectionString;
    int port;
    private String outputUri;

    private Backend backend = null;
    private Thread scannerThread = null;
    private Thread m3uThread = null;
    private Server httpServer = null;
    private Connection connection = null;

    /**
     * Read configuration, initialize the database and start stuff.
     *
     * @param configFilePath Pathname of configuration file.
     * @throws MissingPropertyException
     * @throws IOException
     * @throws ConfigException
     */
    public final void start(String configFilePath)
            throws MissingPropertyException, IOException, ConfigException,
            DatabaseUpdateException, ClassNotFoundException, SQLException,
            ScanException, URISyntaxException {
        // With an empty path no file is read. Every property must then come from
        // "ameinias."-prefixed system properties.
        Properties config = new Properties();
        if (!configFilePath.isEmpty()) {
            try (FileInputStream in = new FileInputStream(configFilePath)) {
                config.load(in);
            }
        }

        connectionString = requireProperty(config, "connectionString");
        if (connectionString == null) {
            throw new ConfigException(
                    "connectionString not found in the configuration");
        }

        webRoot = requireProperty(config, "webRoot");
        if (webRoot == null) {
            throw new ConfigException("webRoot not found in the configuration");
        }

        String listenPortStr = requireProperty(config, "listenPort");
        try {
            // Only checked for being an integer here.
            port = Integer.parseInt(listenPortStr);
        } catch (java.lang.NumberFormatException nfe) {
            throw new ConfigException(
                    "listenPort is not a valid number: "+listenPortStr);
        }

        // outputUri is optional and is passed to the Backend as it is.
        outputUri = readProperty(config, "outputUri", null);
        // Note: outputUri may be null.

        // Initialize or update the database before starting the backend.
        DatabaseInitializer.initialize(connectionString);

        startServices(connectionString);
    }

    /**
     * Failures here are logged and return without throwing, so start() still succeeds and Main
     * treats the server as running. stop() copes with the fields left null.
     */
    private void startServices(String connectionString) {
        // turn down logging levels
        java.util.logging.Logger log = java.util.logging.Logger.getLogger("");
        // All root java.util.logging handlers are set to SEVERE, which hides lower-level output
        // from every library logging through them.
        Handler[] handlers = log.getHandlers();
        for (Handler handler : handlers) {
            handler.setLevel(Level.SEVERE);
        }
        log = java.util.logging.Logger.getLogger("org.jaudiotagger");
        if (log != null) {
            log.setLevel(Level.SEVERE);
        }

        LibraryScanner scanner;
        try {
            backend = new Backend(connectionString, this.outputUri);

            // Start thread that scans the library periodically
            scanner = new LibraryScanner(backend, 4 * 1000 * 1000);
        } catch (SQLException | ClassNotFoundException | BackendStartupException e) {
            logger.error("Startup failed", e);
            return;
        }
        M3uWriter m3uWriter =
                new M3uWriter(backend);
        // The threads are created before any of them is started.
        this.m3uThread = new Thread(m3uWriter);

        // Start thread that scans for media files
        this.scannerThread = new Thread(scanner);
        try {
            // Start order is scanner, player, m3u writer, then HTTP. The connection opens last, so
            // no request reaches the backend before the player is started.
            this.scannerThread.start();  // make new thread and run it

            // Start the audio player.
            backend.startPlayer();

            // Start the thread that writes out nonsuck playlists
            this.m3uThread.start();

            // Serve static files
            StaticFileHandler staticFileServer =
                    new StaticFileHandler(webRoot);

            // Handles requests for backend functions.
            BackendRequestHandler restRequestHandler =
                    new BackendRequestHandler(backend);

            RequestRouter requestRouter =
                    new RequestRouter(staticFileServer, restRequestHandler);

            // Start the HTTP server
            httpServer = new ContainerServer(requestRouter);
            connection = new SocketConnection(httpServer);
            // Listens on all local addresses at the configured port.
            InetSocketAddress address = new InetSocketAddress(port);
            connection.connect(address);
        } catch (IOException e) {
            logger.error("Web Server exception", e);
            return;
        }
    }

    /**
     * Stop all services: the HTTP server first, then the m3u writer,
     * the scanner and finally the backend.
     */
    public final void stop() {
        // Stop serving HTTP requests first. Exceptions are squashed quietly.
        try {
            // The listening connection is closed first, so no new requests arrive while the
            // services they use are stopped.
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ignored) {
        }

        if (httpServer != null) {
            try {
                logger.info("Stopping web server...");
                httpServer.stop();
                logger.info("web server stopped");
            } catch (IOException ignored) {
            }
        }

        // Stop the m3u generator
        if (m3uThread != null) {
            logger.info("Stopping m3u writer...");
            m3uThread.interrupt();
            try {
                // Waits at most 10 seconds per thread. If the thread has not ended by then, stop
                // continues anyway.
                m3uThread.join(10 * 1000);
                logger.info("m3u writer stopped");
            } catch (InterruptedException e) {
                logger.error("m3u writer join() was interrupted", e);
            }
        }

        if (scannerThread != null) {
            logger.info("Stopping scanner...");
            scannerThread.interrupt();
            try {
                scannerThread.join(10 * 1000);
                logger.info("scanner stopped");
            } catch (InterruptedException e) {
                logger.error("Scanner join() was interrupted", e);
            }
        }

        // The backend is stopped last, since the scanner, the m3u writer and the HTTP handlers all
        // use it.
        if (backend != null) {
            try {
                logger.info("Stopping player...");
                backend.shutdown();
                logger.info("player stopped");
            } catch (InterruptedException e) {
                logger.error("player stop was interrupted");
            } catch (BackendThreadStuckException e) {
                logger.error("backend thread won't die");
            } catch (SQLException e) {
                logger.error("SQL error while shutting down");
            } catch (ScanException e) {
                logger.error("Unexpected error while shutting down");
            }
        }
    }

    // Get a property from one of 2 places: the system property list,
    // where its name must start with "ameinias.", or the config file.
    // The system property wins if it is set and not empty.
    private static String readProperty(Properties config,
                                       String propertyName,
                                       String defaultVal) {
        // For example, -Dameinias.listenPort=9000 overrides listenPort from the file. An empty
        // system property falls through to the file, while an empty file value is returned as it
        // is.
        String val =
                System.getProperties().getProperty(
                        "ameinias." + propertyName);
        if (val != null && !val.isEmpty()) {
            return val;
        }
        val = config.getProperty(propertyName);
        if (val != null) {
            return val;
        }
        return defaultVal;
    }

    // Return a property from the config. If not found,
    // throw an exception.
    private static String requireProperty(
            Properties config, String propertyName)
            throws MissingPropertyException {
        // Only an absent property is an error; an empty string is returned.
        String val = readProperty(config, propertyName, null);
        if (val != null) {
            return val;
        }
        throw new MissingPropertyException(propertyName);
    }

}
