/*
 * Runs a GET of the configured update-check URL on a background task and compares the trimmed body
 * with the running version. It logs a warning when they differ and another warning on any failure.
 * An empty URL makes it return at once.
 */
package me.server.antifreecam;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public class UpdateChecker {

    // Asks the update-check URL for the latest released version and warns when it is not this one
    public static void checkAsync() {
        String url = AntiFreecamMod.config().updateCheckUrl;
        if (url.isEmpty()) return;

        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> response = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(url)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                // Only 200 counts as an answer; any other status, including other 2xx codes, is
                // thrown into the catch and logged there.
                if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());

                String latest = response.body().trim();
                String current = AntiFreecamMod.version();
                // Any difference, newer or older, gives the warning; e.g. a body of "9.9.9\n" is
                // trimmed to 9.9.9, and against a running 1.0.0 it logs that 9.9.9 is available.
                if (!latest.equals(current)) {
                    AntiFreecamMod.LOGGER.warn("[AntiFreecam] Version {} is available; this server runs {}.", latest, current);
                }
            } catch (Exception e) {
                AntiFreecamMod.LOGGER.warn("[AntiFreecam] Update check failed: {}", e.toString());
            }
        });
    }
}
