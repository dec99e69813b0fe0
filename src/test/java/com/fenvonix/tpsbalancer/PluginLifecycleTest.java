/*
 * Checks start-up and shutdown: writing the default config.yml, capturing the world's base values,
 * applying the normal profile within its limits, and restoring the base on stop.
 */
package com.fenvonix.tpsbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameRule;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.SpawnCategory;
import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends PluginTestBase {

    @Test
    void startWritesDefaultConfigCapturesBaseAppliesProfileAndLogs() throws Exception {
        // No keys, so the fixture writes no config.yml and the plug-in's saveDefaultConfig must do
        // it.
        fixture = new PluginFixture(dir);
        // A base above limits.max-random-tick-speed (4) shows that the normal profile is applied.
        fixture.world().setGameRule(GameRule.RANDOM_TICK_SPEED, 7);
        fixture.start();
        fixture.ticks(3);

        assertTrue(PluginFixture.LOG.contains("[better-tps] TPS balancer started. mode=auto profile=normal"));
        assertEquals(4, fixture.world().getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
        FileConfiguration written = fixture.savedConfig();
        assertTrue(written.contains("console-filter.time-window-ms"));
        assertTrue(written.contains("profiles.aggressive.spawn-ticks-factors.monster"));
    }

    @Test
    void stopRestoresWhatAProfileChanged() throws Exception {
        // Auto mode is off so no switch interferes; a monster factor of 0.5 turns the base 70 into
        // 35.
        fixture = new PluginFixture(dir, "auto-mode", false, "profiles.normal.spawn-limit-factors.monster", 0.5,
                "profiles.normal.max-entity-cramming", 5).start();
        fixture.ticks(3);
        assertEquals(35, fixture.server.getSpawnLimit(SpawnCategory.MONSTER));
        assertEquals(5, fixture.world().getGameRuleValue(GameRule.MAX_ENTITY_CRAMMING));

        fixture.stop();

        // Back to the base 70 monsters and cramming 24 once the plug-in is disabled.
        assertEquals(70, fixture.server.getSpawnLimit(SpawnCategory.MONSTER));
        assertEquals(24, fixture.world().getGameRuleValue(GameRule.MAX_ENTITY_CRAMMING));
        assertTrue(PluginFixture.LOG.contains("[better-tps] TPS balancer stopped and base settings restored."));
    }
}
