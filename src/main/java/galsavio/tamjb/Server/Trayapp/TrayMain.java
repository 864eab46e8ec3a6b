/*
 * Runs the player as a desktop tray application. main first works out a per-user data directory,
 * and on first run creates the SQLite database and an ameinias.properties file there. It then
 * builds a tray icon whose double-click and menu open the web GUI, or stop, start or exit the
 * player through the static Main methods. After adding the icon it starts the player with the
 * properties file and parks the main thread in a sleep loop. Data directory and database failures
 * are shown in a dialog and exit with status 1, while tray setup failures go to standard error.
 */
package galsavio.tamjb.Server.Trayapp;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Server.Main;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class TrayMain
{
    /**
     * Static so the anonymous listeners can post balloon messages through it. It is assigned in
     * main before the icon is added, so it is set before any listener can fire.
     */
    private static TrayIcon trayIcon = null;

    public static void main( String[] args )
    {
        String dataRoot = null;
        // Resulting paths: on Windows %LOCALAPPDATA%\Ameinias, on macOS ~/Library/Application
        // Support/.ameinias, and elsewhere ~/.ameinias.
        String os = System.getProperty("os.name").toUpperCase();
        if ( os.contains("WIN") )
        {
            dataRoot = System.getenv("LOCALAPPDATA");
            // If LOCALAPPDATA is unset, dataRoot stays null and the check below ends the program.
            if ( null != dataRoot )
                dataRoot = Paths.get( dataRoot, "Ameinias" ).toString();
        }
        else
        {
            dataRoot = System.getProperty("user.home");
            if ( os.contains("MAC") )
                dataRoot = dataRoot + "/Library/Application Support";
            if ( null != dataRoot )
                dataRoot = dataRoot + "/.ameinias";
        }

        if ( null == dataRoot )
        {
            JOptionPane.showMessageDialog(null,
                    "Could not compute user data directory location",
                    "Ameinias", JOptionPane.ERROR_MESSAGE );
            System.exit( 1 );
        }

        // The Start menu listener captures propertiesFile, so the variable must stay effectively
        // final.
        String propertiesFile = Paths.get( dataRoot, "ameinias.properties").toString();

        // Create a properties file if it is not found
        if ( !new File( propertiesFile ).exists() )
        {
            // This block runs only when the properties file is absent, so an existing properties
            // file is left untouched. Deleting that file makes the next launch run this setup
            // again.
            try
            {
                new File( propertiesFile ).getParentFile().mkdirs();
                int port = 7076;
                String dbName = "ameinias.db";
                // The JDBC URL embeds the absolute database path, for example
                // jdbc:sqlite:/home/u/.ameinias/ameinias.db.
                String connectionString = "jdbc:sqlite:" + Paths.get(dataRoot, dbName).toString();

                // The database is created before the properties are stored. If creation fails, no
                // properties file is written, and the next launch tries again.
                Backend.createDatabase( connectionString );

                final Path outputPath = Paths.get( dataRoot, "ameinias.properties");
                Properties props = new Properties();
                // These are the only three keys written on first run. webRoot is a relative path,
                // and listenPort is the decimal string of 7076.
                props.setProperty( "connectionString", connectionString );
                props.setProperty( "webRoot", "web" );
                props.setProperty( "listenPort", Integer.toString( port ));
                try ( OutputStream outputStream =
                        new FileOutputStream( outputPath.toString() ) )
                {
                    // try-with-resources closes the stream even if store throws. A null comment
                    // still leaves the timestamp header that Properties.store writes.
                    props.store( outputStream, null );
                }
            }
            catch ( ClassNotFoundException | IOException | SQLException ex )
            {
                JOptionPane.showMessageDialog(null,
                        "Error creating user database: " + ex.toString(),
                        "Ameinias", JOptionPane.ERROR_MESSAGE );
                System.exit( 1 );
            }
        }

        try
        {
            // Check the SystemTray is supported
            if ( !SystemTray.isSupported() )
            {
                // Exiting here keeps getSystemTray from being called, because it throws
                // UnsupportedOperationException on platforms without a tray.
                System.err.println( "System tray not supported. Exiting" );
                System.exit( 1 );
            }

            final SystemTray tray = SystemTray.getSystemTray();

            // Create the popup menu components
            PopupMenu popup = new PopupMenu();
            MenuItem item;

            final String imageName = "/images/droopynar-32.png";
            // The image is loaded from the classpath, so it must be packaged with the classes. A
            // missing resource becomes a FileNotFoundException, which the IOException catch below
            // handles.
            final URL imageUrl = TrayMain.class.getResource(imageName);
            if (imageUrl == null) {
                throw new FileNotFoundException("image not found: " + imageName);
            }
            // A temporary TrayIcon reports the tray's icon size. A height of -1 keeps the aspect
            // ratio, so a 32x32 image asked for width 16 becomes 16x16.
            final BufferedImage trayImage = ImageIO.read(imageUrl);
            // Scale the image to the width the tray uses for icons
            final Image scaledImage = trayImage.getScaledInstance(
                    new TrayIcon(trayImage).getSize().width, -1, Image.SCALE_SMOOTH);
            // The popup is attached now and filled with items further down, before the icon is
            // added to the tray.
            trayIcon = new TrayIcon( scaledImage,
                    "Ameinias", popup );

            // Support double clicking to open the GUI in a browser
            trayIcon.addMouseListener(
                    new MouseListener() {
                        public final void mouseClicked( MouseEvent e ) {
                            // Only double or more clicks act; single clicks are ignored.
                            if ( e.getClickCount() >= 2 ) {
                                int port = Main.getPort();
                                // A port of 0 is treated as the player not running, so a balloon
                                // message is shown instead of opening a browser.
                                if ( port == 0 ) {
                                    trayIcon.displayMessage( "Ameinias",
                                            "Player is not running, no GUI to show!",
                                            TrayIcon.MessageType.INFO );
                                } else {
                                    try {
                                        URI uri = new URI(
                                                "http",
                                                null,
                                                "localhost",
                                                port,
                                                "/",
                                                null,
                                                null );

                                        Desktop desktop =
                                                Desktop.isDesktopSupported()
                                                        ? Desktop.getDesktop()
                                                        : null;
                                        // Without desktop browse support nothing happens and no
                                        // message is shown. Only URI or browse failures reach the
                                        // catch.
                                        if ( desktop != null && desktop.isSupported( Desktop.Action.BROWSE ) ) {
                                            desktop.browse( uri );
                                        }
                                    } catch ( URISyntaxException | IOException ex ) {
                                        trayIcon.displayMessage( "Ameinias",
                                                "Could not launch browser: " + ex.toString(),
                                                TrayIcon.MessageType.WARNING );
                                    }
                                }
                            }
                        }
                        // The remaining MouseListener callbacks are required by the interface and
                        // do nothing.
                        public final void mousePressed( MouseEvent mouseEvent ) {}

                        public final void mouseReleased( MouseEvent mouseEvent ) {}

                        public final void mouseEntered( MouseEvent mouseEvent ) {}

                        public final void mouseExited( MouseEvent mouseEvent ) {}
                    }
            );

            // Show the GUI in a browser
            MenuShortcut showShortcut = new MenuShortcut(KeyEvent.getExtendedKeyCodeForChar('S'), false);
            // The false argument means the shortcut uses no Shift modifier.
            item = new MenuItem( "Show In Browser", showShortcut );
            item.addActionListener(
                    new ActionListener() {
                        public final void actionPerformed( ActionEvent e ) {
                            // This behaves the same as the double-click handler. A zero port shows
                            // a notice; otherwise the default browser opens the local GUI.
                            int port = Main.getPort();
                            if ( port == 0 ) {
                                trayIcon.displayMessage( "Ameinias",
                                        "Player is not running, no GUI to show!",
                                        TrayIcon.MessageType.INFO );
                            } else {
                                try {
                                    URI uri = new URI(
                                            "http",
                                            null,
                                            "localhost",
                                            port,
                                            "/",
                                            null,
                                            null );

                                    Desktop desktop =
                                            Desktop.isDesktopSupported()
                                                    ? Desktop.getDesktop()
                                                    : null;
                                    if ( desktop != null && desktop.isSupported( Desktop.Action.BROWSE ) ) {
                                        desktop.browse( uri );
                                    }
                                } catch ( URISyntaxException | IOException ex ) {
                                    trayIcon.displayMessage( "Ameinias",
                                            "Could not launch browser: " + ex.toString(),
                                            TrayIcon.MessageType.WARNING );
                                }
                            }
                        }
                    }
            );
            popup.add( item );

            // AWT draws a MenuItem labelled "-" as a separator line.
            popup.add( new MenuItem( "-" ));

            // Stop the player
            item = new MenuItem( "Stop" );
            item.addActionListener(
                    new ActionListener() {
                        public final void actionPerformed( ActionEvent e ) {
                            // This stops the player but leaves the tray application running, so
                            // Start can bring it back.
                            Main.stop();
                        }
                    }
            );
            popup.add( item );

            // Start the player with the properties file
            item = new MenuItem( "Start" );
            item.addActionListener(
                    new ActionListener() {
                        public final void actionPerformed( ActionEvent e ) {
                            // Reuses the properties path computed at the top of main, whether or
                            // not it was just created.
                            Main.start( propertiesFile );
                        }
                    }
            );
            popup.add( item );

            popup.add( new MenuItem( "-" ));

            // Exit the program.
            MenuShortcut exitShortcut = new MenuShortcut( KeyEvent.getExtendedKeyCodeForChar('E'), false );
            item = new MenuItem( "Exit", exitShortcut );
            item.addActionListener(
                    new ActionListener() {
                        public final void actionPerformed( ActionEvent e ) {
                            // Stop the player before exiting
                            Main.stop();
                            // System.exit ends the JVM, including the main thread sleeping in the
                            // loop below.
                            System.exit( 0 );
                        }
                    }
            );
            popup.add( item );

            // Adding the icon can throw AWTException, which is caught below. The icon appears
            // before the player is started.
            tray.add( trayIcon );

            // Start the player with the properties file
            Main.start( propertiesFile );

            // Sleep forever so tray application stays alive no matter what
            while ( true )
            {
                try {
                    // The loop keeps main alive. An interrupt is ignored and the sleep simply
                    // restarts.
                    Thread.sleep( 100000 );
                } catch ( InterruptedException ex ) {}
            }
        }
        catch ( AWTException | IOException ex )
        {
            // An icon load or tray add failure lands here, so main returns without ever reaching
            // Main.start.
            System.err.println( "Error creating the system tray menu" );
            System.err.println( ex.toString() );
            System.err.println( "TrayMain exiting" );
        }
    }
}
