/*
 * Starts the whole server through Main.start once for the class, on a temporary SQLite database,
 * music folder and web root, and exercises it over HTTP with java.net.http. start() seeds one
 * user, one OK track and some static files, picks a free port and writes the properties file that
 * Main reads. stop() checks that the port is released afterwards. The tests cover which static
 * files are served and the REST login, status and history endpoints.
 */
package galsavio.tamjb.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import galsavio.tamjb.TestDatabase;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The server as Main starts it, over HTTP. */
public class ServerTest {
    /**
     * A ClassRule, because the server started in start() keeps using these files for every test in
     * the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final HttpClient client = HttpClient.newHttpClient();
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        File web = folder.newFolder("web");
        Files.writeString(web.toPath().resolve("index.html"), "<p>page</p>");
        Files.writeString(web.toPath().resolve("x.css"), "p {}");
        Files.writeString(web.toPath().resolve("a.txt"), "text");
        // outside.css lies in the folder root, beside web, so a path that climbs out of the web
        // root has a real file to reach.
        Files.writeString(folder.newFile("outside.css").toPath(), "p {}");
        // song.mp3 sits at the music root, matching the path of the files row inserted below.
        Files.copy(Paths.get(ServerTest.class.getResource("/silence.mp3").toURI()),
                folder.getRoot().toPath().resolve("song.mp3"));

        File database = new File(folder.getRoot(), "x.db");
        TestDatabase db = new TestDatabase(database);
        db.sql("UPDATE settings SET value = ? WHERE name = ?", folder.getRoot().toString(),
                "musicRoot");
        db.sql("INSERT INTO users (name, password, role) VALUES (?, ?, ?)", "tom",
                "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b", "CAT");
        // This is the single OK track, which the status must later report as nowPlaying with title
        // Song.
        db.sql("INSERT INTO files (path, title, track_length, status, play_count, reason)"
                + " VALUES (?, ?, ?, ?, ?, ?)", "song.mp3", "Song", 60, "OK", 0, "ALL_GOOD");

        // Port 0 lets the system choose a free port. It is freed when the socket closes and then
        // handed to the server, which could fail if another process takes it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File config = folder.newFile("test.properties");
        // One key=value per line, with connectionString, webRoot and listenPort, as Main reads
        // them.
        Files.writeString(config.toPath(), "connectionString=jdbc:sqlite:" + database
                + "\nwebRoot=" + web + "\nlistenPort=" + port + "\n");
        Main.start(config.toString());
        assertEquals(port, Main.getPort());
    }

    @AfterClass
    public static void stop() {
        Main.stop();
        assertEquals(0, Main.getPort());
        // Once stopped, nothing listens on the port, so opening a socket must fail with
        // ConnectException.
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The form body is not URL-encoded, so name and password must not contain '&', '=' or other
     * reserved characters.
     */
    private static HttpResponse<String> login(String name, String password) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
                        + "/rest/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=" + name + "&password=" + password))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The query is appended as given, so it must be empty or start with '?'; the reply is parsed
     * as a JSON object.
     */
    private static JsonObject status(String query) throws Exception {
        return JsonParser.parseString(get("/rest/status" + query).body()).getAsJsonObject();
    }

    private static void assertAnswer(int code, String body, HttpResponse<String> response) {
        assertEquals(code, response.statusCode());
        assertEquals(body, response.body());
    }

    @Test
    public void servesTheWebRootOnly() throws Exception {
        HttpResponse<String> page = get("/");
        assertAnswer(200, "<p>page</p>", page);
        assertEquals("text/html", page.headers().firstValue("Content-Type").get());
        assertEquals("text/css", get("/x.css").headers().firstValue("Content-Type").get());
        // A file that exists in web is still refused with 404 when its extension is unknown, while
        // html and css come back with their content types.
        assertAnswer(404, "Unknown file extension: txt", get("/a.txt"));
        assertEquals(404, get("/nothere.html").statusCode());
        // The 404 message repeats the path resolved against the web root, unnormalized, as
        // folder/web/../outside.css.
        assertAnswer(404, "Invalid file: " + new File(folder.getRoot(), "web/../outside.css"),
                get("/../outside.css"));
    }

    @Test
    public void restLoginStatusAndHistory() throws Exception {
        assertAnswer(403, "Wrong name or password", login("tom", "wrong"));
        JsonObject loginInfo = JsonParser.parseString(login("tom", "secret").body())
                .getAsJsonObject();
        assertEquals("CAT", loginInfo.get("role").getAsString());
        String token = loginInfo.get("token").getAsString();

        JsonObject status = status("");
        // Polls up to 100 times, 100 ms apart, about 10 s in all, until changeCount is no longer
        // 0.
        for (int i = 0; i < 100 && status.get("changeCount").getAsInt() == 0; i++) {
            Thread.sleep(100);
            status = status("");
        }
        // Without a token the status carries a loginInfo with an empty name.
        assertEquals("", status.getAsJsonObject("loginInfo").get("name").getAsString());
        int changeCount = status.get("changeCount").getAsInt();
        assertTrue(changeCount > 0);
        // With changeCount=-1 and the token, the reply holds the full status with tom as the user.
        status = status("?changeCount=-1&token=" + token);
        assertEquals("tom", status.getAsJsonObject("loginInfo").get("name").getAsString());
        assertEquals("Song", status.getAsJsonObject("nowPlaying").get("title").getAsString());
        // Asking with the changeCount just received returns only the short object {"nc":1} instead
        // of the full status.
        assertAnswer(200, "{\"nc\":1}",
                get("/rest/status?changeCount=" + status.get("changeCount").getAsInt()));

        // when=all must include an entry whose when is "now".
        assertTrue(get("/rest/history?when=all&token=" + token).body()
                .contains("\"when\":\"now\""));
        assertEquals(200, get("/rest/history?when=past").statusCode());
        assertEquals(200, get("/rest/history?when=future").statusCode());
        assertAnswer(400, "when must be 'past|future|all'", get("/rest/history?when=soon"));
        // A missing when is a 400 as well, and an unknown path under /rest gives 404.
        assertEquals(400, get("/rest/history").statusCode());
        assertEquals(404, get("/rest/nothing").statusCode());
    }
}
