/*
 * Serves the three REST paths by exact match and writes every answer through send, as JSON or
 * plain text. A caller is identified by the token query parameter. /rest/login creates that token
 * and stores it with its UserInfo in the sessions map, which lives only in this object. An unknown
 * token just means an anonymous caller. Status answers short-circuit when the client already has
 * the current changeCount.
 */
package tjb;

import galsavio.tamjb.Engine.Backend;
import galsavio.tamjb.Persistence.UserInfo;
import galsavio.tamjb.Server.Rest.Response.HistoryInfo;
import galsavio.tamjb.Server.Rest.Response.LoginInfo;
import galsavio.tamjb.Server.Rest.Response.StatusInfo;
import galsavio.tamjb.Server.Rest.Response.StatusInfoNoChange;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

import com.google.gson.Gson;

/**
 * The REST API: /rest/login, /rest/status and /rest/history, answered in JSON.
 */
public class BackendRequestHandler {
    private final Backend backend;
    private final Gson gson = new Gson();
    /** The users logged in, by token. */
    private final Map<String, UserInfo> sessions = new ConcurrentHashMap<>();

    public BackendRequestHandler(Backend backend) {
        this.backend = backend;
    }

    public void handle(String path, Request request, Response response) throws IOException {
        String token = request.getParameter("token");
        UserInfo user = token == null ? null : sessions.get(token);
        switch (path) {
            case "/rest/login":
                try {
                    String password = request.getParameter("password");
                    // A missing password becomes empty text, because Backend's hashing throws
                    // NullPointerException on null.
                    user = backend.login(request.getParameter("name"),
                            password == null ? "" : password);
                } catch (SQLException e) {
                    // Wrapped so that RequestRouter answers with a 500.
                    throw new IOException(e);
                }
                if (user == null) {
                    sendText(response, Status.FORBIDDEN, "Wrong name or password");
                    return;
                }
                // Each login adds a fresh random token; tokens from earlier logins stay in the
                // map.
                token = UUID.randomUUID().toString();
                sessions.put(token, user);
                sendJson(response, new LoginInfo(user, token));
                return;
            case "/rest/status":
                String changeCount = request.getParameter("changeCount");
                // The client echoes the changeCount it last saw. A state of 3 with the parameter 3
                // gives NoChange, while a missing parameter (null) never matches and gets the full
                // status.
                if (String.valueOf(backend.getPlayer().getState().changeCount)
                        .equals(changeCount)) {
                    sendJson(response, StatusInfoNoChange.NoChange);
                } else if (user == null) {
                    sendJson(response, StatusInfo.makeAnonStatus(backend));
                } else {
                    sendJson(response, StatusInfo.makeStatus(backend,
                            new LoginInfo(user, token)));
                }
                return;
            case "/rest/history":
                String when = request.getParameter("when");
                try {
                    // Without a session the Guest id 0 is used, and a missing when parameter
                    // becomes empty text.
                    sendJson(response, HistoryInfo.getHistory(backend,
                            (user == null ? UserInfo.Guest : user).getId(),
                            when == null ? "" : when));
                } catch (IllegalArgumentException e) {
                    sendText(response, Status.BAD_REQUEST, e.getMessage());
                }
                return;
            default:
                sendText(response, Status.NOT_FOUND, "Unknown request: " + path);
        }
    }

    private void sendJson(Response response, Object body) throws IOException {
        send(response, Status.OK, "application/json", gson.toJson(body));
    }

    public static void sendText(Response response, Status status, String text) throws IOException {
        send(response, status, "text/plain", text);
    }

    private static void send(Response response, Status status, String contentType, String body)
            throws IOException {
        response.setStatus(status);
        response.setContentType(contentType + "; charset=utf-8");
        // Closing the stream finishes the response body.
        try (PrintStream out = response.getPrintStream()) {
            out.print(body);
        }
    }
}
