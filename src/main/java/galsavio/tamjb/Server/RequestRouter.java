/*
 * A Simple framework container that dispatches each request by path: paths starting with /rest/ go
 * to BackendRequestHandler, and all others go to StaticFileHandler. Failures become plain-text
 * replies: 404 for InvalidFileException and 500 for IOException. If writing that reply also fails,
 * the failure is only logged.
 */
package galsavio.tamjb.Server;

import java.io.IOException;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.Container;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.BackendRequestHandler;
import tjb.InvalidFileException;

/**
 * Sends /rest/ requests to the backend handler and all others to the static files.
 */
public class RequestRouter implements Container {
    private final static Logger logger = LoggerFactory.getLogger(RequestRouter.class);

    private final StaticFileHandler staticFileHandler;
    private final BackendRequestHandler backendRequestHandler;

    RequestRouter(StaticFileHandler staticFileHandler,
                  BackendRequestHandler backendRequestHandler) {
        this.staticFileHandler = staticFileHandler;
        this.backendRequestHandler = backendRequestHandler;
    }

    @Override
    public void handle(Request request, Response response) {
        String path = request.getPath().getPath();
        if (path == null) {
            // Simple gives no path for one that climbs above the root; StaticFileHandler
            // rejects the raw target.
            path = request.getTarget();
        }
        try {
            try {
                // The prefix includes the trailing slash, so /rest on its own is served as a
                // static file path.
                if (path.startsWith("/rest/")) {
                    backendRequestHandler.handle(path, request, response);
                } else {
                    staticFileHandler.serveFile(path, response);
                }
            } catch (InvalidFileException e) {
                BackendRequestHandler.sendText(response, Status.NOT_FOUND, e.getMessage());
            } catch (IOException e) {
                logger.error("Error serving {}", path, e);
                BackendRequestHandler.sendText(response, Status.INTERNAL_SERVER_ERROR,
                        e.getMessage());
            }
        } catch (IOException e) {
            logger.error("Could not answer {}", path, e);
        }
    }
}
