/*
 * Stops players who are in PvP combat from using firework rockets on a Paper server, and shows
 * each tagged player a boss bar countdown. When a player, or a projectile a player shot, damages
 * another player, the unordered pair gets one tag with an expiry time in a shared map. Rocket
 * right-clicks and elytra boosts are refused while any tag involving the player is still running.
 * A repeating timer prunes expired tags and refreshes one boss bar per online player from that
 * player's longest remaining tag. Death, the cleartag command and reload act on the same map and
 * settings fields, which are loaded before the listener and timer start.
 */
package io.github.pelledex.rocketdisabletag;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * The plugin instance is also its own listener, command executor and tab completer, so onEnable
 * registers this one object for events and for the rdt command.
 */
public final class RocketDisableTagPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    private static final long MILLIS_PER_SECOND = 1000L;

    /**
     * Values are absolute expiry times in epoch milliseconds. Because keys are ordered pairs,
     * repeat hits between the same two players overwrite one entry instead of adding more.
     * Re-putting an existing key keeps its first insertion position, which is the order list
     * prints in.
     */
    private final Map<TagPair, Long> activeTags = new LinkedHashMap<>();
    /**
     * One bar per player id; an entry is dropped when that player's tags run out, or when the
     * player quits or dies.
     */
    private final Map<UUID, BossBar> bossBars = new HashMap<>();

    private BukkitTask bossBarTask;
    /**
     * Always at least 1 after loadSettings, which keeps the progress division in
     * getBossBarProgress from dividing by zero.
     */
    private int tagDurationSeconds;
    private String bossBarMessage;
    private BarColor bossBarColor;
    private BarStyle bossBarStyle;
    private Sound blockedSound;
    private float blockedSoundVolume;
    private float blockedSoundPitch;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Settings must be loaded before events and the timer start, since bar creation and the
        // blocked sound read these fields.
        loadSettings();

        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand rdtCommand = getCommand("rdt");
        // getCommand gives null when the command is not declared for the plugin; the command is
        // then left unwired and no error is raised.
        if (rdtCommand != null) {
            rdtCommand.setExecutor(this);
            rdtCommand.setTabCompleter(this);
        }

        // Runs on the main thread every 5 ticks after a 5-tick delay, so at 20 ticks per second
        // the countdown refreshes four times a second.
        bossBarTask = getServer().getScheduler().runTaskTimer(this, this::tickBossBars, 5L, 5L);
    }

    @Override
    public void onDisable() {
        if (bossBarTask != null) {
            bossBarTask.cancel();
            bossBarTask = null;
        }

        // Bars are detached from every viewer before the map is cleared, so no bar stays on a
        // player's screen after the plugin stops.
        removeAllBossBars();
        activeTags.clear();
    }

    /**
     * With ignoreCancelled false this still runs when another handler cancelled the damage, so a
     * blocked hit still tags both players.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = resolveAttackingPlayer(event.getDamager());
        // Hitting yourself, for example with your own arrow, creates no tag.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        applyTag(attacker, victim);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Only right-clicks count; left-clicks and physical actions with a rocket are never
        // blocked.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack item = event.getItem();

        if (item == null || item.getType() != Material.FIREWORK_ROCKET) {
            return;
        }

        // Zero only when no live tag involves the player; any running tag yields at least 1.
        long remainingSeconds = getLongestRemainingSeconds(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        if (remainingSeconds <= 0L) {
            return;
        }

        // Denies only the use of the held item, leaving the result for the clicked block as it
        // was.
        event.setUseItemInHand(Event.Result.DENY);
        sendBlockedFeedback(event.getPlayer());
    }

    /**
     * Handles rocket boosts while gliding, apart from the interact handler, using the same
     * remaining-time check.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerElytraBoost(PlayerElytraBoostEvent event) {
        long remainingSeconds = getLongestRemainingSeconds(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        if (remainingSeconds <= 0L) {
            return;
        }

        event.setCancelled(true);
        // Cancelling alone is not the whole effect: the rocket is kept in the player's inventory
        // and the event's firework entity is removed.
        event.setShouldConsume(false);
        event.getFirework().remove();
        sendBlockedFeedback(event.getPlayer());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Clearing every pair with the dead player also ends those tags for the opponents, so
        // tickBossBars refreshes all online players at once instead of waiting for the next timer
        // run.
        clearTags(event.getEntity().getUniqueId());
        removeBossBar(event.getEntity().getUniqueId());
        tickBossBars();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Tags survive a quit, so a player who rejoins during a tag gets the bar back straight
        // away.
        updateBossBar(event.getPlayer(), System.currentTimeMillis());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the bar goes; the player's tags keep running while offline.
        removeBossBar(event.getPlayer().getUniqueId());
    }

    @Override
    public boolean onCommand(
        @NotNull CommandSender sender,
        @NotNull Command command,
        @NotNull String label,
        String @NotNull [] args
    ) {
        // The permission is checked before any argument is read, so unprivileged senders never see
        // usage text.
        if (!sender.hasPermission("rdt.admin")) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender, label);
            return true;
        }

        // Subcommands match case-insensitively, so "LIST" works like "list".
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "reload" -> {
                // Existing tags keep the expiry computed with the old duration; updateBossBar
                // reapplies color and style on each call, so the new look reaches existing bars
                // within one timer run.
                reloadConfig();
                loadSettings();
                sender.sendMessage("RocketDisableTag config reloaded.");
                return true;
            }
            case "list" -> {
                listTags(sender);
                return true;
            }
            case "cleartag" -> {
                if (args.length != 2) {
                    sender.sendMessage("Usage: /" + label + " cleartag <player>");
                    return true;
                }

                // Looking the name up as an offline player lets tags of players who have left be
                // cleared; a name with no tags just reports none.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                int removed = clearTags(target.getUniqueId());
                // Falls back to the typed text when the server has no stored name for that id.
                String targetName = target.getName() == null ? args[1] : target.getName();

                if (removed == 0) {
                    sender.sendMessage(targetName + " had no active combat tags.");
                } else {
                    sender.sendMessage("Cleared all combat tags for " + targetName + ".");
                    // Refreshes only when something was removed, so the target and their opponents
                    // lose or shorten their bars immediately.
                    tickBossBars();
                }
                return true;
            }
            default -> {
                sendUsage(sender, label);
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(
        @NotNull CommandSender sender,
        @NotNull Command command,
        @NotNull String alias,
        String @NotNull [] args
    ) {
        if (!sender.hasPermission("rdt.admin")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            return filterByPrefix(List.of("cleartag", "list", "reload"), args[0]);
        }

        // Only online names are offered, although cleartag itself also accepts players who are
        // offline.
        if (args.length == 2 && "cleartag".equalsIgnoreCase(args[0])) {
            List<String> playerNames = Bukkit.getOnlinePlayers()
                .stream()
                .map(Player::getName)
                .toList();
            return filterByPrefix(playerNames, args[1]);
        }

        return Collections.emptyList();
    }

    private void loadSettings() {
        // A missing key gives 30 seconds, and any value below 1, such as 0 or -5, is replaced with
        // 30 and logged.
        int configuredDuration = getConfig().getInt("tag-duration", 30);
        if (configuredDuration < 1) {
            getLogger().warning("tag-duration must be at least 1 second; using 30 seconds.");
            configuredDuration = 30;
        }
        tagDurationSeconds = configuredDuration;
        // Falls back to action-bar-message, then to built-in text; {time} is replaced by the
        // rounded-up remaining seconds.
        bossBarMessage = getConfig().getString(
            "boss-bar-message",
            getConfig().getString("action-bar-message", "You are combat tagged! No rockets for {time}s")
        );
        bossBarColor = parseBarColor(getConfig().getString("boss-bar-color", "RED"));
        bossBarStyle = parseBarStyle(getConfig().getString("boss-bar-style", "SOLID"));
        blockedSound = parseSound(getConfig().getString("blocked-sound", "ENTITY_VILLAGER_NO"));
        // Negative volume or pitch is raised to 0; larger values are passed on unchanged.
        blockedSoundVolume = (float) Math.max(0.0D, getConfig().getDouble("blocked-sound-volume", 1.0D));
        blockedSoundPitch = (float) Math.max(0.0D, getConfig().getDouble("blocked-sound-pitch", 1.0D));
    }

    private BarColor parseBarColor(String configuredColor) {
        if (configuredColor == null || configuredColor.isBlank()) {
            getLogger().warning("boss-bar-color is blank; using RED.");
            return BarColor.RED;
        }

        try {
            // Input is trimmed and upper-cased, so " red " parses as RED; the style parser below
            // works the same way with SOLID.
            return BarColor.valueOf(configuredColor.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Unknown boss-bar-color '" + configuredColor + "'; using RED.");
            return BarColor.RED;
        }
    }

    private BarStyle parseBarStyle(String configuredStyle) {
        if (configuredStyle == null || configuredStyle.isBlank()) {
            getLogger().warning("boss-bar-style is blank; using SOLID.");
            return BarStyle.SOLID;
        }

        try {
            return BarStyle.valueOf(configuredStyle.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Unknown boss-bar-style '" + configuredStyle + "'; using SOLID.");
            return BarStyle.SOLID;
        }
    }

    private Sound parseSound(String configuredSound) {
        if (configuredSound == null || configuredSound.isBlank()) {
            getLogger().warning("blocked-sound is blank; using ENTITY_VILLAGER_NO.");
            return Sound.ENTITY_VILLAGER_NO;
        }

        // The name is tried first as a lowercased key, then with every underscore turned into a
        // dot, then as a Sound name. For example, "ENTITY_VILLAGER_NO" becomes "entity.villager.no".
        Sound sound = getSoundFromKey(configuredSound.trim().toLowerCase(Locale.ROOT));
        if (sound != null) {
            return sound;
        }

        sound = getSoundFromKey(configuredSound.trim().toLowerCase(Locale.ROOT).replace('_', '.'));
        if (sound != null) {
            return sound;
        }

        try {
            return Sound.valueOf(configuredSound.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Unknown blocked-sound '" + configuredSound + "'; using ENTITY_VILLAGER_NO.");
            return Sound.ENTITY_VILLAGER_NO;
        }
    }

    private Sound getSoundFromKey(String configuredSound) {
        // fromString gives null for text that is not a valid key; the registry lookup gives null
        // for a valid key with no sound, so both cases fall through to the next attempt.
        NamespacedKey key = NamespacedKey.fromString(configuredSound);
        if (key == null) {
            return null;
        }
        return Registry.SOUNDS.get(key);
    }

    /**
     * Returns the player behind a melee hit or a projectile; any other damager, such as a mob, or
     * a projectile not shot by a player, gives null and no tag.
     */
    private Player resolveAttackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player player) {
                return player;
            }
        }

        return null;
    }

    private void applyTag(Player firstPlayer, Player secondPlayer) {
        TagPair tagPair = TagPair.of(firstPlayer.getUniqueId(), secondPlayer.getUniqueId());
        long now = System.currentTimeMillis();
        // Each hit resets the pair to the full duration; with 30 seconds, a hit at time t stores t
        // + 30000. The product is computed in long because MILLIS_PER_SECOND is long.
        long expiresAtMillis = now + (tagDurationSeconds * MILLIS_PER_SECOND);
        activeTags.put(tagPair, expiresAtMillis);

        updateBossBar(firstPlayer, now);
        updateBossBar(secondPlayer, now);
    }

    private void tickBossBars() {
        long now = System.currentTimeMillis();
        // Pruning first means tags that expired since the last run are gone before bars are
        // recomputed, and updateBossBar removes bars for players left with none.
        pruneExpiredTags(now);

        for (Player player : Bukkit.getOnlinePlayers()) {
            updateBossBar(player, now);
        }
    }

    private void sendBlockedFeedback(Player player) {
        updateBossBar(player, System.currentTimeMillis());
        player.playSound(player.getLocation(), blockedSound, blockedSoundVolume, blockedSoundPitch);
    }

    private void updateBossBar(Player player, long now) {
        // The longest tag wins when a player is tagged with several opponents.
        long remainingMillis = getLongestRemainingMillis(player.getUniqueId(), now);
        if (remainingMillis <= 0L) {
            removeBossBar(player.getUniqueId());
            return;
        }

        // A bar is created once per player with the current color and style, then reused on later
        // calls.
        BossBar bossBar = bossBars.computeIfAbsent(player.getUniqueId(), ignored -> {
            BossBar createdBossBar = Bukkit.createBossBar("", bossBarColor, bossBarStyle);
            createdBossBar.addPlayer(player);
            return createdBossBar;
        });

        // Re-attaches the player when the existing bar no longer lists them.
        if (!bossBar.getPlayers().contains(player)) {
            bossBar.addPlayer(player);
        }

        // Title, color, style and progress are set on every update, which is how reloaded settings
        // reach bars that already exist.
        bossBar.setTitle(formatBossBarTitle(getRemainingSeconds(remainingMillis)));
        bossBar.setColor(bossBarColor);
        bossBar.setStyle(bossBarStyle);
        bossBar.setProgress(getBossBarProgress(remainingMillis));
        bossBar.setVisible(true);
    }

    private String formatBossBarTitle(long remainingSeconds) {
        return bossBarMessage.replace("{time}", Long.toString(remainingSeconds));
    }

    private double getBossBarProgress(long remainingMillis) {
        double tagDurationMillis = tagDurationSeconds * (double) MILLIS_PER_SECOND;
        // For example 12,500 ms left of 30 s gives about 0.417. Clamping keeps the value in 0 to 1
        // when a tag set before a reload outlasts a shorter new duration.
        return Math.max(0.0D, Math.min(1.0D, remainingMillis / tagDurationMillis));
    }

    private void removeBossBar(UUID playerId) {
        BossBar bossBar = bossBars.remove(playerId);
        if (bossBar != null) {
            bossBar.removeAll();
        }
    }

    private void removeAllBossBars() {
        for (BossBar bossBar : bossBars.values()) {
            bossBar.removeAll();
        }
        bossBars.clear();
    }

    private long getLongestRemainingSeconds(UUID playerId, long now) {
        long longestRemainingMillis = getLongestRemainingMillis(playerId, now);
        if (longestRemainingMillis <= 0L) {
            return 0L;
        }

        return getRemainingSeconds(longestRemainingMillis);
    }

    private long getLongestRemainingMillis(UUID playerId, long now) {
        long longestRemainingMillis = 0L;
        // Scans every tag on each call; expired entries give negative differences that the max
        // with 0 ignores, so the result is right even before pruning.
        for (Map.Entry<TagPair, Long> entry : activeTags.entrySet()) {
            if (!entry.getKey().contains(playerId)) {
                continue;
            }

            longestRemainingMillis = Math.max(longestRemainingMillis, entry.getValue() - now);
        }

        if (longestRemainingMillis <= 0L) {
            return 0L;
        }

        return longestRemainingMillis;
    }

    // Rounds up to whole seconds, never below one.
    private long getRemainingSeconds(long remainingMillis) {
        // For example 12,001 ms gives (12001 + 999) / 1000 = 13, exactly 12,000 ms gives 12, and 1
        // ms gives 1.
        return Math.max(1L, (remainingMillis + MILLIS_PER_SECOND - 1L) / MILLIS_PER_SECOND);
    }

    private void pruneExpiredTags(long now) {
        Iterator<Map.Entry<TagPair, Long>> iterator = activeTags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TagPair, Long> entry = iterator.next();
            // An entry expiring exactly now counts as expired, matching the rule that zero
            // remaining means untagged.
            if (entry.getValue() <= now) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns how many pairs were removed and leaves bars alone; callers refresh bars afterwards.
     */
    private int clearTags(UUID playerId) {
        int removed = 0;
        Iterator<TagPair> iterator = activeTags.keySet().iterator();
        while (iterator.hasNext()) {
            TagPair pair = iterator.next();
            if (!pair.contains(playerId)) {
                continue;
            }

            iterator.remove();
            removed++;
        }

        return removed;
    }

    private void listTags(CommandSender sender) {
        long now = System.currentTimeMillis();
        // Pruning first keeps expired pairs out of the listing.
        pruneExpiredTags(now);

        if (activeTags.isEmpty()) {
            sender.sendMessage("No active combat tags.");
            return;
        }

        sender.sendMessage("Active combat tags:");
        for (Map.Entry<TagPair, Long> entry : activeTags.entrySet()) {
            // Uses the same round-up-to-at-least-one rule as getRemainingSeconds, computed inline
            // from the stored expiry.
            long remainingSeconds = Math.max(1L, (entry.getValue() - now + MILLIS_PER_SECOND - 1L) / MILLIS_PER_SECOND);
            TagPair pair = entry.getKey();
            sender.sendMessage("  " + getPlayerName(pair.first()) + " <-> " + getPlayerName(pair.second()) + " - " + remainingSeconds + "s remaining");
        }
    }

    private String getPlayerName(UUID playerId) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        String name = player.getName();
        // Players the server has no stored name for are shown by their UUID.
        return name == null ? playerId.toString() : name;
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage("Usage:");
        sender.sendMessage("  /" + label + " cleartag <player>");
        sender.sendMessage("  /" + label + " list");
        sender.sendMessage("  /" + label + " reload");
    }

    private List<String> filterByPrefix(List<String> values, String prefix) {
        // Matching ignores case but returns values with their original capitalization; an empty
        // prefix matches every value.
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                matches.add(value);
            }
        }
        return matches;
    }

    /**
     * Record equality compares both fields in order, so only construction through of makes (a, b)
     * and (b, a) the same key.
     */
    private record TagPair(UUID first, UUID second) {
        // Orders the two ids so the same pair of players always maps to one key.
        private static TagPair of(UUID first, UUID second) {
            if (first.compareTo(second) <= 0) {
                return new TagPair(first, second);
            }

            return new TagPair(second, first);
        }

        private boolean contains(UUID playerId) {
            return first.equals(playerId) || second.equals(playerId);
        }
    }
}
