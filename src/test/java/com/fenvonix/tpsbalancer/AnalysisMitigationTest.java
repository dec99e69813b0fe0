/*
 * Covers each kind of mitigation the analysis engine chooses, and its removal: items cleared and
 * mobs frozen at an entity hotspot, mobs frozen around a villager crowd, hopper and redstone
 * throttling, and recovery. It also covers chunk-load rate and minimum severity. Each test builds
 * a scene with summon or place, runs one lagged sample and analysis cycle, then reads chunk
 * entities, the log, /btps analyze and the world's info counters.
 */
package com.fenvonix.tpsbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The analysis engine and mitigation as the plug-in runs them: 20 ticks of real lag make the
 * controller's sample low, which starts one analysis cycle over the next 36 ticks.
 */
class AnalysisMitigationTest extends PluginTestBase {

    @BeforeEach
    void startServer() throws Exception {
        // 20-tick sampling makes one lagged second produce one low sample.
        fixture = new PluginFixture(dir, "sampling.interval-ticks", 20).start();
    }

    /**
     * Twenty ticks at 60 ms give one low sample; the 40 fast ticks that follow cover the 36-tick
     * analysis cycle.
     */
    private void lagThenRunAnalysisCycle() {
        fixture.server.setLag(60);
        fixture.ticks(20);
        fixture.server.setLag(0);
        fixture.ticks(40);
    }

    private long mobs(int chunkX, int chunkZ, boolean aware) {
        // A mob that is not aware counts as frozen.
        return Arrays.stream(fixture.world().getChunkAt(chunkX, chunkZ).getEntities())
                .filter(entity -> entity instanceof Mob mob && mob.isAware() == aware).count();
    }

    private String status() {
        return fixture.run("btps analyze").get(0);
    }

    /** The "done"/"cancelled" or "done"/"dropped" counts of info's hopper or redstone part. */
    private int[] infoCounts(String what) {
        // The regex takes the two numbers after the label, so "hopper moves done=5 cancelled=795"
        // gives {5, 795}.
        Matcher counts = Pattern.compile(what + " done=(\\d+) \\w+=(\\d+)").matcher(String.join("\n", fixture.world().info()));
        assertTrue(counts.find());
        return new int[] {Integer.parseInt(counts.group(1)), Integer.parseInt(counts.group(2))};
    }

    @Test
    void entityHotspotHasItsItemsClearedAndMobsFrozenNamedItemKept() {
        fixture.world().summon("item", 60, 5, 5);
        fixture.world().summon("mob", 50, 5, 5);
        Item named = new Item(new ItemStack(new ItemMeta("Excalibur")));
        fixture.world().addEntity(5, 5, named);

        lagThenRunAnalysisCycle();

        assertTrue(PluginFixture.LOG.contains(
                "[better-tps] [LagAnalysis] Top cause: ENTITY (World=world Chunk=5,5 Severity=82 Confidence=80)"));
        Entity[] left = fixture.world().getChunkAt(5, 5).getEntities();
        // 51 = the 50 frozen mobs plus the named item; all 60 unnamed items are gone.
        assertEquals(51, left.length);
        assertTrue(Arrays.asList(left).contains(named));
        assertEquals(50, mobs(5, 5, false));
        assertEquals("Mitigation: Mitigating: ENTITY", status());
    }

    @Test
    void villagerCrowdFreezesTheMobsAroundIt() {
        fixture.world().summon("villager", 40, 3, 3);
        fixture.world().summon("mob", 5, 4, 4);
        fixture.world().summon("mob", 5, 6, 6);

        lagThenRunAnalysisCycle();

        assertEquals("Mitigation: Reducing Villager AI", status());
        assertEquals(40, mobs(3, 3, false));
        assertEquals(5, mobs(4, 4, false));
        assertEquals(5, mobs(6, 6, true));
    }

    @Test
    void hopperClusterHasTransfersCancelled() {
        fixture.world().place("hopper", 80, 2, 2);
        lagThenRunAnalysisCycle();
        fixture.world().info();

        fixture.ticks(10);

        int[] moves = infoCounts("hopper moves");
        // 80 hoppers over 10 ticks make 800 transfers, of which at most 10 went through and at
        // least 790 were cancelled.
        assertTrue(moves[0] <= 10);
        assertTrue(moves[1] >= 790);
    }

    @Test
    void redstoneClockHasUpdatesDropped() {
        fixture.world().place("redstone", 200, 7, 7);
        lagThenRunAnalysisCycle();
        fixture.world().info();

        fixture.ticks(10);

        assertEquals("Mitigation: Throttling Redstone Clocks Globally", status());
        assertTrue(infoCounts("redstone updates")[1] > 0);
    }

    @Test
    void sustainedHealthRemovesMitigationAndUnfreezesMobs() {
        fixture.world().summon("item", 60, 5, 5);
        fixture.world().summon("mob", 50, 5, 5);
        fixture.world().summon("mob", 5, 6, 6);
        lagThenRunAnalysisCycle();
        assertEquals(50, mobs(5, 5, false));
        // Mobs of a chunk that is unloaded at recovery time are unfrozen too.
        fixture.world().getChunkAt(6, 6).unload(true);

        // 140 healthy ticks are enough for the engine to report recovery and lift mitigation.
        fixture.ticks(140);

        assertEquals(50, mobs(5, 5, true));
        assertEquals(5, mobs(6, 6, true));
        assertEquals("Mitigation: Idle", status());
        assertTrue(PluginFixture.LOG.contains("[better-tps] [LagAnalysis] Server recovered. Removing mitigations."));
    }

    @Test
    void chunkLoadBurstAfterAnIdleSpellIsReportedAtItsOwnRate() throws Exception {
        // Two idle seconds since start must not water down the rate of the burst that lags.
        Thread.sleep(2000);
        // Four fresh chunks per tick, at x = 100 + tick, give 240 loads in 60 lagged ticks.
        fixture.server.setLag(60);
        for (int tick = 0; tick < 60; tick++) {
            for (int i = 0; i < 4; i++) {
                fixture.world().getChunkAt(100 + tick, i);
            }
            fixture.server.tick();
        }

        assertTrue(fixture.run("btps analyze").stream().anyMatch(line -> line.startsWith("CHUNK_LOAD")));
    }

    @Test
    void causeBelowMinSeverityIsRecordedButNotMitigated() {
        // Thirty villagers give severity 30, which is recorded but below the minimum severity for
        // mitigation, so all 30 stay aware.
        fixture.world().summon("villager", 30, 3, 3);

        lagThenRunAnalysisCycle();

        List<String> analysis = fixture.run("btps analyze");
        assertEquals("Mitigation: Idle", analysis.get(0));
        assertTrue(analysis.get(1).startsWith("VILLAGER world=world chunk=3,3 severity=30"));
        assertEquals(30, mobs(3, 3, true));
    }
}
