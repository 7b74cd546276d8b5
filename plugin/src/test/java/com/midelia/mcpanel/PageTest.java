/*
 * Checks that the panel serves its web page without a token, both for the root and for paths it
 * has no route of its own for. Also checks that the item icon list, fetched with a login, holds
 * known items.
 */
package com.midelia.mcpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.midelia.mcpanel.lib.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageTest {
    @TempDir static Path folder;
    static TestServer server;

    @BeforeAll static void start() throws Exception { server = new TestServer(folder); }
    @AfterAll static void stop() { server.stop(); }

    @Test
    void servesThePageForTheRootAndUnknownPaths() throws Exception {
        // /players is not an API path, so it must get the same HTML page as the root; no token is
        // sent.
        for (String path : new String[]{"/", "/players"}) {
            HttpResponse<String> page = server.get(path, null);
            assertEquals(200, page.statusCode());
            assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), path);
            assertTrue(page.body().contains("<title>MCPanel</title>"), path);
        }
    }

    @Test
    void listsTheItemIcons() throws Exception {
        JSONArray items = new JSONArray(server.get("/api/items", server.login("admin", "changeme")).body());
        assertTrue(items.toList().containsAll(java.util.List.of("diamond", "stone")), items.toString());
    }
}
