// Stand-in for the Paper server API: a small server that loads the plug-in named in plugin.yml and plays it from a console.
package org.bukkit;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager, BukkitScheduler {
    public final Path dataFolder;
    final Map<UUID, Player> known = new HashMap<>();
    final Map<String, Player> online = new LinkedHashMap<>();
    final List<BossBar> bars = new ArrayList<>();
    private final PrintStream out;
    private final List<Handler> handlers = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            out.println("console <- " + message);
        }
    };
    private final JavaPlugin plugin;
    private long ticks;

    private record Handler(Listener listener, Method method, EventPriority priority) {
    }

    /** Reads plugin.yml from the classpath, makes root/plugins/NAME, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public Server(Path root, PrintStream out) throws Exception {
        this.out = out;
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        dataFolder = Files.createDirectories(root.resolve("plugins").resolve((String) description.get("name")));
        for (String name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(name, new PluginCommand());
        }
        Bukkit.server = this;
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        out.println("Enabled " + description.get("name"));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of(""), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
    }

    /**
     * Only onDisable runs here. Disabling in Bukkit also cancels the plug-in's tasks and
     * unregisters its listeners, which both stay here.
     */
    public void stop() {
        plugin.onDisable();
        out.println("Disabled");
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * Only public methods are scanned and ignoreCancelled is never read. Bukkit also registers
     * private handler methods and skips cancelled events for handlers that set that flag.
     */
    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, handler.priority()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Tasks run only when a wait line advances the ticks, not by themselves each tick as on a
        // running server.
        BukkitTask scheduled = new BukkitTask(task, ticks + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Hands the event to each handler whose parameter takes it, lowest priority first. */
    public void callEvent(Event event) throws ReflectiveOperationException {
        // An exception from a handler ends the loop and reaches the caller wrapped by reflection.
        // Bukkit logs it and still calls the other handlers.
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                handler.method().invoke(handler.listener(), event);
            }
        }
    }

    /** Plays one console line and prints what became of it. */
    public void run(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> {
                    Player player = player(words[1]);
                    callEvent(new PlayerQuitEvent(player));
                    online.remove(player.getName().toLowerCase(Locale.ROOT));
                    out.println(player.getName() + " left");
                }
                case "hit" -> callEvent(new EntityDamageByEntityEvent(player(words[1]), player(words[2])));
                case "shoot" -> callEvent(new EntityDamageByEntityEvent(new Projectile(player(words[1])), player(words[2])));
                case "rocket" -> {
                    PlayerInteractEvent event = new PlayerInteractEvent(
                        player(words[1]), Action.RIGHT_CLICK_AIR, new ItemStack(Material.FIREWORK_ROCKET));
                    callEvent(event);
                    out.println("rocket " + (event.useItemInHand() == Event.Result.DENY ? "denied" : "launched"));
                }
                case "boost" -> {
                    Firework firework = new Firework();
                    PlayerElytraBoostEvent event = new PlayerElytraBoostEvent(player(words[1]), firework);
                    callEvent(event);
                    out.println("boost " + (event.isCancelled() ? "cancelled" : "went ahead")
                        + ", rocket " + (event.shouldConsume() ? "used" : "kept")
                        + ", firework " + (firework.isRemoved() ? "removed" : "kept"));
                }
                case "die" -> callEvent(new PlayerDeathEvent(player(words[1])));
                case "wait" -> {
                    // Real time, 20 ticks a second, since the plug-in reads the clock.
                    for (int left = Integer.parseInt(words[1]); left > 0; left--) {
                        Thread.sleep(50);
                        ticks++;
                        tasks.removeIf(task -> !task.tick(ticks));
                    }
                }
                case "bar" -> {
                    OfflinePlayer player = Bukkit.getOfflinePlayer(words[1]);
                    BossBar seen = null;
                    for (BossBar bar : bars) {
                        if (bar.getPlayers().contains(player)) {
                            seen = bar;
                        }
                    }
                    out.println(words[1] + (seen == null ? " sees no bar" : " sees bar " + seen));
                }
                case "tab" -> {
                    String[] parts = line.substring(line.indexOf('/') + 1).split(" ", -1);
                    out.println("suggested " + command(parts[0]).tabComplete(player(words[1]), parts[0], arguments(parts)));
                }
                default -> {
                    String[] parts = line.substring(line.indexOf('/') + 1).strip().split(" ", -1);
                    PluginCommand command = command(parts[0]);
                    command.execute(words[0].startsWith("/") ? console : player(words[0]), parts[0], arguments(parts));
                }
            }
        } catch (Exception e) {
            out.println("Cannot run '" + line + "': " + (e instanceof InvocationTargetException ? e.getCause() : e));
        }
    }

    private void join(String name, boolean op) throws ReflectiveOperationException {
        OfflinePlayer seen = Bukkit.getOfflinePlayer(name);
        // A returning name gets its earlier Player object back, whereas a real server makes a new
        // Player at each login.
        Player player = seen instanceof Player existing ? existing : new Player(name, seen.getUniqueId(), out);
        known.put(player.getUniqueId(), player);
        player.setOp(op);
        online.put(player.getName().toLowerCase(Locale.ROOT), player);
        callEvent(new PlayerJoinEvent(player));
        out.println(player.getName() + " joined");
    }

    private Player player(String name) {
        Player player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private PluginCommand command(String name) {
        PluginCommand command = getPluginCommand(name.toLowerCase(Locale.ROOT));
        if (command == null) {
            throw new IllegalArgumentException("no such line or command");
        }
        return command;
    }

    private static String[] arguments(String[] parts) {
        return Arrays.copyOfRange(parts, 1, parts.length);
    }
}
