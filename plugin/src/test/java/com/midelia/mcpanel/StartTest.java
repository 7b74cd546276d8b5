/*
 * Checks that a fresh panel starts and accepts the default login, and that the mcpanel command
 * reports version and port, reloads its config and refuses senders without permission.
 */
package com.midelia.mcpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir static Path folder;
    static TestServer server;

    @BeforeAll static void start() throws Exception { server = new TestServer(folder); }
    @AfterAll static void stop() { server.stop(); }

    @Test
    void startsAndLogsIn() throws Exception {
        String token = server.login("admin", "changeme");
        assertEquals("{\"valid\":true}", server.get("/api/verify", token).body());
    }

    /**
     * Runs "mcpanel args" as a sender that records every message sent to it. With admin it holds
     * mcpanel.admin and nothing else; without admin it holds no permission. The command runs on
     * the calling thread, not through the scheduler.
     */
    static List<String> mcpanel(boolean admin, String args) {
        List<String> messages = new ArrayList<>();
        CommandSender sender = new CommandSender() {
            public void sendMessage(String message) { messages.add(message); }
            public boolean hasPermission(String permission) { return admin && permission.equals("mcpanel.admin"); }
        };
        Bukkit.dispatchCommand(sender, "mcpanel " + args);
        return messages;
    }

    @Test
    void mcpanelCommand() {
        String info = mcpanel(true, "info").get(0);
        String version = Bukkit.getPluginManager().getPlugin("MCPanel").getDescription().getVersion();
        // The port must be the one TestServer wrote into config.yml.
        assertTrue(info.contains(version) && info.contains(String.valueOf(server.port)), info);
        assertTrue(mcpanel(true, "reload").get(0).contains("Config reloaded."));
        assertTrue(mcpanel(false, "info").get(0).contains("No permission."));
    }
}
