/*
 * Runs an HTTP admin panel inside a Bukkit plugin. It serves bundled web assets and a JSON API
 * covering server stats, players, inventories, console commands, plugin jars, server files,
 * server.properties and panel accounts. onEnable reads the config, loads users.json and
 * playerHistory.json from the data folder, seeds an admin account when none exist, starts a
 * once-a-minute player-count sampler, and starts the HTTP server one second later. Every API route
 * except login passes through AuthHandler, which checks an HMAC-signed token and then the caller's
 * stored permission flags before handing over to the route's handler. The users map and
 * playerHistory list are shared between the server's main thread and the HTTP worker threads.
 */
package com.midelia.mcpanel;

import com.midelia.mcpanel.lib.json.JSONArray;
import com.midelia.mcpanel.lib.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Bukkit calls onEnable and onDisable on this plugin; every HTTP handler is an inner class, so
 * handlers read and change the plugin's fields directly.
 */
public class MCPanel extends JavaPlugin {

    /**
     * Stays null until startServer succeeds, so onDisable checks it before stopping anything.
     */
    private HttpServer httpServer;
    private Logger log;
    /**
     * Seeds the first stored account and serves as the login fallback when no stored account has
     * this name; it is also the one account name UsersHandler refuses to delete.
     */
    private String adminUser;
    private String adminPass;
    /**
     * HMAC key used by both createToken and verifyToken; changing it in the config makes every
     * token issued earlier fail verification.
     */
    private String jwtSecret;
    private int tokenHours;
    private int port;
    private String host;

    /**
     * Base that file browsing, server.properties and plugin uploads all resolve against; it is set
     * once in onEnable.
     */
    private File serverRootDir;

    /**
     * Each entry is a two-element array {epoch millis, online count}. The main-thread timer
     * appends entries while HTTP threads and saveHistory iterate them; copy-on-write iteration
     * walks a snapshot, so no locking is needed.
     */
    private final CopyOnWriteArrayList<long[]> playerHistory = new CopyOnWriteArrayList<>();
    private File historyFile;

    /**
     * Fetched once; ServerInfoHandler checks on each request whether it is the com.sun subtype
     * that can report CPU load.
     */
    private final OperatingSystemMXBean osMxBean = ManagementFactory.getOperatingSystemMXBean();

    /**
     * Uses the URL-safe alphabet without '=' padding, which is the token encoding; verifyToken
     * compares signatures as strings, so both sides must encode with this same method.
     */
    private static String base64url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Both key and data are UTF-8 encoded, and a new Mac is created per call, so concurrent HTTP
     * threads never share one instance.
     */
    private static byte[] hmacSha256(String key, String data) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gson serializes this into users.json, keyed by username. A role of "admin" makes
     * hasPermission grant every flag; any other role relies on the permissions map, where a
     * missing key means denied.
     */
    private static class User {
        String passwordHash; 
        String role; 
        Map<String, Boolean> permissions = new HashMap<>();
    }

    /**
     * Not final because loadUsers replaces it with the map Gson parses; a concurrent map because
     * handlers on the four worker threads read and write it.
     */
    private Map<String, User> users = new ConcurrentHashMap<>();
    private File usersFile;
    /**
     * Pretty printing keeps users.json readable by hand; the same instance also parses the file in
     * loadUsers.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Builds header.payload.signature, each part base64url-encoded, and signs the first two parts
     * joined by a dot. With tokenHours = 24, exp is the current epoch second plus 86400. Role and
     * permission claims are copied in, but AuthHandler decides access from the stored account, not
     * from these claims.
     */
    private String createToken(String username) throws Exception {
        String header = base64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        long exp = System.currentTimeMillis() / 1000 + tokenHours * 3600L;
        User user = users.get(username);
        JSONObject payloadObj = new JSONObject();
        payloadObj.put("sub", username);
        payloadObj.put("exp", exp);
        payloadObj.put("role", user != null ? user.role : "custom");
        JSONObject perms = new JSONObject();
        if (user != null && user.permissions != null) {
            for (Map.Entry<String, Boolean> e : user.permissions.entrySet()) {
                perms.put(e.getKey(), e.getValue());
            }
        } else {
            perms.put("dashboard", false);
            perms.put("dashboard_console", false);
            perms.put("players", false);
            perms.put("players_interact", false);
            perms.put("console", false);
            perms.put("management", false);
        }
        payloadObj.put("permissions", perms);
        String payload = base64url(payloadObj.toString().getBytes(StandardCharsets.UTF_8));
        // The signed string must be exactly the text of the first two segments, because
        // verifyToken recomputes the HMAC over parts[0] + "." + parts[1].
        String sig = base64url(hmacSha256(jwtSecret, header + "." + payload));
        return header + "." + payload + "." + sig;
    }

