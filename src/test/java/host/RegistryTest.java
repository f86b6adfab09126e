/*
 * Runs an in-process HTTP server on loopback that plays the configuration hub, then boots the host
 * application against it twice. The hub reads fileName from the JSON request body, looks it up in
 * files, and wraps the text in a reply that carries the current statusCode. The first boot must
 * take its default connection and secret from those files. After statusCode turns 401, the second
 * boot must fail with the library's refusal message.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.milefen.model.MilefenConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

/**
 * Job 9: a hub on loopback answers as the configuration hub does. No application.yml is read, so
 * the database and the secret come only from the hub.
 */
class RegistryTest {

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Keyed by the two file names that start passes, one as the service file-name and one as
     * datasource[0].file; the values are the JSON texts the hub hands back.
     */
    private final Map<String, String> files = Map.of(
            "database.json", "{\"url\":\"jdbc:mariadb://localhost:3306/\",\"database\":\"milefen_test\",\"userId\":\"milefen\",\"driverClassName\":\"org.mariadb.jdbc.Driver\"}",
            "jwt-secret.json", "{\"key\":\"hub-signing-key-of-at-least-32-bytes-long\",\"expiryTimeInSeconds\":60}");
    /**
     * volatile because the hub's handler thread reads it while the test thread changes it between
     * the two boots.
     */
    private volatile int statusCode = 200;

    private HttpServer startHub() throws Exception {
        // Port 0 lets the system pick a free port, which start reads back from the server address.
        HttpServer hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hub.createContext("/", exchange -> {
            // A fileName missing from files maps to null, which Map.of below rejects with an
            // exception.
            Map<?, ?> request = mapper.readValue(exchange.getRequestBody(), Map.class);
            byte[] reply = mapper.writeValueAsBytes(Map.of("statusCode", statusCode,
                    "responseBody", files.get(String.valueOf(request.get("fileName")))));
            // The HTTP status is 200 either way; a refusal shows only in the statusCode inside the
            // body.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        hub.start();
        return hub;
    }

    private ConfigurableApplicationContext start(HttpServer hub) {
        // spring.config.name=none keeps any application properties file from loading, so every
        // milefen setting comes from these arguments and the hub, and server.port=0 avoids clashes
        // on a fixed port.
        return new SpringApplicationBuilder(HostApplication.class).run(
                "--spring.config.name=none", "--server.port=0",
                "--milefen.configuration-service.token=hub-token",
                "--milefen.configuration-service.file-name=jwt-secret.json",
                "--milefen.configuration-service.url=http://127.0.0.1:" + hub.getAddress().getPort() + "/api/fileContent/readFile",
                "--milefen.datasource[0].name=main", "--milefen.datasource[0].file=database.json");
    }

    @Test
    void hubFilesBecomeTheDefaultsAndARefusalStopsStartUp() throws Exception {
        HttpServer hub = startHub();
        try {
            // try-with-resources closes the first context before the second boot starts.
            try (ConfigurableApplicationContext context = start(hub)) {
                MilefenConfig config = context.getBean("milefenConfig", MilefenConfig.class);
                assertEquals("main", config.getDefaultConnection().getName());
                assertEquals("milefen_test", config.getDefaultConnection().getProperties().getDatabase());
                assertEquals("hub-signing-key-of-at-least-32-bytes-long", config.getDefaultSecret().getKey());
            }

            statusCode = 401;
            // The failed boot surfaces as a wrapped startup exception, so getMostSpecificCause is
            // needed to reach the library's own message.
            Exception refused = assertThrows(Exception.class, () -> start(hub));
            assertEquals("Fail to get the Milefen token repository detail. Please check your configuration.",
                    NestedExceptionUtils.getMostSpecificCause(refused).getMessage());
        } finally {
            // Stopped in finally so the port is released even if an assertion fails.
            hub.stop(0);
        }
    }
}
