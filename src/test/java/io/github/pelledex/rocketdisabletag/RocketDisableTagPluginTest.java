/*
 * Drives the plug-in end to end through the console of Server: each test gets a new server in its
 * own temporary folder, which enables the plug-in and joins players a, b and c, with only a as op.
 * Tests feed console lines and compare the printed text. Where no console line can build a case,
 * such as a damager that is no player, they hand an event to server.callEvent.
 */
package io.github.pelledex.rocketdisabletag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event.Result;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plays the jobs through the stand-in server, as its console does. */
class RocketDisableTagPluginTest {
    /**
     * JUnit makes a new empty folder for each test, so no config carries over from one test to the
     * next.
     */
    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(dir, new PrintStream(out, true));
        run("join a op", "join b", "join c");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String... lines) {
        // Clearing first leaves only the output of these lines. A failing line prints a Cannot run
        // message rather than throwing.
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString();
    }

    private void config(String yaml) throws Exception {
        // The file is replaced whole, so keys left out go back to their defaults.
        Files.writeString(dir.resolve("plugins/RocketDisableTag/config.yml"), yaml);
        run("/rdt reload");
    }

    private boolean barShown(String name) {
        return run("bar " + name).contains(" sees bar ");
    }

    @Test
    void startWritesTheDefaultConfigAndStopForgetsTags() throws Exception {
        assertTrue(Files.readString(dir.resolve("plugins/RocketDisableTag/config.yml")).contains("tag-duration: 30"));
        run("hit a b");
        // AfterEach stops the server again, so onDisable runs twice in this test.
        server.stop();
        assertEquals("b sees no bar\nconsole <- No active combat tags.\n", run("bar b", "/rdt list"));
    }

    @Test
    void hitsAndShotsTagBothPlayers() throws Exception {
        // shoot c a counts the shooter c as the attacker, so all three players show a full bar.
        String bars = run("hit a b", "shoot c a", "bar a", "bar b", "bar c");
        for (String name : new String[] {"a", "b", "c"}) {
            assertTrue(bars.contains(name + " sees bar \"You are combat tagged! No rockets for 30s\" RED SOLID 1.00"));
        }
    }

    @Test
    void selfHarmAndNonPlayersDoNotTag() throws Exception {
        Player c = (Player) Bukkit.getOfflinePlayer("c");
        // Neither a bare entity nor a projectile with no shooter is a player attacker, and hit c c
        // is self harm.
        server.callEvent(new EntityDamageByEntityEvent(new Entity(), c));
        server.callEvent(new EntityDamageByEntityEvent(new Projectile(null), c));
        assertEquals("c sees no bar\n", run("hit c c", "bar c"));
    }

    @Test
    void taggedPlayerCannotLaunchRockets() throws Exception {
        assertEquals("b hears ENTITY_VILLAGER_NO volume 1.0 pitch 1.0\nrocket denied\nrocket launched\n",
            run("hit a b", "rocket b", "rocket c"));
    }

    @Test
    void onlyRightClicksWithARocketAreDenied() throws Exception {
        run("hit a b");
        Player b = (Player) Bukkit.getOfflinePlayer("b");
        ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET);
        for (PlayerInteractEvent event : new PlayerInteractEvent[] {new PlayerInteractEvent(b, Action.RIGHT_CLICK_BLOCK, rocket),
            new PlayerInteractEvent(b, Action.LEFT_CLICK_AIR, rocket), new PlayerInteractEvent(b, Action.RIGHT_CLICK_AIR, null),
            new PlayerInteractEvent(b, Action.RIGHT_CLICK_AIR, new ItemStack(Material.DIAMOND_SWORD))}) {
            server.callEvent(event);
            // Only the right click on a block while holding a rocket is denied. A left click, an
            // empty hand or a sword stay DEFAULT.
            assertEquals(event.getAction() == Action.RIGHT_CLICK_BLOCK ? Result.DENY : Result.DEFAULT, event.useItemInHand());
        }
    }

    @Test
    void taggedPlayerCannotBoost() throws Exception {
        assertEquals("a hears ENTITY_VILLAGER_NO volume 1.0 pitch 1.0\nboost cancelled, rocket kept, firework removed\n"
            + "boost went ahead, rocket used, firework kept\n", run("hit a b", "boost a", "boost c"));
    }

    @Test
    void countdownRoundsUpHoldsTheLatestExpiryAndDropsExpiredTags() throws Exception {
        config("tag-duration: 2\n");
        // After 10 ticks of 50 ms, about 1.5s of the 2 remain, which rounds up to 2s.
        assertTrue(run("hit a c", "hit a b", "wait 10", "bar a").contains("for 2s"));
        // After 20 ticks about 1s remains and progress is near 0.5. The pattern allows 0.40 to
        // 0.59 because sleeps run late.
        assertTrue(run("wait 10", "bar a").matches("(?s).*for 1s\" RED SOLID 0\\.[45]\\d\n"));
        // A new hit restarts the full time, and the pair's later expiry holds a.
        assertTrue(run("hit c a", "bar a").contains("for 2s"));
        // Near 2s the a-b pair ends and frees b, while the a-c pair, restarted near 1s, holds a
        // until about 3s.
        run("wait 20");
        assertFalse(barShown("b"));
        assertTrue(barShown("a"));
        assertEquals("console <- No active combat tags.\n", run("wait 20", "/rdt list"));
        assertFalse(barShown("a"));
    }

    @Test
    void deathFreesEveryOpponent() throws Exception {
        // The death of b ends only its own pair. The pair of a with c holds until a dies too.
        run("hit a b", "hit a c", "die b");
        assertFalse(barShown("b"));
        assertTrue(barShown("a"));
        run("die a");
        assertFalse(barShown("a"));
        assertFalse(barShown("c"));
    }

    @Test
    void tagKeepsCountingWhileOffline() throws Exception {
        run("hit a b", "quit b");
        assertFalse(barShown("b"));
        run("join b");
        assertTrue(barShown("b"));
    }

    @Test
    void reloadAppliesNewSettings() throws Exception {
        run("hit a b");
        // Lower-case blue, a namespaced key and the whole number 2 are read as BLUE,
        // BLOCK_ANVIL_LAND and 2.0.
        config("boss-bar-message: Tagged {time}\nboss-bar-color: blue\nboss-bar-style: SEGMENTED_10\n"
            + "blocked-sound: minecraft:block.anvil.land\nblocked-sound-volume: 0.5\nblocked-sound-pitch: 2\n");
        assertEquals("a hears BLOCK_ANVIL_LAND volume 0.5 pitch 2.0\nrocket denied\n"
            + "a sees bar \"Tagged 30\" BLUE SEGMENTED_10 1.00\n", run("rocket a", "bar a"));
        config("blocked-sound: ENTITY_EXPERIENCE_ORB_PICKUP\n");
        assertTrue(run("rocket a").startsWith("a hears ENTITY_EXPERIENCE_ORB_PICKUP"));
    }

    @Test
    void badSettingsFallBack() throws Exception {
        // A duration of 0 gives 30s and a blank or unknown color and style give RED SOLID. The
        // unknown sound gives ENTITY_VILLAGER_NO and a volume of -2 gives 0.0. With no
        // boss-bar-message, the action-bar-message titles the bar.
        config("tag-duration: 0\naction-bar-message: Old {time}\nboss-bar-color: ''\nboss-bar-style: WAVY\n"
            + "blocked-sound: Not A Sound\nblocked-sound-volume: -2\n");
        assertEquals("a sees bar \"Old 30\" RED SOLID 1.00\na hears ENTITY_VILLAGER_NO volume 0.0 pitch 1.0\n"
            + "rocket denied\n", run("hit a b", "bar a", "rocket a"));
        // Blank text and PURPLEX fall back too, and the volume left out of the file is 1.0 again.
        config("boss-bar-color: PURPLEX\nboss-bar-style: ' '\nblocked-sound: ' '\n");
        assertTrue(run("rocket a", "bar a").contains("a hears ENTITY_VILLAGER_NO volume 1.0 pitch 1.0\nrocket denied\n"
            + "a sees bar \"You are combat tagged! No rockets for 30s\" RED SOLID"));
    }

    @Test
    void listShowsEachPair() throws Exception {
        assertEquals("console <- No active combat tags.\n", run("/rdt list"));
        assertEquals("console <- Active combat tags:\nconsole <-   b <-> a - 30s remaining\n", run("hit a b", "/rdt list"));
    }

    @Test
    void cleartagClearsEveryPairOfThePlayer() throws Exception {
        run("hit a b", "hit a c");
        // The name matches regardless of case, and the reply uses the stored name a.
        assertEquals("console <- Cleared all combat tags for a.\n", run("/rdt cleartag A"));
        assertFalse(barShown("b"));
        assertEquals("console <- a had no active combat tags.\nconsole <- zed had no active combat tags.\n"
            + "console <- Usage: /rdt cleartag <player>\n", run("/rdt cleartag a", "/rdt cleartag zed", "/rdt cleartag a b"));
    }

    @Test
    void commandNeedsPermissionAndPrintsUsage() throws Exception {
        assertEquals("b <- You do not have permission to use this command.\n", run("b /rdt list"));
        // Splitting yields one piece more than there are Usage: headers, so 2 means both lines
        // printed the usage.
        assertEquals(2, run("/rdt", "a /rdt what").split("Usage:\n").length - 1);
    }

    @Test
    void tabCompletesSubcommandsAndOnlineNames() throws Exception {
        run("join Bob");
        // RE matches reload regardless of case, B matches b and Bob in join order, and non-op b
        // gets no suggestions.
        assertEquals("suggested [cleartag, list, reload]\nsuggested [reload]\nsuggested [b, Bob]\nsuggested []\n",
            run("tab a /rdt ", "tab a /rdt RE", "tab a /rdt cleartag B", "tab b /rdt "));
    }
}