    /**
     * Reads the payload only, without checking signature or expiry; AuthHandler calls it only
     * after verifyToken has accepted the same header value. Any malformed input gives null.
     */
    private JSONObject decodeToken(String token) {
        try {
            token = token.trim();
            String[] parts = token.split("\\.");
            if (parts.length != 3) return null;
            String payloadJson = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return new JSONObject(payloadJson);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A token is accepted only if it has exactly three dot-separated parts, the recomputed
     * signature equals the third part exactly, and the current epoch second is below exp. The
     * header must hold the bare token: a "Bearer " prefix becomes part of the first segment and
     * the signature no longer matches.
     */
    private boolean verifyToken(String token) {
        try {
            if (token == null || token.isBlank()) return false;
            token = token.trim();
            String[] parts = token.split("\\.");
            if (parts.length != 3) return false;
            String expected = base64url(hmacSha256(jwtSecret, parts[0] + "." + parts[1]));
            if (!expected.equals(parts[2])) return false;
            String payloadJson = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JSONObject p = new JSONObject(payloadJson);
            // A payload without exp defaults to 0, which the strict comparison below always treats
            // as expired.
            long exp = p.optLong("exp", 0L);
            // Strictly less: with exp = 1000 the token passes at second 999 and fails at second
            // 1000.
            return (System.currentTimeMillis() / 1000) < exp;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onEnable() {
        log = getLogger();
        // Writes the bundled config.yml only when none exists; the getters below then fall back to
        // their literal defaults for any absent key.
        saveDefaultConfig();
        port = getConfig().getInt("panel.port", 8090);
        host = getConfig().getString("panel.host", "0.0.0.0");
        adminUser = getConfig().getString("auth.username", "admin");
        adminPass = getConfig().getString("auth.password", "changeme");
        jwtSecret = getConfig().getString("auth.jwt-secret", "default-secret");
        tokenHours = getConfig().getInt("auth.token-hours", 24);

        // The data folder is normally plugins/<name>, so its grandparent is the server root. In
        // the fallback, new File(".").getAbsoluteFile() ends in "/.", so its parent is the working
        // directory itself.
        File pluginsDir = getDataFolder().getParentFile();
        if (pluginsDir != null && pluginsDir.getParentFile() != null) {
            serverRootDir = pluginsDir.getParentFile();
        } else {
            serverRootDir = new File(".").getAbsoluteFile().getParentFile();
        }
        getLogger().info("MCPanel: server root directory = " + serverRootDir.getAbsolutePath());

        historyFile = new File(getDataFolder(), "playerHistory.json");
        // History loads before the timer is scheduled, so stored samples come before new ones in
        // the list.
        loadHistory();

        usersFile = new File(getDataFolder(), "users.json");
        // Must run before the emptiness check; if the map were still empty there, the seeded admin
        // would be saved over users.json.
        loadUsers();

        // Seeding happens only when no account exists at all. The configured password is
        // bcrypt-hashed once, so later changes to auth.password in the config do not alter this
        // stored hash.
        if (users.isEmpty()) {
            User admin = new User();
            admin.passwordHash = BCrypt.hashpw(adminPass, BCrypt.gensalt());
            admin.role = "admin";
            admin.permissions = getFullPermissions();
            users.put(adminUser, admin);
            saveUsers();
        }

        // Sample the online player count every minute, keeping at most 30 days of samples
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Runs on the main thread: the first sample comes after 20 ticks (about one second),
            // then one every 1200 ticks (about 60 s at 20 ticks per second). Removing index 0
            // drops the oldest sample, because entries are appended in time order.
            long[] entry = new long[]{System.currentTimeMillis(), Bukkit.getOnlinePlayers().size()};
            playerHistory.add(entry);
            while (playerHistory.size() > 43200) playerHistory.remove(0);
            // While the list grows, this writes about every ten samples. Once it is capped at
            // 43200 (30 × 24 × 60 one-minute samples), the size stays at 43200, a multiple of 10,
            // so every new sample triggers a write.
            if (playerHistory.size() % 10 == 0) saveHistory();
        }, 20L, 1200L);

        // startServer runs on the main thread once the scheduler ticks; if binding fails, the
        // error is only logged and the plugin stays enabled.
        Bukkit.getScheduler().runTaskLater(this, this::startServer, 20L);
    }

    @Override
    public void onDisable() {
        // Saves first so samples taken since the last write persist even if the HTTP server never
        // started.
        saveHistory();
        if (httpServer != null) {
            // Waits up to one second for in-flight exchanges. The executor cast holds because
            // startServer always installs a fixed thread pool before starting, and shutting it
            // down lets its four threads end.
            httpServer.stop(1);
            ((java.util.concurrent.ExecutorService) httpServer.getExecutor()).shutdown();
            log.info("MCPanel HTTP server stopped.");
        }
    }

    /**
     * Drops entries older than 30 days (2,592,000,000 ms) at load time. If parsing fails partway,
     * entries added before the failure stay in the list.
     */
    private void loadHistory() {
        if (!historyFile.exists()) return;
        try {
            String json = new String(Files.readAllBytes(historyFile.toPath()), StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(json);
            long cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
            for (int i = 0; i < arr.length(); i++) {
                JSONArray e = arr.getJSONArray(i);
                long ts = e.getLong(0);
                if (ts >= cutoff) playerHistory.add(new long[]{ts, e.getLong(1)});
            }
            log.info("[MCPanel] Loaded " + playerHistory.size() + " history entries.");
        } catch (Exception e) {
            log.warning("[MCPanel] Could not load history: " + e.getMessage());
        }
    }

    /**
     * Rewrites the whole list as an array of [ts, count] pairs, the same shape loadHistory reads;
     * it may run before anything has created the data folder, hence mkdirs.
     */
    private void saveHistory() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            JSONArray arr = new JSONArray();
            for (long[] entry : playerHistory)
                arr.put(new JSONArray().put(entry[0]).put(entry[1]));
            Files.writeString(historyFile.toPath(), arr.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warning("[MCPanel] Could not save history: " + e.getMessage());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning false makes Bukkit show the command's usage text, while true marks it as
        // handled; the mcpanel.admin permission is checked before any subcommand.
        if (!cmd.getName().equalsIgnoreCase("mcpanel")) return false;
        if (!sender.hasPermission("mcpanel.admin")) { sender.sendMessage("§cNo permission."); return true; }
        if (args.length == 0 || args[0].equalsIgnoreCase("info")) {
            sender.sendMessage("§aMCPanel §7v" + getDescription().getVersion() + " §frunning on port §e" + port);
            return true;
        }
        // Only the config object is reloaded. Port, host, credentials, secret and token hours were
        // copied into fields in onEnable and keep their old values, and the HTTP server is not
        // restarted.
        if (args[0].equalsIgnoreCase("reload")) { reloadConfig(); sender.sendMessage("§aConfig reloaded."); return true; }
        return false;
    }

    private void startServer() {
        try {
            // Allows a backlog of 64 pending connections. Requests run on a pool of four threads,
            // so handlers can run at the same time as each other and as the main thread.
            httpServer = HttpServer.create(new InetSocketAddress(host, port), 64);
            httpServer.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
            // HttpServer sends each request to the context with the longest matching path prefix.
            // "/" therefore gets only what no /api context claims, and "/api/files/write" reaches
            // the "/api/files" context.
            httpServer.createContext("/", new StaticHandler());
            // Login is the only API context not wrapped by AuthHandler, since callers have no
            // token yet.
            httpServer.createContext("/api/login", new LoginHandler());
            httpServer.createContext("/api/server", new AuthHandler(new ServerInfoHandler()));
            httpServer.createContext("/api/users", new AuthHandler(new UsersHandler()));
            httpServer.createContext("/api/players", new AuthHandler(new PlayersHandler()));
            httpServer.createContext("/api/inventory", new AuthHandler(new InventoryHandler()));
            httpServer.createContext("/api/command", new AuthHandler(new CommandHandler()));
            httpServer.createContext("/api/items", new AuthHandler(new ItemListHandler()));
            httpServer.createContext("/api/history", new AuthHandler(new HistoryHandler()));
            httpServer.createContext("/api/plugins", new AuthHandler(new PluginsHandler()));
            httpServer.createContext("/api/files", new AuthHandler(new FilesHandler()));
            httpServer.createContext("/api/properties", new AuthHandler(new PropertiesHandler()));
            httpServer.createContext("/api/op", new AuthHandler(new OpHandler()));
            // Wrapped so a valid token yields {"valid":true} and anything else gets the 401 from
            // AuthHandler.
            httpServer.createContext("/api/verify", new AuthHandler(new VerifyHandler()));
            httpServer.createContext("/api/worlds", new AuthHandler(new WorldsHandler()));
            httpServer.start();
            log.info("MCPanel started → http://" + host + ":" + port);
        } catch (IOException e) {
            log.severe("Failed to start MCPanel: " + e.getMessage());
        }
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count; the two differ for
     * multi-byte text. The wildcard origin header lets pages from other origins read the reply,
     * and closing the body completes the exchange.
     */
    private void sendJson(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /**
     * Serves files from /web on the classpath and caches their bytes by resource path for the life
     * of the server, so changed resources appear only after a restart.
     */
    private class StaticHandler implements HttpHandler {
        private final Map<String, byte[]> cache = new ConcurrentHashMap<>();
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if ("OPTIONS".equals(ex.getRequestMethod())) { sendCors(ex); return; }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/") || path.equals("/index.html")) path = "/index.html";
            // For example, "/css/app.css" maps to the classpath resource "/web/css/app.css".
            String resourcePath = "/web" + path;
            byte[] data = cache.get(resourcePath);
            if (data == null) {
                try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
                    if (is == null) {
                        // Unknown paths fall back to the single-page app entry point
                        try (InputStream idx = getClass().getResourceAsStream("/web/index.html")) {
                            // If even index.html is missing, the reply is a 404 with an empty
                            // body.
                            if (idx == null) { ex.sendResponseHeaders(404, 0); ex.getResponseBody().close(); return; }
                            data = idx.readAllBytes();
                            resourcePath = "/web/index.html";
                        }
                    } else data = is.readAllBytes();
                }
                // After a fallback, the bytes are cached under "/web/index.html" rather than the
                // requested path, so each request for an unknown path reads the index resource
                // again.
                cache.put(resourcePath, data);
            }
            // The MIME type comes from the resolved path, so fallback replies are sent as
            // text/html.
            String mime = getMime(resourcePath);
            ex.getResponseHeaders().set("Content-Type", mime);
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(data); }
        }
        /**
         * Matches by suffix only; any type not listed here, such as svg or json, is sent as
         * application/octet-stream.
         */
        private String getMime(String path) {
            if (path.endsWith(".html")) return "text/html; charset=utf-8";
            if (path.endsWith(".css")) return "text/css; charset=utf-8";
            if (path.endsWith(".js")) return "application/javascript; charset=utf-8";
            if (path.endsWith(".png")) return "image/png";
            if (path.endsWith(".ico")) return "image/x-icon";
            return "application/octet-stream";
        }
    }

    /**
     * Returns loaded world names in the order Bukkit lists them; AuthHandler has no permission
     * branch for this path, so any valid token is enough.
     */
    private class WorldsHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if ("OPTIONS".equals(ex.getRequestMethod())) { sendCors(ex); return; }
            if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            JSONArray arr = new JSONArray();
            for (World world : Bukkit.getWorlds()) {
                arr.put(world.getName());
            }
            sendJson(ex, 200, arr.toString());
        }
    }

