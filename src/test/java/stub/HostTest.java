/*
 * Starts the OpenAPI host on a free loopback port for a test class, reloads the store from
 * stubs/data.json before each test, and calls the host over HTTP.
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.sun.net.httpserver.HttpServer;

public abstract class HostTest {

    private static final String DATA_FILE = "stubs/data.json";

    private static HttpServer server;

    @BeforeAll
    static void startHost() throws IOException {
        server = OpenApiHost.start(0, DATA_FILE);
    }

    @AfterAll
    static void stopHost() {
        server.stop(0);
    }

    @BeforeEach
    void reloadStore() throws IOException {
        MemoryStore.load(DATA_FILE);
    }

    protected static String get(String pathAndQuery) throws IOException {
        return call(pathAndQuery, Collections.<String, String>emptyMap(), null);
    }

    /** A POST with the form body given, or a GET where it is null. */
    protected static String call(String path, Map<String, String> headers, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
        headers.forEach(connection::setRequestProperty);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
