/*
 * Each test starts the plug-in, runs commands as the console through fixture.run, and checks the
 * colour-free replies. It also checks game rules and the config.yml saved on disk.
 */
package com.fenvonix.tpsbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * /bettertps and its subcommands through the server's command dispatch, as the console.
 */
class CommandTest extends PluginTestBase {

    private int cramming() {
        // Cramming tells the profiles apart: 24 at normal, 16 at mild, 12 at moderate and 8 at
        // aggressive.
        return fixture.world().getGameRuleValue(GameRule.MAX_ENTITY_CRAMMING);
    }

    @Test
    void statusShowsProfileAndSource() throws Exception {
        fixture = new PluginFixture(dir).start();

        List<String> status = fixture.run("btps status");

        assertEquals("better-tps: enabled=true mode=auto profile=normal", status.get(0));
        // Before any sample the source is "startup" and the figures are a healthy 20 TPS at 50 ms.
        assertEquals("TPS 20.00, average 20.00, MSPT 50.00, source startup", status.get(1));
    }

    @Test
    void autoOffStopsSwitchingAndIsSaved() throws Exception {
        fixture = new PluginFixture(dir, "sampling.interval-ticks", 20).start();
        assertTrue(fixture.run("btps auto maybe").get(0).startsWith("Usage: /btps auto"));

        fixture.run("btps auto off");
        fixture.server.join("alex", 40, false);
        fixture.server.setLag(100);
        // 100 ms of lag would force an emergency switch in auto mode; cramming staying 24 shows
        // none happened.
        fixture.ticks(20);

        assertFalse(fixture.savedConfig().getBoolean("auto-mode", true));
        assertEquals(24, cramming());
    }

    @Test
    void profileWritesItsSettingsAndTurnsAutoOffUnknownNameIsRefused() throws Exception {
        fixture = new PluginFixture(dir).start();
        assertTrue(fixture.run("btps profile fast").get(0).startsWith("Unknown profile"));

        // Upper case is accepted, since matching ignores case.
        fixture.run("btps profile AGGRESSIVE");
        fixture.ticks(3);

        assertEquals(8, cramming());
        assertEquals(false, fixture.world().getGameRuleValue(GameRule.DO_TRADER_SPAWNING));
        assertFalse(fixture.savedConfig().getBoolean("auto-mode", true));
        assertTrue(fixture.run("btps status").get(0).endsWith("mode=manual profile=aggressive"));
    }

    @Test
    void reloadPicksUpAnEditedConfigFile() throws Exception {
        fixture = new PluginFixture(dir).start();
        FileConfiguration edited = fixture.savedConfig();
        // Edited on disk, so only the reload can bring the value in.
        edited.set("profiles.normal.max-entity-cramming", 5);
        edited.save(fixture.configFile);

        fixture.run("btps reload");
        fixture.ticks(3);

        assertEquals(5, cramming());
    }

    @Test
    void setStoresTypedValueAndReloadsRefusesUnknownKeyAndBadNumber() throws Exception {
        fixture = new PluginFixture(dir).start();

        // The value is stored as the integer 6, not the text "6", as the saved config shows.
        fixture.run("btps set profiles.normal.max-entity-cramming 6");
        fixture.ticks(3);
        assertEquals(6, cramming());
        assertEquals(6, fixture.savedConfig().get("profiles.normal.max-entity-cramming"));

        assertTrue(fixture.run("btps set no.such.key 1").get(0).startsWith("Config key 'no.such.key' not found"));
        // A non-numeric value for a numeric key is refused, and the saved value stays the default
        // 100.
        assertTrue(fixture.run("btps set sampling.interval-ticks fast").get(0).startsWith("Invalid number format"));
        FileConfiguration saved = fixture.savedConfig();
        assertFalse(saved.contains("no.such.key"));
        assertEquals(100, saved.get("sampling.interval-ticks"));
    }

    @Test
    void analyzeListsTheLastCyclesCausesTopFirst() throws Exception {
        fixture = new PluginFixture(dir, "sampling.interval-ticks", 20).start();
        // Index 1, because index 0 is always the Mitigation status line.
        assertEquals("No lag cause has been found in the last analysis cycle.", fixture.run("btps analyze").get(1));
        // Severity 60 each, hoppers with the higher confidence; villagers at severity 30.
        fixture.world().summon("item", 100, 5, 5);
        fixture.world().place("hopper", 80, 2, 2);
        fixture.world().summon("villager", 30, 3, 3);
        fixture.server.setLag(60);
        fixture.ticks(20);
        fixture.server.setLag(0);
        fixture.ticks(40);

        List<String> analysis = fixture.run("btps analyze");

        String hoppers = "HOPPER world=world chunk=2,2 severity=60 confidence=85 Dense hopper cluster detected";
        // Hoppers and entities tie at severity 60, so the hoppers' confidence of 85 against 80
        // puts them first and makes them the cause acted on.
        assertEquals(List.of("Mitigation: Throttling Hoppers Globally", "Acting on: " + hoppers, hoppers),
                analysis.subList(0, 3));
        assertTrue(analysis.get(3).startsWith("ENTITY world=world chunk=5,5 severity=60 confidence=80"));
        assertTrue(analysis.get(4).startsWith("VILLAGER world=world chunk=3,3 severity=30"));
    }

    @Test
    void unknownSubcommandGivesUsageUnderEveryNameAndNeedsPermission() throws Exception {
        fixture = new PluginFixture(dir).start();
        String usage = "Usage: /btps <status|auto <on|off>|profile <name>|reload|set <key> <value>|analyze>";

        assertEquals(List.of(usage), fixture.run("btps fly"));
        // A leading slash and no subcommand also give usage, and the label in it follows the name
        // used.
        assertEquals(List.of(usage), fixture.run("/btps"));
        assertEquals(List.of(usage.replace("/btps", "/bettertps")), fixture.run("bettertps fly"));
        Player player = fixture.server.join("bob", 40, false);
        // A player without the permission is refused by the server before onCommand runs.
        fixture.server.dispatchCommand(player, "btps status");
        assertTrue(player.getReceivedMessages().get(0).contains("do not have permission"));
    }
}