    private class VerifyHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if ("OPTIONS".equals(ex.getRequestMethod())) { sendCors(ex); return; }
            // Answers any method; reaching this line already means AuthHandler accepted the token.
            sendJson(ex, 200, "{\"valid\":true}");
        }
    }

    /**
     * Preflight reply: 204 with length -1, which tells HttpServer there is no body. Authorization
     * is listed because API clients send the token in that header.
     */
    private void sendCors(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, Authorization");
        ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        ex.sendResponseHeaders(204, -1);
    }

    private String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Decodes form-encoded bodies. Pairs split on "&", and key and value split on the first "=",
     * so values may contain "=". Pairs without "=" or that fail to decode are skipped, and a
     * repeated key keeps its last value. Example: "command=say+hi%21" gives {command: "say hi!"}.
     */
    private Map<String, String> parseForm(String body) {
        Map<String, String> map = new HashMap<>();
        if (body == null || body.isBlank()) return map;
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                try {
                    map.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
            }
        }
        return map;
    }

    /**
     * Wraps each API handler in a fixed order: an OPTIONS preflight is answered without a token,
     * then the token is checked (401), then the per-path permission (403), and only then does the
     * delegate run.
     */
    private class AuthHandler implements HttpHandler {
        private final HttpHandler delegate;
        AuthHandler(HttpHandler delegate) { this.delegate = delegate; }
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if ("OPTIONS".equals(ex.getRequestMethod())) { sendCors(ex); return; }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // The header value is passed unchanged; a missing header gives null, which verifyToken
            // rejects.
            if (!verifyToken(auth)) {
                sendJson(ex, 401, "{\"error\":\"Unauthorized\"}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api/verify")) {
                delegate.handle(ex);
                return;
            }
            // Decoding happens only after the signature is verified, so "sub" is the name the
            // token was issued for. A null payload gives an empty name, which has no account and
            // fails every permission check.
            JSONObject payload = decodeToken(auth);
            String username = payload != null ? payload.optString("sub", "") : "";
            // Defaults to allowed, so /api/items and /api/worlds, which have no branch below, need
            // only a valid token. Flags are read from the current users map on every request, so
            // edits and deletions apply to already-issued tokens at once. A token from the config
            // fallback login has no stored account and passes none of the branches.
            boolean allowed = true;
            if (path.startsWith("/api/command")) {
                allowed = hasPermission(username, "console");
            } else if (path.startsWith("/api/players")) {
                allowed = hasPermission(username, "players");
            } else if (path.startsWith("/api/inventory") && ex.getRequestMethod().equals("POST")) {
                allowed = hasPermission(username, "players_interact");
            } else if (path.startsWith("/api/inventory")) {
                allowed = hasPermission(username, "players");
            } else if (path.startsWith("/api/op")) {
                allowed = hasPermission(username, "players_interact");
            } else if (path.startsWith("/api/plugins")) {
                // The management_* flags are absent from getDefaultPermissions, so new custom
                // accounts lack them unless the creator sets them; admin-role accounts pass
                // regardless.
                allowed = hasPermission(username, "management_plugins");
            } else if (path.startsWith("/api/files")) {
                allowed = hasPermission(username, "management_files");
            } else if (path.startsWith("/api/properties")) {
                allowed = hasPermission(username, "management_settings");
            } else if (path.startsWith("/api/users")) {
                allowed = hasPermission(username, "management_users");
            } else if (path.startsWith("/api/server")) {
                allowed = hasPermission(username, "dashboard");
            } else if (path.startsWith("/api/history")) {
                allowed = hasPermission(username, "dashboard");
            }
            if (!allowed) {
                sendJson(ex, 403, "{\"error\":\"Forbidden: insufficient permissions\"}");
                return;
            }
            delegate.handle(ex);
        }
    }

    /**
     * Expects a JSON body with username and password and replies {"token": ...}. Malformed JSON
     * gives 400, and wrong credentials give 401 without saying which part was wrong.
     */
    private class LoginHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if ("OPTIONS".equals(ex.getRequestMethod())) { sendCors(ex); return; }
            if (!"POST".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            try {
                JSONObject body = new JSONObject(readBody(ex));
                String u = body.optString("username", "");
                String p = body.optString("password", "");
                User user = users.get(u);
                // checkpw re-hashes the supplied password with the salt embedded in the stored
                // hash and compares the results.
                if (user != null && BCrypt.checkpw(p, user.passwordHash)) {
                    String token = createToken(u);
                    sendJson(ex, 200, new JSONObject().put("token", token).toString());
                    return;
                } else if (user == null && u.equals(adminUser) && p.equals(adminPass)) {
                    // Fall back to the admin credentials from the config when no stored account exists
                    String token = createToken(u);
                    sendJson(ex, 200, new JSONObject().put("token", token).toString());
                    return;
                } else {
                    sendJson(ex, 401, "{\"error\":\"Invalid credentials\"}");
                }
            } catch (Exception e) {
                sendJson(ex, 400, "{\"error\":\"Bad request\"}");
            }
        }
    }

    /**
     * Lists, creates, deletes and updates panel accounts at /api/users and /api/users/<name>;
     * every change is written to users.json immediately.
     */
    private class UsersHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("OPTIONS".equals(method)) { sendCors(ex); return; }
            String targetName = null;
            // "/api/users" and "/api/users/" both leave targetName null, because neither is longer
            // than the 11-character prefix; "/api/users/bob" gives "bob". DELETE and PUT without a
            // name fall through to the final 405.
            if (path.length() > "/api/users/".length())
                targetName = path.substring("/api/users/".length());
            if ("GET".equals(method)) {
                // Each entry holds name, role and flags; password hashes are never included.
                JSONArray arr = new JSONArray();
                for (Map.Entry<String, User> entry : users.entrySet()) {
                    JSONObject obj = new JSONObject();
                    obj.put("username", entry.getKey());
                    obj.put("role", entry.getValue().role);
                    JSONObject perms = new JSONObject();
                    for (Map.Entry<String, Boolean> p : entry.getValue().permissions.entrySet())
                        perms.put(p.getKey(), p.getValue());
                    obj.put("permissions", perms);
                    arr.put(obj);
                }
                sendJson(ex, 200, arr.toString());
                return;
            }
            if ("POST".equals(method)) {
                JSONObject body = new JSONObject(readBody(ex));
                String username = body.getString("username");
                String password = body.getString("password");
                // Existing names are rejected so POST cannot replace an account's password;
                // changes to existing accounts go through PUT.
                if (users.containsKey(username)) {
                    sendJson(ex, 400, "{\"error\":\"User already exists\"}");
                    return;
                }
                User newUser = new User();
                newUser.passwordHash = BCrypt.hashpw(password, BCrypt.gensalt());
                // Accounts created here are always role "custom", never admin. Flags sent in the
                // request are laid over getDefaultPermissions and replace matching keys.
                newUser.role = "custom";
                newUser.permissions = getDefaultPermissions();
                if (body.has("permissions")) {
                    JSONObject permsReq = body.getJSONObject("permissions");
                    for (String key : permsReq.keySet())
                        newUser.permissions.put(key, permsReq.getBoolean(key));
                }
                users.put(username, newUser);
                saveUsers();
                sendJson(ex, 200, "{\"success\":true}");
                return;
            }
            if ("DELETE".equals(method) && targetName != null) {
                // Only the configured admin name is protected. Deleting a name that does not exist
                // still replies success and rewrites the file.
                if (targetName.equals(adminUser)) {
                    sendJson(ex, 403, "{\"error\":\"Cannot delete admin user\"}");
                    return;
                }
                users.remove(targetName);
                saveUsers();
                sendJson(ex, 200, "{\"success\":true}");
                return;
            }
            if ("PUT".equals(method) && targetName != null) {
                JSONObject body = new JSONObject(readBody(ex));
                User user = users.get(targetName);
                if (user == null) {
                    sendJson(ex, 404, "{\"error\":\"User not found\"}");
                    return;
                }
                // A body with a password changes only the password and returns; any permissions in
                // the same body are ignored, so changing both takes two requests.
                if (body.has("password")) {
                    String newPassword = body.getString("password");
                    user.passwordHash = BCrypt.hashpw(newPassword, BCrypt.gensalt());
                    saveUsers();
                    sendJson(ex, 200, "{\"success\":true,\"note\":\"Password changed\"}");
                    return;
                }
                // Flags merge key by key: keys not in the request keep their values. The role is
                // never changed, so for an admin-role account these flags have no effect, because
                // hasPermission grants first.
                if (body.has("permissions")) {
                    JSONObject permsReq = body.getJSONObject("permissions");
                    for (String key : permsReq.keySet())
                        user.permissions.put(key, permsReq.getBoolean(key));
                    saveUsers();
                }
                sendJson(ex, 200, "{\"success\":true}");
                return;
            }
            sendJson(ex, 405, "{\"error\":\"Method not allowed\"}");
        }
    }

    /**
     * Sets all ten flags true and is used for the seeded admin account. A flag newly checked in
     * AuthHandler belongs here too, although the admin role passes anyway.
     */
    private Map<String, Boolean> getFullPermissions() {
        Map<String, Boolean> perms = new HashMap<>();
        perms.put("dashboard", true); perms.put("dashboard_console", true);
        perms.put("players", true); perms.put("players_interact", true);
        perms.put("console", true); perms.put("management", true);
        perms.put("management_users", true); perms.put("management_plugins", true);
        perms.put("management_files", true); perms.put("management_settings", true);
        return perms;
    }

    /**
     * Read-only baseline: the dashboard and the player list only. A fresh map is built per call,
     * so editing one account's flags never touches another's.
     */
    private Map<String, Boolean> getDefaultPermissions() {
        Map<String, Boolean> perms = new HashMap<>();
        perms.put("dashboard", true); perms.put("dashboard_console", false);
        perms.put("players", true); perms.put("players_interact", false);
        perms.put("console", false); perms.put("management", false);
        return perms;
    }

    /**
     * Gson builds User objects from users.json into a ConcurrentHashMap. An empty file makes
     * fromJson return null, which becomes an empty map. On a parse error the map also stays empty,
     * so onEnable seeds the admin and saveUsers replaces the file's contents.
     */
    private void loadUsers() {
        if (!usersFile.exists()) return;
        try {
            String json = new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8);
            java.lang.reflect.Type type = new TypeToken<ConcurrentHashMap<String, User>>(){}.getType();
            users = gson.fromJson(json, type);
            if (users == null) users = new ConcurrentHashMap<>();
        } catch (Exception e) { log.warning("Failed to load users: " + e.getMessage()); }
    }

    /**
     * Rewrites the whole file from the current map on every change.
     */
    private void saveUsers() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            Files.writeString(usersFile.toPath(), gson.toJson(users), StandardCharsets.UTF_8);
        } catch (Exception e) { log.warning("Failed to save users: " + e.getMessage()); }
    }

    /**
     * An unknown name gets false, and role "admin" gets true whatever its flags; otherwise the
     * flag must be present and true. Example: a custom account without a "console" key gets null,
     * hence false.
     */
    private boolean hasPermission(String username, String permission) {
        User user = users.get(username);
        if (user == null) return false;
        if ("admin".equals(user.role)) return true;
        Boolean has = user.permissions.get(permission);
        return has != null && has;
    }

    /**
     * No OPTIONS branch is needed here, because AuthHandler answers preflight requests before
     * delegating.
     */
    private class ServerInfoHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            JSONObject info = new JSONObject();
            info.put("name", Bukkit.getServer().getName());
            info.put("version", Bukkit.getServer().getVersion());
            info.put("motd", Bukkit.getServer().getMotd());
            info.put("onlinePlayers", Bukkit.getOnlinePlayers().size());
            info.put("maxPlayers", Bukkit.getServer().getMaxPlayers());
            try {
                double[] tps = Bukkit.getServer().getTPS();
                // Takes the first value of the TPS array and caps it at 20.0, so 20.03 is reported
                // as 20.0; any exception from the call reports 20.0.
                info.put("tps", Math.min(20.0, tps[0]));
            } catch (Exception e) { info.put("tps", 20.0); }
            Runtime rt = Runtime.getRuntime();
            // Used heap is allocated minus free, and the total is the heap limit rather than what
            // is currently allocated. Integer division in MB: 805306368 bytes gives 768.
            long usedMb = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
            long totalMb = rt.maxMemory() / 1024 / 1024;
            info.put("memUsed", usedMb);
            info.put("memTotal", totalMb);
            try {
                if (osMxBean instanceof com.sun.management.OperatingSystemMXBean sunBean) {
                    // Both loads are fractions from 0 to 1, or negative when unavailable, which
                    // Math.max turns into 0. One-decimal rounding: 0.1234 becomes 12.34, then 123,
                    // then 12.3.
                    double proc = sunBean.getProcessCpuLoad() * 100.0;
                    double sys = sunBean.getCpuLoad() * 100.0;
                    info.put("cpuProcess", Math.max(0, Math.round(proc * 10) / 10.0));
                    info.put("cpuSystem", Math.max(0, Math.round(sys * 10) / 10.0));
                } else {
                    // Without the com.sun bean, only the system load average is available; it is
                    // not a percentage and is reported in cpuProcess, or as -1 when negative
                    // (unavailable).
                    double load = osMxBean.getSystemLoadAverage();
                    info.put("cpuProcess", load < 0 ? -1 : Math.round(load * 10) / 10.0);
                    info.put("cpuSystem", -1);
                }
            } catch (Exception e) { info.put("cpuProcess", -1); info.put("cpuSystem", -1); }
            sendJson(ex, 200, info.toString());
        }
    }

    /**
     * Builds one JSON object per online player, with vitals, game mode, world, location, ping and
     * op status.
     */
    private class PlayersHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            JSONArray arr = new JSONArray();
            for (Player p : Bukkit.getOnlinePlayers()) {
                JSONObject obj = new JSONObject();
                obj.put("uuid", p.getUniqueId().toString());
                obj.put("name", p.getName());
                obj.put("displayName", p.getDisplayName());
                obj.put("health", p.getHealth());
                obj.put("maxHealth", p.getMaxHealth());
                obj.put("foodLevel", p.getFoodLevel());
                obj.put("exp", p.getExp());
                obj.put("level", p.getLevel());
                obj.put("gameMode", p.getGameMode().name());
                obj.put("world", p.getWorld().getName());
                JSONObject loc = new JSONObject();
                // Coordinates are rounded to one decimal: 123.456 becomes 1234.56, then 1235, then
                // 123.5.
                loc.put("x", Math.round(p.getLocation().getX() * 10) / 10.0);
                loc.put("y", Math.round(p.getLocation().getY() * 10) / 10.0);
                loc.put("z", Math.round(p.getLocation().getZ() * 10) / 10.0);
                obj.put("location", loc);
                obj.put("ping", p.getPing());
                obj.put("isOp", p.isOp());
                arr.put(obj);
            }
            sendJson(ex, 200, arr.toString());
        }
    }

    /**
     * Serves GET /api/inventory/<uuid or name> for online players only.
     */
    private class InventoryHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            String path = ex.getRequestURI().getPath();
            // Strips the prefix and an optional slash: "/api/inventory/Steve" gives "Steve", and
            // "/api/inventory" gives "", which leads to the 400.
            String identifier = path.replaceFirst("^/api/inventory/?", "").trim();
            if (identifier.isEmpty()) { sendJson(ex, 400, "{\"error\":\"Missing player identifier\"}"); return; }
            Player player = null;
            // Tries a UUID first; for plain names fromString throws and the error is ignored. It
            // then tries an exact name, then Bukkit's looser name lookup, and only online players
            // resolve.
            try { player = Bukkit.getPlayer(UUID.fromString(identifier)); } catch (Exception ignored) {}
            if (player == null) player = Bukkit.getPlayerExact(identifier);
            if (player == null) player = Bukkit.getPlayer(identifier);
            if (player == null) { sendJson(ex, 404, "{\"error\":\"Player not found or offline\"}"); return; }
            JSONArray items = new JSONArray();
            // Storage slots keep their index, armor is numbered from 36 upward and the offhand is
            // 40, following the 36-slot main storage array, so one flat array describes every
            // slot. Empty slots are still emitted, so every index appears.
            ItemStack[] storage = player.getInventory().getStorageContents();
            for (int i = 0; i < storage.length; i++)
                items.put(itemToJson(storage[i], i));
            ItemStack[] armor = player.getInventory().getArmorContents();
            for (int i = 0; i < armor.length; i++)
                items.put(itemToJson(armor[i], 36 + i));
            items.put(itemToJson(player.getInventory().getItemInOffHand(), 40));
            sendJson(ex, 200, items.toString());
        }
        private JSONObject itemToJson(ItemStack item, int slot) {
            JSONObject obj = new JSONObject();
            obj.put("slot", slot);
            // An empty slot can be null or of type AIR; both are reported as "air" with amount 0.
            // Other type names are lowercased, so DIAMOND_SWORD becomes diamond_sword.
            if (item == null || item.getType().name().equals("AIR")) {
                obj.put("type", "air"); obj.put("amount", 0);
            } else {
                obj.put("type", item.getType().name().toLowerCase());
                obj.put("amount", item.getAmount());
                if (item.hasItemMeta() && item.getItemMeta() != null && item.getItemMeta().hasDisplayName())
                    obj.put("displayName", item.getItemMeta().getDisplayName());
            }
            return obj;
        }
    }

    /**
     * Accepts either a JSON body {"command": ...} or a form-encoded command= body, chosen by
     * Content-Type.
     */
    private class CommandHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if ("OPTIONS".equals(ex.getRequestMethod())) { sendCors(ex); return; }
            if (!"POST".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            try {
                String body = readBody(ex);
                String command = null;
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                // contains rather than equals, so "application/json; charset=utf-8" is also
                // treated as JSON.
                if (ct != null && ct.contains("application/json")) {
                    JSONObject j = new JSONObject(body);
                    command = j.optString("command", null);
                } else {
                    Map<String, String> form = parseForm(body);
                    command = form.get("command");
                }
                if (command == null || command.isBlank()) { sendJson(ex, 400, "{\"error\":\"Missing command\"}"); return; }
                final String cmd = command.trim();
                log.info("[MCPanel] Executing: " + cmd);
                // Bukkit commands must run on the main thread, so runTask queues the command for
                // the next tick, run as the console sender. The reply is sent right away: success
                // means queued, and command output is not returned.
                Bukkit.getScheduler().runTask(MCPanel.this, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
                sendJson(ex, 200, new JSONObject().put("success", true).put("command", cmd).toString());
            } catch (Exception e) {
                log.warning("[MCPanel] Command error: " + e.getMessage());
                sendJson(ex, 500, new JSONObject().put("error", e.getMessage()).toString());
            }
        }
    }

    /**
     * Lists the names of item images bundled under web/items for the web client.
     */
    private class ItemListHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            JSONArray arr = new JSONArray();
            try {
                // The code-source location is the plugin jar when packaged, or a classes directory
                // when run from an unpacked build, hence the two branches below.
                java.net.URL jarUrl = getClass().getProtectionDomain().getCodeSource().getLocation();
                File jarFile = new File(jarUrl.toURI());
                if (jarFile.isFile()) {
                    try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarFile)) {
                        // For example, the entry "web/items/diamond_sword.png" becomes
                        // "diamond_sword"; names are sorted alphabetically, and a name that would
                        // be empty is dropped.
                        jar.stream()
                            .filter(e -> e.getName().startsWith("web/items/") && e.getName().endsWith(".png"))
                            .map(e -> e.getName().replace("web/items/", "").replace(".png", ""))
                            .filter(n -> !n.isEmpty())
                            .sorted()
                            .forEach(arr::put);
                    }
                } else {
                    java.net.URL dirUrl = getClass().getResource("/web/items/");
                    if (dirUrl != null) {
                        File dir = new File(dirUrl.toURI());
                        File[] files = dir.listFiles((d, n) -> n.endsWith(".png"));
                        if (files != null) java.util.Arrays.stream(files)
                            .map(f -> f.getName().replace(".png", ""))
                            .sorted().forEach(arr::put);
                    }
                }
            } catch (Exception e) {
                // Errors are only logged; the reply is still 200 with whatever names were
                // collected, possibly none.
                log.warning("[MCPanel] ItemListHandler error: " + e.getMessage());
            }
            sendJson(ex, 200, arr.toString());
        }
    }

    /**
     * Returns every stored sample as a {ts, count} object; iteration walks a copy-on-write
     * snapshot, so the timer can append during a request without an exception.
     */
    private class HistoryHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            JSONArray arr = new JSONArray();
            for (long[] entry : playerHistory) {
                JSONObject o = new JSONObject();
                o.put("ts", entry[0]);
                o.put("count", entry[1]);
                arr.put(o);
            }
            sendJson(ex, 200, arr.toString());
        }
    }

    /**
     * GET lists plugins, and POST handles the delete and upload subpaths, each matched exactly;
     * anything else gets 404.
     */
    private class PluginsHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("OPTIONS".equals(method)) { sendCors(ex); return; }
            if ("GET".equals(method) && path.equals("/api/plugins")) {
                JSONArray arr = new JSONArray();
                for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                    JSONObject o = new JSONObject();
                    o.put("name", p.getName());
                    o.put("version", p.getDescription().getVersion());
                    o.put("enabled", p.isEnabled());
                    o.put("description", p.getDescription().getDescription() != null ? p.getDescription().getDescription() : "");
                    // Authors become a JSON array, and "file" is the jar name taken from the
                    // plugin class's code-source location, or empty when it cannot be resolved.
                    o.put("authors", new JSONArray(p.getDescription().getAuthors()));
                    try {
                        java.net.URL loc = p.getClass().getProtectionDomain().getCodeSource().getLocation();
                        o.put("file", new File(loc.toURI()).getName());
                    } catch (Exception ignored) { o.put("file", ""); }
                    arr.put(o);
                }
                sendJson(ex, 200, arr.toString());
                return;
            }
            // Takes {"name": ...} and looks the plugin up by its registered name. Only the jar
            // file is removed; the plugin stays loaded until restart, hence the note, and success
            // is false when File.delete fails.
            if ("POST".equals(method) && path.equals("/api/plugins/delete")) {
                JSONObject body = new JSONObject(readBody(ex));
                String name = body.optString("name", "");
                Plugin target = Bukkit.getPluginManager().getPlugin(name);
                if (target == null) { sendJson(ex, 404, "{\"error\":\"Plugin not found\"}"); return; }
                try {
                    java.net.URL loc = target.getClass().getProtectionDomain().getCodeSource().getLocation();
                    File jar = new File(loc.toURI());
                    boolean deleted = jar.delete();
                    sendJson(ex, 200, "{\"success\":" + deleted + ",\"note\":\"Server restart required\"}");
                } catch (Exception e) {
                    // Double quotes in the message become apostrophes so the hand-built JSON
                    // string keeps its quoting.
                    sendJson(ex, 500, "{\"error\":\"" + e.getMessage().replace("\"","'") + "\"}");
                }
                return;
            }
            if ("POST".equals(method) && path.equals("/api/plugins/upload")) {
                // The request body is the raw jar bytes and the file name comes from the
                // X-Filename header; the suffix check is case-sensitive, so ".JAR" is rejected.
                String filename = ex.getRequestHeaders().getFirst("X-Filename");
                if (filename == null || !filename.endsWith(".jar")) {
                    sendJson(ex, 400, "{\"error\":\"X-Filename header required (must end with .jar)\"}"); return;
                }
                byte[] data = ex.getRequestBody().readAllBytes();
                File pluginsDir = new File(serverRootDir, "plugins");
                // Keep only the file name so uploads stay inside the plugins directory
                File dest = new File(pluginsDir, new File(filename).getName());
                // Creates or truncates the file, so an upload under an existing name replaces that
                // jar.
                Files.write(dest.toPath(), data);
                sendJson(ex, 200, "{\"success\":true,\"note\":\"Server restart required\"}");
                return;
            }
            sendJson(ex, 404, "{\"error\":\"Not found\"}");
        }
    }

    /**
     * Browses, reads, downloads, writes, deletes and creates directories relative to
     * serverRootDir; every client path goes through safePath first.
     */
    private class FilesHandler implements HttpHandler {
        /**
         * Resolves the relative path against the root and canonicalizes it, which resolves ".."
         * and symlinks, then requires the result to lie under the canonical root. Path.startsWith
         * compares whole name elements, so "/srv/mc2" is not under "/srv/mc". "../x" throws and
         * becomes a 500. A null or empty path returns the root unchanged.
         */
        private File safePath(String rel) throws IOException {
            if (serverRootDir == null) throw new IOException("Server root directory is not initialized");
            File target;
            if (rel == null || rel.isEmpty()) {
                target = serverRootDir;
            } else {
                target = new File(serverRootDir, rel).getCanonicalFile();
                if (!target.toPath().startsWith(serverRootDir.getCanonicalFile().toPath()))
                    throw new IOException("Path traversal blocked: " + rel);
            }
            return target;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            if ("OPTIONS".equals(method)) { sendCors(ex); return; }
            try {
                if ("GET".equals(method)) {
                    String rel = "";
                    boolean download = false;
                    // Only "path=" and an exact "download=1" are recognized and other pairs are
                    // ignored; if path appears twice, the last one wins.
                    if (query != null) {
                        for (String pair : query.split("&")) {
                            if (pair.startsWith("path="))
                                rel = java.net.URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                            else if (pair.equals("download=1"))
                                download = true;
                        }
                    }
                    File target = safePath(rel);
                    // Downloads read the whole file into memory and send it as an attachment;
                    // unlike the inline read below, there is no size cap.
                    if (download) {
                        if (!target.isFile()) { sendJson(ex, 404, "{\"error\":\"Not a file\"}"); return; }
                        byte[] data = Files.readAllBytes(target.toPath());
                        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        ex.getResponseHeaders().set("Content-Disposition",
                            "attachment; filename=\"" + target.getName() + "\"");
                        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
                        ex.sendResponseHeaders(200, data.length);
                        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
                        return;
                    }
                    if (target.isDirectory()) {
                        JSONArray arr = new JSONArray();
                        File[] files = target.listFiles();
                        if (files != null) {
                            // Directories first, then case-insensitive by name
                            java.util.Arrays.sort(files, (a, b) -> {
                                if (a.isDirectory() != b.isDirectory())
                                    return a.isDirectory() ? -1 : 1;
                                return a.getName().compareToIgnoreCase(b.getName());
                            });
                            for (File f : files) {
                                JSONObject o = new JSONObject();
                                o.put("name", f.getName());
                                o.put("dir", f.isDirectory());
                                // Directories report size 0, and "modified" is epoch milliseconds.
                                o.put("size", f.isDirectory() ? 0 : f.length());
                                o.put("modified", f.lastModified());
                                arr.put(o);
                            }
                        }
                        JSONObject resp = new JSONObject();
                        // Echoes the path as requested, not canonicalized, so the client can build
                        // child paths by appending names.
                        resp.put("path", rel);
                        resp.put("files", arr);
                        sendJson(ex, 200, resp.toString());
                        return;
                    }
                    if (target.isFile()) {
                        // Inline reads are capped at 512 × 1024 = 524288 bytes, and larger files
                        // get 413 while download still works. Bytes are decoded as UTF-8, so
                        // invalid sequences become replacement characters.
                        if (target.length() > 512 * 1024) {
                            sendJson(ex, 413, "{\"error\":\"File too large (>512KB)\"}"); return;
                        }
                        String content = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
                        JSONObject resp = new JSONObject();
                        resp.put("path", rel);
                        resp.put("name", target.getName());
                        resp.put("content", content);
                        sendJson(ex, 200, resp.toString());
                        return;
                    }
                    sendJson(ex, 404, "{\"error\":\"Not found\"}");
                    return;
                }
                if ("POST".equals(method)) {
                    String body = readBody(ex);
                    JSONObject req = new JSONObject(body);
                    // The action is whatever follows /api/files/: "/api/files/write" gives
                    // "write", and an unknown action gets 400.
                    String action = rawPath.replaceFirst("^/api/files/?", "");
                    if ("write".equals(action)) {
                        File f = safePath(req.getString("path"));
                        File parent = f.getParentFile();
                        // Missing parent directories are created first; Files.writeString then
                        // creates or truncates the target.
                        if (parent != null && !parent.exists()) {
                            if (!parent.mkdirs()) {
                                throw new IOException("Cannot create parent directories: " + parent);
                            }
                        }
                        Files.writeString(f.toPath(), req.getString("content"), StandardCharsets.UTF_8);
                        sendJson(ex, 200, "{\"success\":true}");
                        return;
                    }
                    if ("delete".equals(action)) {
                        File f = safePath(req.getString("path"));
                        // File.delete removes a file or an empty directory; for a non-empty
                        // directory it returns false, which is reported as success false rather
                        // than as an error.
                        boolean ok = f.delete();
                        sendJson(ex, 200, new JSONObject().put("success", ok).toString());
                        return;
                    }
                    if ("mkdir".equals(action)) {
                        File f = safePath(req.getString("path"));
                        // mkdirs also returns false when the directory already exists.
                        boolean ok = f.mkdirs();
                        sendJson(ex, 200, new JSONObject().put("success", ok).toString());
                        return;
                    }
                    sendJson(ex, 400, "{\"error\":\"Unknown action\"}");
                    return;
                }
                sendJson(ex, 405, "{\"error\":\"Method not allowed\"}");
            } catch (Exception e) {
                // Every failure, including a path rejected by safePath, ends here as a 500
                // carrying the exception message.
                log.severe("[FilesHandler] Error: " + e.toString());
                e.printStackTrace();
                sendJson(ex, 500, new JSONObject().put("error", e.getMessage()).toString());
            }
        }
    }

    /**
     * Reads server.properties in the server root and merges key/value updates into it; changes
     * apply only after a server restart.
     */
    private class PropertiesHandler implements HttpHandler {
        private File propsFile() {
            return new File(serverRootDir, "server.properties");
        }
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if ("OPTIONS".equals(ex.getRequestMethod())) { sendCors(ex); return; }
            if ("GET".equals(ex.getRequestMethod())) {
                Properties props = new Properties();
                File f = propsFile();
                // A missing file yields an empty object rather than an error.
                if (f.exists()) try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) { props.load(fis); }
                JSONObject obj = new JSONObject();
                for (String key : props.stringPropertyNames())
                    obj.put(key, props.getProperty(key));
                sendJson(ex, 200, obj.toString());
                return;
            }
            if ("POST".equals(ex.getRequestMethod())) {
                // The body is a JSON object of key to value, merged over the existing properties;
                // keys not sent keep their values, and no key can be removed this way.
                JSONObject updates = new JSONObject(readBody(ex));
                Properties props = new Properties();
                File f = propsFile();
                if (f.exists()) try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) { props.load(fis); }
                for (String key : updates.keySet())
                    props.setProperty(key, updates.getString(key));
                // store rewrites the whole file from the merged set with this header comment and a
                // timestamp line; comments and key order from the original file are not kept.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                    props.store(fos, "Saved by MCPanel");
                }
                sendJson(ex, 200, "{\"success\":true,\"note\":\"Restart server to apply changes\"}");
                return;
            }
            sendJson(ex, 405, "{\"error\":\"Method not allowed\"}");
        }
    }

    /**
     * Takes {"name", "action"} and runs "op <name>" or "deop <name>" as the console on the main
     * thread.
     */
    private class OpHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if ("OPTIONS".equals(ex.getRequestMethod())) { sendCors(ex); return; }
            if (!"POST".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }
            try {
                JSONObject body = new JSONObject(readBody(ex));
                String name = body.optString("name", "");
                String action = body.optString("action", "");
                if (name.isEmpty()) { sendJson(ex, 400, "{\"error\":\"Missing name\"}"); return; }
                // Any action other than op or deop queues a task that dispatches nothing; the
                // reply is still success and is sent before the task runs.
                Bukkit.getScheduler().runTask(MCPanel.this, () -> {
                    if ("op".equals(action))
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "op " + name);
                    else if ("deop".equals(action))
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "deop " + name);
                });
                sendJson(ex, 200, "{\"success\":true}");
            } catch (Exception e) {
                sendJson(ex, 500, new JSONObject().put("error", e.getMessage()).toString());
            }
        }
    }
}
