// Stands in for a Minecraft server, so that plug-ins can be loaded and run without one. It simulates
// nothing of the game: players come and go and get items only through the console commands below.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Started in a server folder: reads its server.properties, loads the jars in plugins/, ticks the
 * scheduler 20 times a second on its own main thread and takes console commands from standard input.
 */
public class StandInServer implements Server {
    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final Properties properties = new Properties();
    private final List<World> worlds;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final long[] tickTimes = new long[100];
    private long ticks;
    private volatile boolean running;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { System.out.println(message.replaceAll("§.", "")); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public StandInServer(File folder) throws IOException {
        this.folder = folder.toPath().toAbsolutePath().normalize().toFile();
        File props = new File(this.folder, "server.properties");
        if (props.exists()) try (InputStream in = new java.io.FileInputStream(props)) { properties.load(in); }
        String level = properties.getProperty("level-name", "world");
        worlds = List.of(new World(level), new World(level + "_nether"), new World(level + "_the_end"));
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line;
            if (!command.isBlank()) server.scheduler.runTask(null, () -> server.dispatchCommand(server.console, command));
        }
    }

    /** Loads and enables the plug-ins, then starts the main thread. */
    public void start() {
        Bukkit.setServer(this);
        File pluginsDir = new File(folder, "plugins");
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jarFile = new JarFile(jar)) {
                    PluginDescriptionFile description = new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
                    ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                    JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                            .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                    plugin.init(description, new File(pluginsDir, description.getName()));
                    pluginManager.addPlugin(plugin);
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Could not load " + jar.getName(), e);
                }
            }
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            LOG.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                ((JavaPlugin) plugin).setEnabled(true);
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
            }
        }
        running = true;
        Thread main = new Thread(this::tickLoop, "Server thread");
        main.start();
        LOG.info("Done: " + worlds.size() + " worlds, " + pluginManager.getPlugins().length + " plug-ins");
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            synchronized (tickTimes) { tickTimes[(int) (ticks++ % tickTimes.length)] = System.nanoTime(); }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** Disables every plug-in and ends the main thread. */
    public void stop() {
        running = false;
        for (Plugin plugin : pluginManager.getPlugins()) ((JavaPlugin) plugin).setEnabled(false);
    }

    /** The rate the main thread really ticked at over its last 100 ticks, as Paper's three averages. */
    @Override
    public double[] getTPS() {
        double tps;
        synchronized (tickTimes) {
            int n = (int) Math.min(ticks, tickTimes.length);
            if (n < 2) return new double[]{20.0, 20.0, 20.0};
            long newest = tickTimes[(int) ((ticks - 1) % tickTimes.length)];
            long oldest = tickTimes[(int) ((ticks - n) % tickTimes.length)];
            tps = (n - 1) * 1e9 / (newest - oldest);
        }
        // All three entries are this one rate, unlike Paper, which reports 1-, 5- and 15-minute
        // averages.
        return new double[]{tps, tps, tps};
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (Plugin plugin : pluginManager.getPlugins()) {
            var declared = plugin.getDescription().getCommands();
            // Only the command names themselves match here, so plug-in aliases, the plugin:command
            // form and the permission entry in plugin.yml are all ignored, unlike Bukkit, which
            // honours each.
            if (!declared.containsKey(label)) continue;
            Object usage = declared.get(label) != null ? declared.get(label).get("usage") : null;
            if (!((JavaPlugin) plugin).onCommand(sender, new Command(label, (String) usage), label, args) && usage != null)
                sender.sendMessage(usage.toString().replace("<command>", label));
            return true;
        }
        Player player = args.length > 0 ? getPlayerExact(args[0]) : null;
        switch (label) {
            case "op", "deop" -> {
                if (player == null) { sender.sendMessage("No player was found"); return false; }
                boolean op = label.equals("op");
                player.setOp(op);
                sender.sendMessage("Made " + player.getName() + (op ? " a server operator" : " no longer a server operator"));
            }
            case "give" -> {
                if (player == null || args.length < 2) { sender.sendMessage("Usage: give <player> <item> [amount]"); return false; }
                Material type;
                int amount;
                try {
                    type = Material.valueOf(args[1].replaceFirst("^minecraft:", "").toUpperCase());
                    amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                } catch (IllegalArgumentException e) {
                    sender.sendMessage("Unknown item or amount: " + String.join(" ", args)); return false;
                }
                PlayerInventory inventory = player.getInventory();
                // The whole amount goes into the first empty storage slot as one stack, unlike the
                // game's give, which first tops up matching stacks and splits by the item's stack
                // size.
                int slot = Arrays.asList(inventory.getStorageContents()).indexOf(null);
                if (slot < 0) { sender.sendMessage(player.getName() + "'s inventory is full"); return false; }
                inventory.setItem(slot, new ItemStack(type, amount));
                sender.sendMessage("Gave " + amount + " [" + type.name().toLowerCase() + "] to " + player.getName());
            }
            case "join" -> {
                if (args.length == 0 || player != null) { sender.sendMessage("Usage: join <new player>"); return false; }
                players.add(new Player(args[0], new Location(worlds.get(0), 0.5, 64, 0.5)));
                sender.sendMessage(args[0] + " joined the game");
            }
            case "stop" -> {
                sender.sendMessage("Stopping the server");
                stop();
                System.exit(0);
            }
            default -> {
                sender.sendMessage("Unknown command: " + label);
                return false;
            }
        }
        return true;
    }

    @Override public String getName() { return properties.getProperty("server-name", "Stand-in"); }
    /**
     * A fixed string, unlike a real server, whose version names its build and the Minecraft
     * version.
     */
    @Override public String getVersion() { return "stand-in"; }
    @Override public String getMotd() { return properties.getProperty("motd", "A Minecraft Server"); }
    @Override public int getMaxPlayers() { return Integer.parseInt(properties.getProperty("max-players", "20")); }
    /**
     * An immutable list, so adding or removing throws, unlike CraftBukkit, which hands back a
     * fresh modifiable copy.
     */
    @Override public List<World> getWorlds() { return worlds; }
    /**
     * The live list itself, which callers can change, unlike CraftBukkit's unmodifiable view.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return players; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public CommandSender getConsoleSender() { return console; }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The player with this name, or else the one online whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase();
        // Takes the first match in join order, unlike CraftBukkit, which takes the prefix match
        // whose name is closest in length.
        return players.stream().filter(p -> p.getName().toLowerCase().startsWith(prefix)).findFirst().orElse(null);
    }
}
