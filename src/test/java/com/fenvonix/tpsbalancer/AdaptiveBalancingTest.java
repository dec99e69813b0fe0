/*
 * Drives the plug-in with real lag and real wall-clock waits and checks the controller's switching
 * rules. A decision moves one profile step, an emergency sample skips the streak, high ping holds
 * switches, and healthy TPS steps back down. It also checks where profile values land: game rules,
 * spawn settings, chunk unloading, view distances, the world list, admin alerts and the TPS
 * source. start sets FAST's keys and then each test's own, so a test key overrides a FAST one.
 */
package com.fenvonix.tpsbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.entity.Player;
import org.bukkit.entity.SpawnCategory;
import org.junit.jupiter.api.Test;

/**
 * The controller in auto mode, sampling every 20 ticks. Low TPS comes from real lag: a tick that
 * sleeps 60 ms can't run faster than 16.7 TPS. Unlagged ticks run back to back, so TPS is 20.
 */
class AdaptiveBalancingTest extends PluginTestBase {

    /**
     * One sample per 20 ticks and recovery after a single healthy sample with no minimum time, so
     * a decision can be seen within a few dozen ticks.
     */
    private static final Object[] FAST = {"sampling.interval-ticks", 20, "features.client-smooth-mode", false,
            "stability.recover-min-seconds", 0, "stability.recover-consecutive-samples", 1,
            "stability.cooldown-seconds-between-profile-switch", 5};
    /** Switching cooldown's floor is 5 s: the wait after a switch before the next one. */
    private static final long COOLDOWN_MS = 5_100;

    /**
     * Stores the fixture in the inherited field that the other helpers and assertions use.
     */
    private PluginFixture start(Object... more) throws Exception {
        Object[] keys = new Object[FAST.length + more.length];
        System.arraycopy(FAST, 0, keys, 0, FAST.length);
        System.arraycopy(more, 0, keys, FAST.length, more.length);
        fixture = new PluginFixture(dir, keys).start();
        return fixture;
    }

    private boolean logged(String text) {
        // Each new PluginFixture clears LOG, so only this test's lines are searched.
        return PluginFixture.LOG.stream().anyMatch(line -> line.contains(text));
    }

    /** Ticks until the text is logged, at most 100 ticks. */
    private void ticksUntilLogged(String text) {
        // The 100-tick cap turns a switch that never happens into a failed assertion rather than
        // an endless loop.
        for (int i = 0; i < 100 && !logged(text); i++) {
            fixture.server.tick();
        }
    }

