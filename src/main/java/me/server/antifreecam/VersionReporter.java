/*
 * Sends a JSON object with the mod id and running version as a POST to the configured report URL
 * on a background task, discarding the response body. An empty URL skips the report, and any
 * failure only logs a warning.
 */
package me.server.antifreecam;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public class VersionReporter {

    // Posts this mod's id and version to the version-report URL
    public static void reportAsync() {
        String url = AntiFreecamMod.config().versionReportUrl;
        if (url.isEmpty()) return;

        // The body is built on the calling thread before the task starts, so the task only sends
        // it.
        JsonObject body = new JsonObject();
        body.addProperty("id", AntiFreecamMod.MOD_ID);
        body.addProperty("version", AntiFreecamMod.version());

        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<Void> response = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(url))
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                                .build(),
                        HttpResponse.BodyHandlers.discarding());
                // Any 2xx status counts as success: 204 / 100 gives 2 and passes, while 302 or 500
                // throws into the catch and is only logged.
                if (response.statusCode() / 100 != 2) throw new IllegalStateException("HTTP " + response.statusCode());
            } catch (Exception e) {
                AntiFreecamMod.LOGGER.warn("[AntiFreecam] Version report failed: {}", e.toString());
            }
        });
    }
}
