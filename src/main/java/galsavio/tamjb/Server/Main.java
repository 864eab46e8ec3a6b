package galsavio.tamjb.Server;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.ConfigException;
import tjb.DatabaseUpdateException;
import tjb.ScanException;

/**
 * Entry point for the server.
 */
public class Main {
    private final static Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * Guards the server field. Every read and write of server in start, stop and getPort happens
     * while holding this lock.
     */
    private final static Object lock = new Object();

    /**
     * Starts the server, waits until the process is shutting down, then
     * stops the server.
     *
     * @param args Optional path of the configuration file.
     */
    public static void main(String[] args) {
        String config;
        if (args.length > 0) {
            config = args[0];
        }
        else {
            config = "";
        }
        // The shutdown hook counts down this latch, then stops the server itself: the JVM halts
        // as soon as the hook returns, so this thread's stop() might not finish in time.
        final CountDownLatch latch = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public final void run() {
                logger.info("Exiting: shutting down server");
                latch.countDown();
                Main.stop();
            }
        });
        // On failure start logs the error and returns, or exits for a missing property or bad
        // URI. Either way this thread still waits for shutdown.
        start(config);
        System.out.println("Ctrl-C to Exit");
        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }
        stop();
        logger.info("exiting");
    }


    // There should only be one thread calling start() or stop(),
    // but this is defensive anyway.
    private static ServerController server = null;

    /**
     * Starts serving. The server keeps running in background threads
     * after this method returns.
     *
     * @param args Path of the configuration file, or empty for none.
     */
    public static void start(String args) {
        // A second call while a controller exists is ignored. The controller is assigned before
        // its start runs, so if start throws, server stays set: later start calls are ignored and
        // stop still calls its stop.
        try {
            synchronized (lock) {
                if (server != null) {
                    logger.warn("start() called but server is already " +
                            "running; ignoring.");
                    return;
                }
                server = new ServerController();
                server.start(args);
            }
        } catch (MissingPropertyException | URISyntaxException e) {
            logger.error(e.toString());
            System.exit(1);
        } catch (IOException ioe) {
            logger.error("IO error reading config file", ioe);
            System.err.println("Error reading the config file.");
            System.err.println(ioe);
        } catch (DatabaseUpdateException due) {
            logger.error("Exception updating the database", due);
            System.err.println("Exception updating the database.");
            System.err.println(due);
        } catch (ConfigException | ClassNotFoundException | SQLException |
                ScanException ce) {
            logger.error("Exception starting server", ce);
            System.err.println("Exception starting server.");
            System.err.println(ce);
        }
    }

    /**
     * Shuts down the server, if it is running.
     *
     * This function should not return until shutdown is complete.
     */
    public static void stop() {
        synchronized (lock) {
            if (server == null) {
                // called before we started. Ignore for now.
                return;
            }
            server.stop();
            // Clearing the field lets a later start create a new controller.
            server = null;
        }
    }

    /**
     *  Return the port the HTTP server listens on, or 0 if not running.
     */
    public static int getPort() {
        synchronized (lock) {
            if (server == null) {
                return 0;
            }
            // port is the configured listenPort. It is set before the HTTP connection is opened.
            return server.port;
        }
    }
}