    @Test
    void sustainedLowTpsStepsUpOneProfileAndWritesItIntoWorldsAndSpawnCategories() throws Exception {
        // With the emergency line at 2 TPS, a 16.7 TPS sample is only low, so the switch comes
        // through the streak path.
        start("thresholds.emergency-below", 2.0);
        // A low ping of 40 keeps the average well under the level at which switching pauses
        // (compare the 400 in the next test).
        fixture.server.join("alex", 40, false);
        fixture.world().summon("mob", 1, 5, 5);
        fixture.world().summon("mob", 1, 20, 20);
        // 60 ms per tick caps TPS at 1000 / 60 = 16.7.
        fixture.server.setLag(60);
        ticksUntilLogged("TPS profile -> mild");
        // The switching tick only queues the unloading; the server does it afterwards.
        assertTrue(fixture.world().isChunkLoaded(20, 20));
        // Lag is dropped so the following ticks run at 20 TPS while the queued unloading happens.
        fixture.server.setLag(0);
        fixture.ticks(4);

        assertTrue(logged("TPS profile -> mild"));
        assertTrue(fixture.world().isChunkLoaded(5, 5));
        assertFalse(fixture.world().isChunkLoaded(20, 20));
        // The mild profile's values: random tick speed 2 against normal's 3, cramming 16 against
        // 24, and a monster limit of 56 against the base 70.
        assertEquals(2, fixture.world().getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
        assertEquals(16, fixture.world().getGameRuleValue(GameRule.MAX_ENTITY_CRAMMING));
        assertEquals(false, fixture.world().getGameRuleValue(GameRule.DO_INSOMNIA));
        assertEquals(2, fixture.server.getWorld("world_the_end").getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
        assertEquals(56, fixture.server.getSpawnLimit(SpawnCategory.MONSTER));
        assertEquals(500, fixture.server.getTicksPerSpawns(SpawnCategory.ANIMAL));
    }

    @Test
    void highAveragePingPausesNonEmergencySwitches() throws Exception {
        start("thresholds.emergency-below", 2.0);
        // A 400 ms ping holds switching; 60 lagged ticks give three low samples, none of which
        // reaches the 2 TPS emergency line.
        fixture.server.join("alex", 400, false);
        fixture.server.setLag(60);
        fixture.ticks(60);

        assertFalse(logged("TPS profile ->"));
        // Still normal's 3, so no profile was applied.
        assertEquals(3, fixture.world().getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
    }

    @Test
    void emergencySampleSwitchesAtOnce() throws Exception {
        // Five low samples would be needed to degrade normally, so a switch within the first
        // sample shows the emergency path.
        start("stability.degrade-consecutive-samples", 5);
        fixture.server.join("alex", 40, false);
        fixture.world().summon("mob", 1, 20, 20);
        // 100 ms per tick caps TPS at 10, which the default thresholds treat as an emergency.
        fixture.server.setLag(100);
        ticksUntilLogged("forcing mild profile");

        assertTrue(logged("forcing mild profile"));
        assertTrue(logged("TPS profile -> mild"));
        // Loaded on the switching tick and gone one tick later, as the unloading is queued.
        assertTrue(fixture.world().isChunkLoaded(20, 20));
        fixture.ticks(1);
        assertFalse(fixture.world().isChunkLoaded(20, 20));
    }

    @Test
    void healthyTpsStepsBackDownOneStepAtATime() throws Exception {
        start();
        fixture.server.join("alex", 40, false);
        // The manual profile turns auto mode off, so auto mode is switched back on afterwards. The
        // sleep outlasts the cooldown that the manual switch started.
        fixture.run("btps profile aggressive");
        fixture.run("btps auto on");
        Thread.sleep(COOLDOWN_MS);
        // 80 fast ticks give four healthy samples, yet only one step follows, because the 5 s
        // cooldown after that step outlasts these ticks; cramming 12 is moderate's.
        fixture.ticks(80);

        assertTrue(logged("TPS profile -> moderate"));
        assertFalse(logged("TPS profile -> mild"));
        assertEquals(12, fixture.world().getGameRuleValue(GameRule.MAX_ENTITY_CRAMMING));
    }

    @Test
    void autoModeReturnsToNormalWithNoPlayerOnline() throws Exception {
        // No player joins here; 22 ticks give one sample, and it goes straight to normal instead
        // of stepping to moderate.
        start();
        fixture.run("btps profile aggressive");
        fixture.run("btps auto on");
        Thread.sleep(COOLDOWN_MS);
        fixture.ticks(22);

        assertTrue(logged("TPS profile -> normal"));
        assertEquals(3, fixture.world().getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
        assertEquals(true, fixture.world().getGameRuleValue(GameRule.DO_TRADER_SPAWNING));
        assertEquals(70, fixture.server.getSpawnLimit(SpawnCategory.MONSTER));
    }

    @Test
    void worldDistancesAreTunedOnlyWithClientSmoothModeOff() throws Exception {
        // client-smooth-mode true is set after FAST's false, so it wins; with it on, the
        // aggressive profile leaves view distance at 10.
        start("features.tune-world-distances", true, "features.client-smooth-mode", true);
        fixture.run("btps profile aggressive");
        fixture.ticks(6);
        assertEquals(10, fixture.world().getViewDistance());

        fixture.run("btps set features.client-smooth-mode false");
        // The set command reloads the config, and the next ticks apply the distances of 7.
        fixture.ticks(3);

        assertEquals(7, fixture.world().getViewDistance());
        assertEquals(7, fixture.world().getSimulationDistance());
    }

    @Test
    void blacklistedWorldIsLeftAlone() throws Exception {
        // The entry "World" leaves "world" at normal's 3, so names match regardless of case, while
        // the nether is changed to 1.
        start("worlds.names", List.of("World"));
        fixture.run("btps profile aggressive");
        fixture.ticks(3);

        assertEquals(3, fixture.world().getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
        assertEquals(1, fixture.server.getWorld("world_nether").getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
    }

    @Test
    void onlyAdminsGetTheLagAlert() throws Exception {
        start();
        // The third argument makes this player an admin; 20 lagged ticks give exactly one low
        // sample and so one alert.
        Player admin = fixture.server.join("alex", 40, true);
        Player player = fixture.server.join("bob", 40, false);
        fixture.server.setLag(60);
        fixture.ticks(20);

        assertEquals(1, admin.getReceivedMessages().size());
        assertTrue(admin.getReceivedMessages().get(0).contains("Lag detected"));
        assertTrue(player.getReceivedMessages().isEmpty());
    }

    @Test
    void tpsSourceIsSparkWhenLoadedElseSpigotWithScheduler() throws Exception {
        start();
        // Two samples are taken before status is read; enabling spark then changes the source at
        // the next sample, 20 ticks later.
        fixture.ticks(40);
        assertTrue(fixture.run("btps status").get(1).endsWith("source spigot-api+scheduler"));

        fixture.server.getPluginManager().setPluginEnabled("spark", true);
        fixture.ticks(20);
        assertTrue(fixture.run("btps status").get(1).endsWith("source spark-api"));
    }
}
