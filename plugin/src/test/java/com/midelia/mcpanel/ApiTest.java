/*
 * Drives the panel's HTTP API end to end through one TestServer that every test in the class
 * shares, started once in a temporary folder that holds a server.properties. State carries over
 * between tests, including joined players, created users, written files and the admin token. Each
 * test therefore uses names of its own, and compares against values read at its start rather than
 * fixed totals. Changes the panel applies on the server's main thread are awaited with
 * onMainThread before they are checked. historyAndUsersOutliveARestart replaces the shared server
 * and token, so tests run after it see the new instance.
 */
package com.midelia.mcpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.midelia.mcpanel.lib.json.JSONArray;
import com.midelia.mcpanel.lib.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {
    /**
     * Static, so JUnit makes one folder for the whole class; the server's plugins folder and every
     * file the API writes live under it.
     */
    @TempDir static Path folder;
    static TestServer server;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        // Written before the server starts; serverInfoAndWorlds expects name Test, motd Testing
        // and 7 max players back.
        Files.writeString(folder.resolve("server.properties"), "server-name=Test\nmotd=Testing\nmax-players=7\n");
        server = new TestServer(folder);
        // Default credentials; login gives null instead of throwing when refused, which would
        // leave every later admin request unauthenticated.
        admin = server.login("admin", "changeme");
    }

    @AfterAll static void stop() { server.stop(); }

    static HttpResponse<String> get(String path) throws Exception { return server.get(path, admin); }

    static HttpResponse<String> post(String path, Object body) throws Exception {
        return server.send("POST", path, admin, body.toString(), "Content-Type", "application/json");
    }

    /**
     * Exact, case-sensitive match on the online list; null when that player is not listed.
     */
    static JSONObject player(String name) throws Exception {
        for (Object p : new JSONArray(get("/api/players").body()))
            if (((JSONObject) p).getString("name").equals(name)) return (JSONObject) p;
        return null;
    }

    /**
     * The id may be a name or a UUID; slot indexes the JSON array the endpoint returns.
     */
    static JSONObject slot(String player, int slot) throws Exception {
        return new JSONArray(get("/api/inventory/" + player).body()).getJSONObject(slot);
    }

    /**
     * Builds an HS256 JWT by hand so tests can forge tokens. It base64url-encodes the header and
     * {"sub":"admin","exp":exp} without padding and joins them with a dot, then appends the
     * HMAC-SHA256 of that text under secret. exp is in seconds since the epoch.
     */
    static String token(String secret, long exp) throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signed = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(new JSONObject().put("sub", "admin").put("exp", exp).toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return signed + "." + base64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void authRejectsBadTokensAndEnforcesPermissions() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A token never issued by /api/login passes when signed with the configured secret and
        // unexpired, so the panel checks signature and expiry, not a list of issued tokens.
        assertEquals(200, server.get("/api/server", token(TestServer.SECRET, now + 60)).statusCode());
        // No header, a non-JWT, a token signed with another key, and one that expired a second
        // ago; each is the assertion message, so a failure names its case.
        for (String bad : new String[]{null, "garbled", token("other-secret", now + 60), token(TestServer.SECRET, now - 1)})
            assertEquals(401, server.get("/api/server", bad).statusCode(), bad);
        assertNull(server.login("admin", "wrong"));

        // A user created without permissions may list players but may neither run commands nor
        // browse files.
        post("/api/users", new JSONObject().put("username", "viewer").put("password", "pw"));
        String viewer = server.login("viewer", "pw");
        assertEquals(403, server.send("POST", "/api/command", viewer, "command=list").statusCode());
        assertEquals(403, server.get("/api/files", viewer).statusCode());
        assertEquals(200, server.get("/api/players", viewer).statusCode());
    }

    @Test
    void serverInfoAndWorlds() throws Exception {
        // Read first because earlier tests may already have joined players; exactly one more is
        // expected below.
        int online = new JSONObject(get("/api/server").body()).getInt("onlinePlayers");
        server.console("join Counted");
        JSONObject info = new JSONObject(get("/api/server").body());
        assertEquals("Test", info.getString("name"));
        assertEquals("Testing", info.getString("motd"));
        assertEquals(7, info.getInt("maxPlayers"));
        assertEquals(online + 1, info.getInt("onlinePlayers"));
        assertEquals("[\"world\",\"world_nether\",\"world_the_end\"]", get("/api/worlds").body());
    }

    @Test
    void playersAndInventories() throws Exception {
        server.console("join Steve");
        server.console("give Steve diamond 3");
        JSONObject steve = player("Steve");
        assertNotNull(steve);
        // The same inventory must come back whether the player is given by name or by UUID.
        for (String id : new String[]{"Steve", steve.getString("uuid")}) {
            assertEquals("diamond", slot(id, 0).getString("type"));
            assertEquals(3, slot(id, 0).getInt("amount"));
        }
        assertEquals(404, get("/api/inventory/Nobody").statusCode());
        assertEquals(400, get("/api/inventory/").statusCode());
    }

    @Test
    void consoleCommands() throws Exception {
        server.console("join Alex");
        // The command is queued for the main thread, so the reply can come before it runs; the
        // empty onMainThread task below waits for both gives.
        assertEquals(200, post("/api/command", new JSONObject().put("command", "give Alex stone 2")).statusCode());
        // The endpoint also takes a form-encoded body, where + stands for a space.
        assertEquals(200, server.send("POST", "/api/command", admin, "command=give+Alex+dirt+1",
                "Content-Type", "application/x-www-form-urlencoded").statusCode());
        server.onMainThread(() -> {});
        // stone in slot 0 and dirt in slot 1 also show the commands ran in the order they were
        // posted.
        assertEquals("stone", slot("Alex", 0).getString("type"));
        assertEquals("dirt", slot("Alex", 1).getString("type"));
        assertEquals(400, post("/api/command", new JSONObject()).statusCode());
    }

    @Test
    void opAndDeop() throws Exception {
        server.console("join Oscar");
        for (String action : new String[]{"op", "deop"}) {
            // The loop expects isOp true after op, then false after deop, each read only after the
            // main thread has applied it.
            post("/api/op", new JSONObject().put("name", "Oscar").put("action", action));
            server.onMainThread(() -> {});
            assertEquals(action.equals("op"), player("Oscar").getBoolean("isOp"));
        }
        assertEquals(400, post("/api/op", new JSONObject().put("action", "op")).statusCode());
    }

    @Test
    void plugins() throws Exception {
        JSONObject mcpanel = new JSONArray(get("/api/plugins").body()).getJSONObject(0);
        assertEquals("MCPanel", mcpanel.getString("name"));
        // Compared with the version in the jar's plugin.yml, so the test needs no change when the
        // version does.
        assertEquals(org.bukkit.Bukkit.getPluginManager().getPlugin("MCPanel").getDescription().getVersion(), mcpanel.getString("version"));
        // The upload is refused without X-Filename and with a name not ending in .jar; with
        // Other.jar the raw body is saved under plugins.
        assertEquals(400, server.send("POST", "/api/plugins/upload", admin, "jar bytes").statusCode());
        assertEquals(400, server.send("POST", "/api/plugins/upload", admin, "jar bytes", "X-Filename", "notes.txt").statusCode());
        assertEquals(200, server.send("POST", "/api/plugins/upload", admin, "jar bytes", "X-Filename", "Other.jar").statusCode());
        assertEquals("jar bytes", Files.readString(folder.resolve("plugins/Other.jar")));
        assertEquals(404, post("/api/plugins/delete", new JSONObject().put("name", "Nothing")).statusCode());
    }

    @Test
    void files() throws Exception {
        // The path is relative to the server folder, as the later check on folder shows, and the
        // missing folders a and b are created.
        post("/api/files/write", new JSONObject().put("path", "a/b/c.txt").put("content", "written"));
        assertEquals("written", new JSONObject(get("/api/files?path=a/b/c.txt").body()).getString("content"));
        // With download=1 the raw content comes back instead of the JSON wrapper.
        assertEquals("written", get("/api/files?path=a/b/c.txt&download=1").body());
        post("/api/files/mkdir", new JSONObject().put("path", "zz"));
        JSONArray root = new JSONObject(get("/api/files?path=").body()).getJSONArray("files");
        // Directories must come before files. The flag turns true at the first file and stays
        // true, so any directory after it fails. For dir, dir, file the loop passes; for dir,
        // file, dir the third entry fails.
        boolean filesStarted = false;
        for (Object f : root) {
            filesStarted |= !((JSONObject) f).getBoolean("dir");
            assertFalse(filesStarted && ((JSONObject) f).getBoolean("dir"), root.toString());
        }
        assertTrue(root.toString().contains("\"zz\""));
        post("/api/files/delete", new JSONObject().put("path", "a/b/c.txt"));
        assertFalse(Files.exists(folder.resolve("a/b/c.txt")));
        // A path leading out of the server folder must not be served; the expected status is 500.
        assertEquals(500, get("/api/files?path=../").statusCode());
    }

    @Test
    void properties() throws Exception {
        post("/api/properties", new JSONObject().put("difficulty", "hard"));
        assertEquals("hard", new JSONObject(get("/api/properties").body()).getString("difficulty"));
    }

    @Test
    void users() throws Exception {
        JSONObject alice = new JSONObject().put("username", "alice").put("password", "one");
        assertEquals(200, post("/api/users", alice).statusCode());
        assertEquals(400, post("/api/users", alice).statusCode());
        assertTrue(get("/api/users").body().contains("\"alice\""));
        server.send("PUT", "/api/users/alice", admin, "{\"password\":\"two\"}");
        String token = server.login("alice", "two");
        assertNotNull(token);
        assertEquals(403, server.get("/api/files", token).statusCode());
        // The same token then gets 200, so permissions are looked up on each request, not carried
        // in the token.
        server.send("PUT", "/api/users/alice", admin, "{\"permissions\":{\"management_files\":true}}");
        assertEquals(200, server.get("/api/files", token).statusCode());
        server.send("DELETE", "/api/users/alice", admin, null);
        assertNull(server.login("alice", "two"));
        // The admin account cannot be deleted, even by itself.
        assertEquals(403, server.send("DELETE", "/api/users/admin", admin, null).statusCode());
    }

    @Test
    void historyAndUsersOutliveARestart() throws Exception {
        // At least one entry is expected; the first one's ts must survive the restart.
        JSONArray history = new JSONArray(get("/api/history").body());
        assertFalse(history.isEmpty());
        post("/api/users", new JSONObject().put("username", "keeper").put("password", "pw"));
        // Stopping must write the history to playerHistory.json, which the next line checks.
        server.stop();
        assertTrue(Files.readString(folder.resolve("plugins/MCPanel/playerHistory.json")).contains(String.valueOf(history.getJSONObject(0).getLong("ts"))));
        // A new TestServer on the same folder keeps its config.yml, so port and secret stay; the
        // shared server and token are replaced for later tests.
        server = new TestServer(folder);
        admin = server.login("admin", "changeme");
        assertTrue(get("/api/history").body().contains(String.valueOf(history.getJSONObject(0).getLong("ts"))));
        assertNotNull(server.login("keeper", "pw"));
    }
}
