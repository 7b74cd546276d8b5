/*
 * Starts the plug-in for one test class. Unless a config.yml is already there, it writes one with
 * a free port and a known JWT secret. It then packs target/classes into plugins/MCPanel.jar,
 * starts StandInServer and waits until the panel answers HTTP. Tests talk to the panel through
 * login, get and send, and reach server state through console and onMainThread, whose tasks run in
 * the order they were scheduled.
 */
package com.midelia.mcpanel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import com.midelia.mcpanel.lib.json.JSONObject;
import org.bukkit.Bukkit;
import standin.StandInServer;

/** The plug-in, built from target/classes into a jar, loaded by the stand-in server in a folder of its own. */
class TestServer {
    /**
     * Written as jwt-secret into config.yml, so tests can sign tokens themselves.
     */
    static final String SECRET = "test-secret";
    final Path folder;
    final int port;
    private final StandInServer server;
    private final HttpClient http = HttpClient.newHttpClient();

    TestServer(Path folder) throws Exception {
        this.folder = folder;
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/MCPanel"));
        Path config = dataFolder.resolve("config.yml");
        // Written only once per folder, so a TestServer made again on the same folder keeps the
        // port and the secret.
        if (!Files.exists(config)) {
            // Port 0 lets the system pick a free port; the socket is closed before the panel binds
            // it.
            try (ServerSocket socket = new ServerSocket(0)) {
                Files.writeString(config, "panel:\n  host: 127.0.0.1\n  port: " + socket.getLocalPort()
                        + "\nauth:\n  jwt-secret: " + SECRET + "\n");
            }
        }
        // Read back from the file either way. The greedy .* picks the last "port: " key, the only
        // one here, so "  port: 51234\nauth:..." gives 51234.
        port = Integer.parseInt(Files.readString(config).replaceAll("(?s).*port: (\\d+).*", "$1"));
        // Relative to the working directory, so tests must run from the plugin module.
        Path classes = Path.of("target/classes");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("plugins/MCPanel.jar")));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names need forward slashes, which Windows paths lack.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, jar);
            }
        }
        server = new StandInServer(folder.toFile());
        server.start();
        // Polls up to 100 times, 100 ms apart, so about 10 seconds. Any HTTP reply counts, even
        // 401; only a connection failure retries.
        for (int i = 0; i < 100; i++) {
            try { get("/api/verify", null); return; } catch (IOException e) { Thread.sleep(100); }
        }
        throw new IllegalStateException("The panel did not start");
    }

    void stop() { server.stop(); }

    /** Runs a task on the server's main thread and waits for it, and so for every task scheduled before it. */
    void onMainThread(Runnable task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> { task.run(); done.complete(null); });
        // Throws TimeoutException when the task has not run within 5 seconds.
        done.get(5, TimeUnit.SECONDS);
    }

    /** Types a command at the server's console. */
    void console(String command) throws Exception {
        onMainThread(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }

    String login(String username, String password) throws Exception {
        HttpResponse<String> response = send("POST", "/api/login", null,
                new JSONObject().put("username", username).put("password", password).toString());
        return response.statusCode() == 200 ? new JSONObject(response.body()).getString("token") : null;
    }

    HttpResponse<String> get(String path, String token) throws Exception {
        return send("GET", path, token, null);
    }

    /** Sends a request with the token and these header names and values. */
    HttpResponse<String> send(String method, String path, String token, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The token is sent bare, with no Bearer prefix.
        if (token != null) request.header("Authorization", token);
        // Headers come as name, value pairs.
        for (int i = 0; i < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
