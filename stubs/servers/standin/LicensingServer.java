/*
 * Stand-in for the licensing and release server (https://licensing.example). It always refuses
 * licences: every POST under api/v1/licensing/ (challenge, activate, verify) gets 403 with
 * {"message": "LICENSE_INVALID"}. No release signed with the app's key exists, so the stable
 * channel answers {"available": false}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class LicensingServer implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        StandInServers.body(exchange);
        try {
            if ("POST".equals(method) && path.startsWith("/api/v1/licensing/")) {
                StandInServers.json(exchange, 403, new JSONObject().put("message", "LICENSE_INVALID"));
            } else if ("GET".equals(method) && "/api/v1/releases/android/stable".equals(path)) {
                StandInServers.json(exchange, 200, new JSONObject().put("available", false));
            } else {
                StandInServers.json(exchange, 404, new JSONObject().put("message", "NOT_FOUND"));
            }
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }
}
