/*
 * Fetches the /metrics page on a local port with one HTTP GET and returns the body as a string.
 */
package de.bravito.support.prometheus;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.annotation.Nonnull;

/**
 * Test helper: one plain HTTP GET of the Prometheus endpoint on localhost.
 */
public final class Scrape {

    private Scrape() {
    }

    @Nonnull
    public static String metrics(final int port) throws IOException, InterruptedException {
        // The body is returned whatever the status code, and a refused connection throws
        // IOException.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/metrics")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
