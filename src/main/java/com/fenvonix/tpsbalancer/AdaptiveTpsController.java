/*
 * Samples server TPS on a repeating scheduler task, smooths it with an exponential moving average,
 * and moves between TuningProfile levels as the rate falls or recovers. Each profile is applied as
 * reductions or factors relative to base values. These bases are captured per managed world and
 * per spawn category before the first write. They drive view and simulation distance, several
 * gamerules and the global spawn limits, and stopAndRestore writes them back. The values last
 * written are cached so that repeated writes are skipped. Server calls that differ between builds
 * (distances, spawn limits, the Spigot TPS array, player ping) go through reflection and yield
 * null or false when absent. Configuration is loaded in the constructor, and start must run before
 * any tuning happens.
 */
package com.fenvonix.tpsbalancer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.entity.SpawnCategory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * State lives in plain fields with no locking. The sampling loop and the staged world-apply task
 * both come from the scheduler's synchronous runTaskTimer, so they run on the main server thread.
 * Public methods touch the same fields and belong on that thread too.
 */
public final class AdaptiveTpsController {

    /**
     * This is the target tick rate. It is the starting value for both the raw sample and the EMA,
     * and it is the reading of last resort. Every clamp in this class caps TPS at this value.
     */
    private static final double DEFAULT_TPS = 20.0;

    private final JavaPlugin plugin;
    /**
     * Keyed by world UID and filled with computeIfAbsent, so a world's pre-tuning values are kept
     * for the whole run and are never overwritten. Its key set is also the list of worlds that a
     * profile apply visits.
     */
    private final Map<UUID, WorldBaseSettings> worldBaseSettings = new HashMap<>();
    /**
     * Per world, the values this controller last wrote or found already in place.
     * writeWorldSetting skips a write when the requested value matches the cached one.
     */
    private final Map<UUID, AppliedWorldSettings> appliedWorldSettings = new HashMap<>();
    /**
     * Populated only while spawn tuning is enabled. A category whose limit or tick interval could
     * not be read is held with nulls and skipped afterwards.
     */
    private final EnumMap<SpawnCategory, SpawnBaseSettings> spawnBaseSettings = new EnumMap<>(SpawnCategory.class);
    private final EnumMap<SpawnCategory, AppliedSpawnSettings> appliedSpawnSettings = new EnumMap<>(SpawnCategory.class);
    /**
     * After loadFromConfig this map always holds NORMAL. Profiles whose config section is missing
     * are absent, and applyProfile uses NORMAL for them.
     */
    private final EnumMap<TuningProfile, ProfileSettings> profileSettings = new EnumMap<>(TuningProfile.class);

    private BukkitTask loopTask;
    private BukkitTask profileApplyTask;
    private boolean enabled;
    private boolean autoMode;
    private boolean clientSmoothMode;
    private boolean tuneWorldDistances;
    private boolean tuneRandomTickSpeed;
    private boolean tuneSpawnSettings;
    private boolean tuneMaxEntityCramming;
    private boolean tuneSpawnGamerules;
    private boolean adminAlertsEnabled;
    private double adminAlertBelowTps;
    private double adminAlertAboveMspt;
    private long adminAlertCooldownMs;
    /**
     * Starts at 0, so the first lag condition after startup alerts at once.
     */
    private long lastAdminAlertMs;
    private boolean worldModeWhitelist;
    /**
     * Lower-cased, trimmed names. When the set is empty, every world is managed whatever the mode.
     */
    private final Set<String> worldNameRules = new HashSet<>();
    private int intervalTicks;
    /**
     * Clamped to 0.05..1. This is the weight of the newest sample in the EMA, and 1 turns
     * smoothing off.
     */
    private double emaAlpha;
    /**
     * After normalizeThresholds these sit in 1..20. Each is pushed below the one above it in the
     * order mild, moderate, aggressive, emergency, and recoverAbove is pushed above mild.
     */
    private double mildBelow;
    private double moderateBelow;
    private double aggressiveBelow;
    private double emergencyBelow;
    private double recoverAbove;
    private int degradeSamplesRequired;
    private int recoverSamplesRequired;
    private int emergencySamplesRequired;
    private long recoverMinMs;
    private long cooldownMs;
    private boolean emergencyBypassCooldown;
    private boolean allowMultiStepDegrade;
    private boolean pingAwareRecovery;
    private boolean pauseSwitchingOnHighPing;
    private int minOnlinePlayersForAuto;
    /**
     * Clamped to 1..3. This is how many profile levels a single degrade or emergency switch may
     * jump.
     */
    private int maxProfileStepPerSwitch;
    private int recoverMaxAveragePingMs;
    private int maxAveragePingForNonEmergencySwitchMs;
    private int minViewDistance;
    private int maxViewDistance;
    private int minSimulationDistance;
    private int maxSimulationDistance;
    private int minRandomTickSpeed;
    private int maxRandomTickSpeed;
    private int profileApplyWorldsPerTick;
    private long profileApplyIntervalTicks;
    private long distanceChangeCooldownMs;

    /**
     * Not reset by start, so a restart or reload reapplies whichever profile was active before.
     */
    private TuningProfile currentProfile = TuningProfile.NORMAL;
    /**
     * Counts consecutive samples whose target is harsher than the current profile. It is cleared
     * by any non-harsher sample and after a degrade switch.
     */
    private int lowStreak;
    private int highStreak;
    /**
     * Counts consecutive raw samples below emergencyBelow and is cleared by the first sample at or
     * above it.
     */
    private int emergencyStreak;
    /**
     * Zero means no recovery run is in progress. Otherwise it holds the wall time of the run's
     * first sample, which recoveryStableLongEnough measures from.
     */
    private long highStreakStartedMs;
    /**
     * Zero until the first switch, so the cooldown counts as elapsed right after startup.
     */
    private long lastSwitchMs;
    private long lastDistanceChangeMs;
    private double lastTpsSample = DEFAULT_TPS;
    private double emaTps = DEFAULT_TPS;
    /**
     * 50 ms per tick is what 20 TPS implies (1000 / 20).
     */
    private double lastMsptEstimate = 50.0;
    /**
     * Zero or below means no player reported a ping. Both ping gates treat that as no objection.
     */
    private double lastAveragePingMs;
    private String lastTpsSource = "startup";
    /**
     * Negative means there is no previous sample yet, so the scheduler estimate returns NaN for
     * the first reading.
     */
    private long lastSampleNano = -1;
    private boolean warnedSpawnSetterUnavailable;
    private boolean warnedSpigotTpsUnavailable;
    /**
     * Reflective handles for server.spigot().getTPS(). spigotApiResolved makes the lookup happen
     * once per start. After an invocation failure the handles are nulled and stay null until the
     * next start resets the flag.
     */
    private Method cachedSpigotAccessor;
    private Method cachedGetTpsMethod;
    private boolean spigotApiResolved;

    /**
     * Only reads configuration; nothing is captured or written until start.
     */
    public AdaptiveTpsController(JavaPlugin plugin) {
        this.plugin = plugin;
        loadFromConfig();
    }

    /**
     * Existing tasks are cancelled first, so calling start again never leaves two timers running.
     * Sampling state and streaks are reset, but currentProfile and lastSwitchMs are kept. The
     * bases maps are not cleared either, so a restart keeps measuring reductions from the
     * originally captured values.
     */
    public void start() {
        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
        }
        cancelProfileApplyTask();

        if (!enabled) {
            plugin.getLogger().info("TPS balancer is disabled in config.");
            return;
        }

        // Clearing the warning flags and reflection cache makes a reload probe the server APIs
        // again and warn once more if they are missing.
        warnedSpawnSetterUnavailable = false;
        warnedSpigotTpsUnavailable = false;
        spigotApiResolved = false;
        cachedSpigotAccessor = null;
        cachedGetTpsMethod = null;
        lastSampleNano = -1;
        lastTpsSample = DEFAULT_TPS;
        emaTps = DEFAULT_TPS;
        lastMsptEstimate = 50.0;
        lastTpsSource = "startup";
        lowStreak = 0;
        highStreak = 0;
        emergencyStreak = 0;
        highStreakStartedMs = 0L;
        captureBaseState();
        // skipLog is true here, so reapplying the current profile at startup does not log "Applied
        // profile".
        applyProfile(currentProfile, true);
        // The first run comes after intervalTicks, then every intervalTicks (at least 20).
        // estimateTpsFromScheduler divides by the same interval.
        loopTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                this::tick,
                intervalTicks,
                intervalTicks
        );
        plugin.getLogger().info("TPS balancer started. mode=" + (autoMode ? "auto" : "manual") + " profile=" + currentProfile.key());
    }

    public void stopAndRestore() {
        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
        }
        cancelProfileApplyTask();
        // Restore must run before the maps are cleared because it reads the captured bases.
        // Clearing afterwards makes the next start capture fresh bases from the worlds' current
        // values.
        restoreBaseState();
        worldBaseSettings.clear();
        spawnBaseSettings.clear();
        appliedWorldSettings.clear();
        appliedSpawnSettings.clear();
        plugin.getLogger().info("TPS balancer stopped and base settings restored.");
    }

    /**
     * New values are loaded before either branch runs, so both the restore and the restart see the
     * reloaded flags and limits.
     */
    public void reloadFromConfig() {
        loadFromConfig();
        if (!enabled) {
            stopAndRestore();
            return;
        }
        start();
    }

    /**
     * Streaks are cleared so that evidence gathered under the previous mode cannot trigger an
     * immediate switch. The setting is persisted to the config file. No profile change happens
     * here.
     */
    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
        lowStreak = 0;
        highStreak = 0;
        emergencyStreak = 0;
        highStreakStartedMs = 0L;
        plugin.getConfig().set("auto-mode", autoMode);
        plugin.saveConfig();
    }

    /**
     * Forcing the switch reapplies the profile even when it is already current. switchProfile also
     * stamps lastSwitchMs, so the cooldown restarts in case auto mode is turned back on.
     */
    public void setManualProfile(TuningProfile profile) {
        this.autoMode = false;
        lowStreak = 0;
        highStreak = 0;
        emergencyStreak = 0;
        highStreakStartedMs = 0L;
        plugin.getConfig().set("auto-mode", false);
        plugin.saveConfig();
        switchProfile(profile, true);
    }

    /**
     * The remaining cooldown is computed at call time. Every other value is whatever the last tick
     * left.
     */
    public StatusSnapshot snapshot() {
        return new StatusSnapshot(
                enabled,
                autoMode,
                currentProfile,
                lastTpsSample,
                emaTps,
                lastMsptEstimate,
                lastTpsSource,
                lowStreak,
                highStreak,
                cooldownRemainingSeconds()
        );
    }

    /**
     * Runs every intervalTicks. It takes a sample, updates the EMA and checks alerts, then, in
     * auto mode only, runs exactly one branch: too few players, emergency, degrade, recover, or
     * steady. Each branch returns, so no two branches act on the same sample.
     */
    private void tick() {
        lastTpsSample = readCurrentTps();
        lastAveragePingMs = readAveragePingMs();
        // EMA update. With alpha 0.35, a previous EMA of 20.0 and a sample of 16.0, the result is
        // 0.35*16 + 0.65*20 = 5.6 + 13.0 = 18.6.
        emaTps = (emaAlpha * lastTpsSample) + ((1.0 - emaAlpha) * emaTps);
        // Called before the auto-mode check, so lag alerts reach admins in manual mode too.
        maybeSendAdminAlert();
        if (!autoMode) {
            return;
        }
        // Below the player minimum, all streaks are dropped and the controller drifts back to
        // NORMAL once the cooldown allows. With a minimum of 0 this branch never runs.
        if (Bukkit.getOnlinePlayers().size() < minOnlinePlayersForAuto) {
            emergencyStreak = 0;
            lowStreak = 0;
            resetRecoveryStreak();
            if (currentProfile != TuningProfile.NORMAL && cooldownElapsed()) {
                switchProfile(TuningProfile.NORMAL, false);
            }
            return;
        }
        // Tested on the raw sample rather than the EMA, so a sudden drop reacts without waiting
        // for smoothing. With the default of one required sample, a single reading suffices. At
        // AGGRESSIVE there is nothing harsher to switch to, and the branch returns either way.
        if (lastTpsSample < emergencyBelow) {
            emergencyStreak++;
            lowStreak = 0;
            resetRecoveryStreak();
            if (emergencyStreak >= emergencySamplesRequired
                    && currentProfile != TuningProfile.AGGRESSIVE
                    && (cooldownElapsed() || emergencyBypassCooldown)) {
                TuningProfile emergencyTarget = emergencyStepTarget();
                plugin.getLogger().warning(String.format(
                        Locale.ROOT,
                        "Emergency TPS %.2f detected, forcing %s profile.",
                        lastTpsSample,
                        emergencyTarget.key()
                ));
                switchProfile(emergencyTarget, true);
            }
            return;
        }
        emergencyStreak = 0;
        // Takes the harsher of the two readings. With default thresholds, an EMA of 18.6 maps to
        // MILD, while a raw 17.0 maps to AGGRESSIVE because it is below 17.5, so the target is
        // AGGRESSIVE.
        TuningProfile target = moreAggressive(
                targetProfileFor(emaTps),
                targetProfileFor(lastTpsSample)
        );
        // The code treats a higher ordinal as a harsher profile, with NORMAL lowest and AGGRESSIVE
        // highest. cmp > 0 means the target is harsher than the current profile.
        int cmp = Integer.compare(target.ordinal(), currentProfile.ordinal());
        if (cmp > 0) {
            lowStreak++;
            resetRecoveryStreak();
            // lowStreak is cleared only after a switch. While the cooldown or the ping pause
            // blocks, it keeps counting, and the switch fires on the first sample after the block
            // lifts.
            if (lowStreak >= degradeSamplesRequired && cooldownElapsed() && nonEmergencySwitchAllowed()) {
                stepMoreAggressive(target);
                lowStreak = 0;
            }
            return;
        }
        // Recovery needs a sample count and a wall-clock span since the run began. With 100-tick
        // samples at about 5 s each and defaults of 5 samples and 60 s, time decides, which takes
        // roughly 13 samples. Recovery moves only one level per switch.
        if (cmp < 0) {
            if (highStreak == 0) {
                highStreakStartedMs = System.currentTimeMillis();
            }
            highStreak++;
            lowStreak = 0;
            if (highStreak >= recoverSamplesRequired
                    && recoveryStableLongEnough()
                    && pingHealthyForRecovery()
                    && cooldownElapsed()
                    && nonEmergencySwitchAllowed()) {
                stepMoreRelaxed();
                resetRecoveryStreak();
            }
            return;
        }
        // Target equals current, so both streaks restart. The streaks therefore count strictly
        // consecutive samples.
        lowStreak = 0;
        resetRecoveryStreak();
    }

    private void resetRecoveryStreak() {
        highStreak = 0;
        highStreakStartedMs = 0L;
    }

    /**
     * Returns false while no run is recorded, because the start time is still 0.
     */
    private boolean recoveryStableLongEnough() {
        return highStreakStartedMs > 0L && System.currentTimeMillis() - highStreakStartedMs >= recoverMinMs;
    }

    /**
     * Blocks recovery only when ping awareness is on and a real average exists that exceeds the
     * limit. An average of 0, meaning no data, lets recovery proceed.
     */
    private boolean pingHealthyForRecovery() {
        return !pingAwareRecovery || lastAveragePingMs <= 0D || lastAveragePingMs <= recoverMaxAveragePingMs;
    }

    /**
     * Gates only the degrade and recover branches. The emergency branch never calls it, so high
     * ping cannot delay an emergency switch.
     */
    private boolean nonEmergencySwitchAllowed() {
        return !pauseSwitchingOnHighPing
                || lastAveragePingMs <= 0D
                || lastAveragePingMs <= maxAveragePingForNonEmergencySwitchMs;
    }

    /**
     * Maps a TPS value to a profile. Between mildBelow and recoverAbove it returns the current
     * profile, which forms a hysteresis band. With defaults, 19.5 keeps MILD as MILD and MODERATE
     * as MODERATE, and only 19.7 or above asks for NORMAL.
     */
    private TuningProfile targetProfileFor(double smoothedTps) {
        if (smoothedTps < aggressiveBelow) {
            return TuningProfile.AGGRESSIVE;
        }
        if (smoothedTps < moderateBelow) {
            return TuningProfile.MODERATE;
        }
        if (smoothedTps < mildBelow) {
            return TuningProfile.MILD;
        }
        if (smoothedTps >= recoverAbove) {
            return TuningProfile.NORMAL;
        }
        return currentProfile;
    }

    /**
     * On equal ordinals the first argument is returned.
     */
    private static TuningProfile moreAggressive(TuningProfile first, TuningProfile second) {
        return first.ordinal() >= second.ordinal() ? first : second;
    }

    /**
     * Example: current NORMAL (0), target AGGRESSIVE (3). With multi-step allowed and a step limit
     * of 1, next = min(3, 0+1) = 1, which is MILD. With a limit of 3 it jumps straight to 3. With
     * multi-step disabled it always moves exactly one level.
     */
    private void stepMoreAggressive(TuningProfile target) {
        int maxTarget = allowMultiStepDegrade
                ? Math.min(target.ordinal(), currentProfile.ordinal() + maxProfileStepPerSwitch)
                : currentProfile.ordinal() + 1;
        int next = Math.min(maxTarget, TuningProfile.AGGRESSIVE.ordinal());
        // Returning here also skips the chunk unload requests when there is no harsher level to
        // move to.
        if (next <= currentProfile.ordinal()) {
            return;
        }
        // Chunks are queued for the server to save and unload over its own ticks, keeping those in
        // use, rather than unloaded and saved all at once in this already slow tick.
        for (World world : Bukkit.getWorlds()) {
            if (isManagedWorld(world)) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    world.unloadChunkRequest(chunk.getX(), chunk.getZ());
                }
            }
        }
        switchProfile(TuningProfile.values()[next], false);
    }

    /**
     * Before computing the target, this issues the same unload requests for all loaded chunks of
     * managed worlds, since the caller switches immediately afterwards. The step ignores
     * allowMultiStepDegrade and the threshold target. From MILD (1) with a step limit of 1 it
     * gives MODERATE (2), and with a limit of 3 it is capped at AGGRESSIVE (3).
     */
    private TuningProfile emergencyStepTarget() {
        for (World world : Bukkit.getWorlds()) {
            if (isManagedWorld(world)) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    world.unloadChunkRequest(chunk.getX(), chunk.getZ());
                }
            }
        }
        int next = Math.min(
                TuningProfile.AGGRESSIVE.ordinal(),
                currentProfile.ordinal() + Math.max(1, maxProfileStepPerSwitch)
        );
        return TuningProfile.values()[next];
    }

    /**
     * Exactly one level milder per switch, with NORMAL as the floor.
     */
    private void stepMoreRelaxed() {
        int next = Math.max(currentProfile.ordinal() - 1, TuningProfile.NORMAL.ordinal());
        switchProfile(TuningProfile.values()[next], false);
    }

    /**
     * Without forced, a request for the current profile does nothing. Otherwise the cooldown clock
     * restarts even when the profile itself is unchanged.
     */
    private void switchProfile(TuningProfile profile, boolean forced) {
        if (!forced && profile == currentProfile) {
            return;
        }
        currentProfile = profile;
        lastSwitchMs = System.currentTimeMillis();
        applyProfile(profile, false);
        plugin.getLogger().info(String.format(
                Locale.ROOT,
                "TPS profile -> %s (sample=%.2f, ema=%.2f, source=%s, auto=%s)",
                profile.key(),
                lastTpsSample,
                emaTps,
                lastTpsSource,
                autoMode
        ));
    }

    /**
     * Capturing bases again here lets worlds loaded after start get their originals recorded
     * before their first write; worlds already captured are left alone. Spawn settings are global
     * and are written at once, while world settings are spread over later ticks.
     */
    private void applyProfile(TuningProfile profile, boolean skipLog) {
        captureBaseState();
        ProfileSettings settings = profileSettings.get(profile);
        if (settings == null) {
            settings = profileSettings.get(TuningProfile.NORMAL);
        }
        if (settings == null) {
            return;
        }
        applySpawnSettings(settings);
        scheduleWorldSettingsApply(profile, settings, skipLog);
    }

    /**
     * A newer profile cancels an apply still in progress, so worlds never receive a mix in which
     * the older run finishes last. Only worlds with captured bases are visited. With 5 worlds, 2
     * per run and an interval of 1, the runs at ticks 1, 2 and 3 handle 2, 2 and 1 worlds, then
     * the task cancels itself.
     */
    private void scheduleWorldSettingsApply(TuningProfile profile, ProfileSettings settings, boolean skipLog) {
        cancelProfileApplyTask();

        List<World> worlds = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (worldBaseSettings.containsKey(world.getUID())) {
                worlds.add(world);
            }
        }
        if (worlds.isEmpty()) {
            if (!skipLog) {
                plugin.getLogger().info("Applied profile: " + profile.key());
            }
            return;
        }

        int worldsPerRun = Math.max(1, profileApplyWorldsPerTick);
        long interval = Math.max(1L, profileApplyIntervalTicks);
        // Decided once per apply, before the task starts, because shouldApplyDistanceChanges
        // stamps lastDistanceChangeMs. Asking per world would let only the first world pass the
        // cooldown.
        boolean applyDistanceChanges = shouldApplyDistanceChanges(settings);
        // A one-element array gives the lambda a counter it can advance between runs.
        int[] nextIndex = {0};
        profileApplyTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (int processed = 0; nextIndex[0] < worlds.size() && processed < worldsPerRun; processed++) {
                applyWorldSettings(worlds.get(nextIndex[0]), settings, applyDistanceChanges);
                nextIndex[0]++;
            }
            if (nextIndex[0] >= worlds.size()) {
                cancelProfileApplyTask();
                if (!skipLog) {
                    plugin.getLogger().info("Applied profile: " + profile.key());
                }
            }
        }, 1L, interval);
    }

    /**
     * Distances change only when distance tuning is on, and only when the profile reduces them or
     * earlier reductions must be undone. Returning true consumes the distance cooldown (default
     * 300 s). Calls within that window keep the current distances, even across profile switches.
     */
    private boolean shouldApplyDistanceChanges(ProfileSettings settings) {
        if (!tuneWorldDistances) {
            return false;
        }
        if (settings.viewDistanceReduction() <= 0
                && settings.simulationDistanceReduction() <= 0
                && !hasAppliedDistanceSettings()) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (lastDistanceChangeMs > 0L && now - lastDistanceChangeMs < distanceChangeCooldownMs) {
            return false;
        }
        lastDistanceChangeMs = now;
        return true;
    }

    /**
     * True when any world has a view or simulation distance recorded in the applied cache. A
     * profile without reductions then still writes base distances back.
     */
    private boolean hasAppliedDistanceSettings() {
        return appliedWorldSettings.values().stream()
                .anyMatch(settings -> settings.viewDistance != null || settings.simulationDistance != null);
    }

    private void cancelProfileApplyTask() {
        if (profileApplyTask != null) {
            profileApplyTask.cancel();
            profileApplyTask = null;
        }
    }

    /**
     * For each currently managed world, records distances through reflection (null when the getter
     * is absent) and the relevant gamerules, once per world. Spawn bases are read per
     * SpawnCategory only when spawn tuning is enabled.
     */
    private void captureBaseState() {
        for (World world : Bukkit.getWorlds()) {
            if (!isManagedWorld(world)) {
                continue;
            }
            worldBaseSettings.computeIfAbsent(world.getUID(), ignored -> new WorldBaseSettings(
                    readOptionalInt(world, "getViewDistance"),
                    readOptionalInt(world, "getSimulationDistance"),
                    world.getGameRuleValue(GameRule.RANDOM_TICK_SPEED),
                    world.getGameRuleValue(GameRule.MAX_ENTITY_CRAMMING),
                    world.getGameRuleValue(GameRule.DO_MOB_SPAWNING),
                    world.getGameRuleValue(GameRule.DO_PATROL_SPAWNING),
                    world.getGameRuleValue(GameRule.DO_TRADER_SPAWNING),
                    world.getGameRuleValue(GameRule.DO_INSOMNIA)
            ));
        }

        if (!tuneSpawnSettings) {
            return;
        }
        for (SpawnCategory category : SpawnCategory.values()) {
            spawnBaseSettings.computeIfAbsent(category, ignored -> new SpawnBaseSettings(
                    readSpawnInt("getSpawnLimit", category),
                    readSpawnInt("getTicksPerSpawns", category)
            ));
        }
    }

    /**
     * Only worlds that are loaded now are visited, and only settings whose tuning flag is on and
     * whose base was read are written. It writes directly rather than through the applied caches,
     * because stopAndRestore clears those caches right after.
     */
    private void restoreBaseState() {
        for (World world : Bukkit.getWorlds()) {
            WorldBaseSettings base = worldBaseSettings.get(world.getUID());
            if (base == null) {
                continue;
            }
            if (tuneWorldDistances && base.viewDistance != null) {
                writeOptionalInt(world, "setViewDistance", base.viewDistance);
            }
            if (tuneWorldDistances && base.simulationDistance != null) {
                writeOptionalInt(world, "setSimulationDistance", base.simulationDistance);
            }
            if (tuneRandomTickSpeed && base.randomTickSpeed != null) {
                world.setGameRule(GameRule.RANDOM_TICK_SPEED, base.randomTickSpeed);
            }
            if (tuneMaxEntityCramming && base.maxEntityCramming != null) {
                world.setGameRule(GameRule.MAX_ENTITY_CRAMMING, base.maxEntityCramming);
            }
            if (tuneSpawnGamerules) {
                restoreBooleanGameRule(world, GameRule.DO_MOB_SPAWNING, base.doMobSpawning);
                restoreBooleanGameRule(world, GameRule.DO_PATROL_SPAWNING, base.doPatrolSpawning);
                restoreBooleanGameRule(world, GameRule.DO_TRADER_SPAWNING, base.doTraderSpawning);
                restoreBooleanGameRule(world, GameRule.DO_INSOMNIA, base.doInsomnia);
            }
        }

        if (!tuneSpawnSettings) {
            return;
        }
        for (Map.Entry<SpawnCategory, SpawnBaseSettings> entry : spawnBaseSettings.entrySet()) {
            SpawnBaseSettings base = entry.getValue();
            if (base.spawnLimit == null || base.ticksPerSpawns == null) {
                continue;
            }
            // Restored with the same floors the apply path uses: a limit of at least 0 and an
            // interval of at least 1 tick.
            writeSpawnSettings(
                    entry.getKey(),
                    Math.max(0, base.spawnLimit),
                    Math.max(1, base.ticksPerSpawns)
            );
        }
    }

    /**
     * Every target is computed from the captured base, never from the live value, so switching
     * profiles does not compound reductions. View example: base 10 with a reduction of 4 gives 6,
     * inside 4..12. A reduction of 8 gives 2, which is clamped up to 4.
     */
    private void applyWorldSettings(World world, ProfileSettings settings, boolean applyDistanceChanges) {
        WorldBaseSettings base = worldBaseSettings.get(world.getUID());
        if (base == null) {
            return;
        }

        if (applyDistanceChanges && base.viewDistance != null) {
            int targetView = clamp(
                    base.viewDistance - settings.viewDistanceReduction(),
                    minViewDistance,
                    maxViewDistance
            );
            writeWorldSetting(world, "setViewDistance", targetView, SettingType.VIEW_DISTANCE);
        }

        if (applyDistanceChanges && base.simulationDistance != null) {
            int targetSimulation = clamp(
                    base.simulationDistance - settings.simulationDistanceReduction(),
                    minSimulationDistance,
                    maxSimulationDistance
            );
            writeWorldSetting(world, "setSimulationDistance", targetSimulation, SettingType.SIMULATION_DISTANCE);
        }

        // Example: base 3 with factor 0.5 gives round(1.5) = 2, which stays within 1..4. A base of
        // 0 yields 0 and is lifted to the minimum of 1.
        if (tuneRandomTickSpeed && base.randomTickSpeed != null) {
            int targetRandomTick = clamp(
                    (int) Math.round(base.randomTickSpeed * settings.randomTickSpeedFactor()),
                    minRandomTickSpeed,
                    maxRandomTickSpeed
            );
            // For the two gamerule types the method-name argument is not used, because
            // writeWorldSetting picks the GameRule from the type.
            writeWorldSetting(world, "randomTickSpeed", targetRandomTick, SettingType.RANDOM_TICK_SPEED);
        }

        // The profile's cramming value is absolute, not relative to the base. -1 means the profile
        // leaves the rule as it is.
        if (tuneMaxEntityCramming && base.maxEntityCramming != null && settings.maxEntityCramming() >= 0) {
            writeWorldSetting(world, "maxEntityCramming", settings.maxEntityCramming(), SettingType.MAX_ENTITY_CRAMMING);
        }

        if (tuneSpawnGamerules) {
            // When the profile omits a key, the base value is written, so moving to a profile
            // without the key returns the rule to its original.
            writeBooleanGameRule(world, GameRule.DO_MOB_SPAWNING, settingOrBase(settings.doMobSpawning(), base.doMobSpawning));
            writeBooleanGameRule(world, GameRule.DO_PATROL_SPAWNING, settingOrBase(settings.doPatrolSpawning(), base.doPatrolSpawning));
            writeBooleanGameRule(world, GameRule.DO_TRADER_SPAWNING, settingOrBase(settings.doTraderSpawning(), base.doTraderSpawning));
            writeBooleanGameRule(world, GameRule.DO_INSOMNIA, settingOrBase(settings.doInsomnia(), base.doInsomnia));
        }
    }

    private Boolean settingOrBase(Boolean configured, Boolean base) {
        return configured == null ? base : configured;
    }

    /**
     * Writes without comparing to the live value. A null base, meaning it was never read, is
     * skipped.
     */
    private void restoreBooleanGameRule(World world, GameRule<Boolean> gameRule, Boolean value) {
        if (value != null) {
            world.setGameRule(gameRule, value);
        }
    }

    /**
     * Reads the live value and writes only on a difference. No cache is involved, so an outside
     * change is corrected on the next apply.
     */
    private void writeBooleanGameRule(World world, GameRule<Boolean> gameRule, Boolean value) {
        if (value == null) {
            return;
        }
        Boolean current = world.getGameRuleValue(gameRule);
        if (current == null || current.booleanValue() != value.booleanValue()) {
            world.setGameRule(gameRule, value);
        }
    }

    /**
     * Scales each category's base by the profile factor for that category. Example: a base limit
     * of 70 with factor 0.5 gives 35, and a base interval of 1 tick with factor 3.0 gives 3. The
     * floors keep the limit at 0 or more and the interval at 1 or more.
     */
    private void applySpawnSettings(ProfileSettings settings) {
        if (!tuneSpawnSettings) {
            return;
        }
        for (Map.Entry<SpawnCategory, SpawnBaseSettings> entry : spawnBaseSettings.entrySet()) {
            SpawnBaseSettings base = entry.getValue();
            if (base.spawnLimit == null || base.ticksPerSpawns == null) {
                continue;
            }
            int targetLimit = Math.max(
                    0,
                    (int) Math.round(base.spawnLimit * settings.spawnLimitFactorFor(entry.getKey()))
            );
            int targetTicks = Math.max(
                    1,
                    (int) Math.round(base.ticksPerSpawns * settings.spawnTicksFactorFor(entry.getKey()))
            );
            writeSpawnSettings(entry.getKey(), targetLimit, targetTicks);
        }
    }

    /**
     * Skips both setters when the cached pair already matches. If at least one setter succeeds,
     * both requested values are recorded. If either fails, one warning is logged per start.
     */
    private void writeSpawnSettings(SpawnCategory category, int spawnLimit, int ticksPerSpawns) {
        AppliedSpawnSettings previous = appliedSpawnSettings.get(category);
        if (previous != null
                && previous.spawnLimit == spawnLimit
                && previous.ticksPerSpawns == ticksPerSpawns) {
            return;
        }

        boolean setLimit = invokeSpawnSetter("setSpawnLimit", category, spawnLimit);
        boolean setTicks = invokeSpawnSetter("setTicksPerSpawns", category, ticksPerSpawns);
        if (setLimit || setTicks) {
            appliedSpawnSettings.put(category, new AppliedSpawnSettings(spawnLimit, ticksPerSpawns));
        }
        if (!setLimit || !setTicks) {
            if (!warnedSpawnSetterUnavailable) {
                warnedSpawnSetterUnavailable = true;
                plugin.getLogger().warning("Spawn tuning API is not available on this server build. World tuning will continue.");
            }
        }
    }

    /**
     * Cache first, then the live value. A gamerule that already matches counts as applied without
     * a write. Distances are read and written through reflection, and the cache is updated only
     * when the value is confirmed or written, so a failed reflective write is tried again on the
     * next apply.
     */
    private void writeWorldSetting(World world, String methodName, int value, SettingType type) {
        AppliedWorldSettings previous = appliedWorldSettings.get(world.getUID());
        if (previous != null) {
            Integer previousValue = previous.value(type);
            if (previousValue != null && previousValue == value) {
                return;
            }
        }
        boolean applied = false;
        if (type == SettingType.RANDOM_TICK_SPEED || type == SettingType.MAX_ENTITY_CRAMMING) {
            GameRule<Integer> gameRule = type == SettingType.RANDOM_TICK_SPEED
                    ? GameRule.RANDOM_TICK_SPEED
                    : GameRule.MAX_ENTITY_CRAMMING;
            Integer current = world.getGameRuleValue(gameRule);
            if (current == null || current.intValue() != value) {
                world.setGameRule(gameRule, value);
                applied = true;
            } else {
                applied = true;
            }
        } else {
            String getter = type == SettingType.VIEW_DISTANCE ? "getViewDistance" : "getSimulationDistance";
            Integer current = readOptionalInt(world, getter);
            if (current != null && current.intValue() == value) {
                applied = true;
            } else {
                applied = writeOptionalInt(world, methodName, value);
            }
        }
        if (applied) {
            appliedWorldSettings.put(world.getUID(), AppliedWorldSettings.with(previous, type, value));
        }
    }

    /**
     * Every value is clamped on read, and each max is raised to at least its min. Example: a
     * profile-switch cooldown of 2 s becomes 2000 ms and is raised to 5000 ms. Thresholds are
     * normalized right after they are read, and client-smooth overrides come after all range
     * checks.
     */
    private void loadFromConfig() {
        enabled = plugin.getConfig().getBoolean("enabled", true);
        autoMode = plugin.getConfig().getBoolean("auto-mode", true);
        clientSmoothMode = plugin.getConfig().getBoolean("features.client-smooth-mode", true);
        // Forced off whenever client-smooth mode is on, which is the default. Distance tuning
        // therefore needs both flags set explicitly.
        tuneWorldDistances = plugin.getConfig().getBoolean("features.tune-world-distances", false) && !clientSmoothMode;
        tuneRandomTickSpeed = plugin.getConfig().getBoolean("features.tune-random-tick-speed", true);
        tuneSpawnSettings = plugin.getConfig().getBoolean("features.tune-spawn-settings", true);
        tuneMaxEntityCramming = plugin.getConfig().getBoolean("features.tune-max-entity-cramming", true);
        tuneSpawnGamerules = plugin.getConfig().getBoolean("features.tune-spawn-gamerules", true);
        adminAlertsEnabled = plugin.getConfig().getBoolean("alerts.enabled", true);
        adminAlertBelowTps = clampDouble(plugin.getConfig().getDouble("alerts.below-tps", 18.0), 1.0, 20.0);
        adminAlertAboveMspt = Math.max(50.0, plugin.getConfig().getDouble("alerts.above-mspt", 60.0));
        // The alert cooldown is at least 10 s. A configured 5 s becomes 10000 ms.
        adminAlertCooldownMs = Math.max(10_000L, plugin.getConfig().getLong("alerts.cooldown-seconds", 60L) * 1000L);
        // Any mode value other than "whitelist", compared case-insensitively, is treated as
        // blacklist.
        worldModeWhitelist = "whitelist".equalsIgnoreCase(plugin.getConfig().getString("worlds.mode", "blacklist"));
        worldNameRules.clear();
        List<String> configuredNames = plugin.getConfig().getStringList("worlds.names");
        for (String name : configuredNames) {
            if (name != null && !name.isBlank()) {
                worldNameRules.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }
        intervalTicks = Math.max(20, plugin.getConfig().getInt("sampling.interval-ticks", 100));
        emaAlpha = clampDouble(plugin.getConfig().getDouble("sampling.ema-alpha", 0.35), 0.05, 1.0);
        mildBelow = plugin.getConfig().getDouble("thresholds.mild-below", 19.2);
        moderateBelow = plugin.getConfig().getDouble("thresholds.moderate-below", 18.5);
        aggressiveBelow = plugin.getConfig().getDouble("thresholds.aggressive-below", 17.5);
        emergencyBelow = plugin.getConfig().getDouble("thresholds.emergency-below", 16.5);
        recoverAbove = plugin.getConfig().getDouble("thresholds.recover-above", 19.7);
        normalizeThresholds();
        degradeSamplesRequired = Math.max(1, plugin.getConfig().getInt("stability.degrade-consecutive-samples", 2));
        recoverSamplesRequired = Math.max(1, plugin.getConfig().getInt("stability.recover-consecutive-samples", 5));
        emergencySamplesRequired = Math.max(1, plugin.getConfig().getInt("stability.emergency-consecutive-samples", 1));
        recoverMinMs = Math.max(0L, plugin.getConfig().getLong("stability.recover-min-seconds", 60L) * 1000L);
        cooldownMs = Math.max(5_000L, plugin.getConfig().getLong("stability.cooldown-seconds-between-profile-switch", 20L) * 1000L);
        emergencyBypassCooldown = plugin.getConfig().getBoolean("stability.emergency-bypass-cooldown", true);
        allowMultiStepDegrade = plugin.getConfig().getBoolean("stability.allow-multi-step-degrade", true);
        pingAwareRecovery = plugin.getConfig().getBoolean("network.ping-aware-recovery", true);
        recoverMaxAveragePingMs = Math.max(50, plugin.getConfig().getInt("network.recover-max-average-ping-ms", 180));
        pauseSwitchingOnHighPing = plugin.getConfig().getBoolean("network.pause-non-emergency-switches-on-high-ping", true);
        maxAveragePingForNonEmergencySwitchMs = Math.max(
                50,
                plugin.getConfig().getInt("network.max-average-ping-for-non-emergency-switch-ms", 220)
        );
        minOnlinePlayersForAuto = Math.max(0, plugin.getConfig().getInt("stability.min-online-players-for-auto", 1));
        maxProfileStepPerSwitch = clamp(plugin.getConfig().getInt("stability.max-profile-steps-per-switch", 1), 1, 3);
        minViewDistance = Math.max(2, plugin.getConfig().getInt("limits.min-view-distance", 4));
        maxViewDistance = Math.max(minViewDistance, plugin.getConfig().getInt("limits.max-view-distance", 12));
        minSimulationDistance = Math.max(2, plugin.getConfig().getInt("limits.min-simulation-distance", 4));
        maxSimulationDistance = Math.max(minSimulationDistance, plugin.getConfig().getInt("limits.max-simulation-distance", 10));
        minRandomTickSpeed = Math.max(1, plugin.getConfig().getInt("limits.min-random-tick-speed", 1));
        maxRandomTickSpeed = Math.max(minRandomTickSpeed, plugin.getConfig().getInt("limits.max-random-tick-speed", 4));
        profileApplyWorldsPerTick = clamp(plugin.getConfig().getInt("profile-apply.worlds-per-tick", 2), 1, 16);
        profileApplyIntervalTicks = clamp(plugin.getConfig().getInt("profile-apply.interval-ticks", 1), 1, 20);
        distanceChangeCooldownMs = Math.max(
                0L,
                plugin.getConfig().getLong("profile-apply.distance-change-cooldown-seconds", 300L) * 1000L
        );

        // Overrides only push values toward slower, calmer switching. A 20 s cooldown becomes 90
        // s, and a configured 120 s stays 120 s. World applies drop to one world every 2 or more
        // ticks, and a non-emergency ping limit above 220 ms is lowered to 220.
        if (clientSmoothMode) {
            recoverSamplesRequired = Math.max(recoverSamplesRequired, 12);
            recoverMinMs = Math.max(recoverMinMs, 120_000L);
            cooldownMs = Math.max(cooldownMs, 90_000L);
            profileApplyWorldsPerTick = Math.min(profileApplyWorldsPerTick, 1);
            profileApplyIntervalTicks = Math.max(profileApplyIntervalTicks, 2L);
            distanceChangeCooldownMs = Math.max(distanceChangeCooldownMs, 600_000L);
            maxAveragePingForNonEmergencySwitchMs = Math.min(maxAveragePingForNonEmergencySwitchMs, 220);
        }
        // Missing sections are logged and skipped, so applyProfile falls back to NORMAL for those
        // profiles.
        profileSettings.clear();
        for (TuningProfile profile : TuningProfile.values()) {
            String path = "profiles." + profile.key();
            ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
            if (section == null) {
                plugin.getLogger().warning("Missing config section: " + path + ", using normal profile values.");
                continue;
            }
            profileSettings.put(profile, loadProfileSettings(section));
        }
        // A neutral NORMAL: no distance reductions, every factor 1.0, cramming -1 (left alone),
        // and null booleans so the base values are used.
        if (!profileSettings.containsKey(TuningProfile.NORMAL)) {
            profileSettings.put(TuningProfile.NORMAL, new ProfileSettings(0, 0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, -1, null, null, null, null));
        }
    }

    /**
     * Per-category factors default to the section-wide factor. Limit factors are clamped to 0.1..1
     * and tick factors to 1..3, so a profile can only lower spawn limits and lengthen spawn
     * intervals.
     */
    private ProfileSettings loadProfileSettings(ConfigurationSection section) {
        double defaultSpawnLimit = clampDouble(
                section.getDouble("spawn-limit-factor", 1.0),
                0.1,
                1.0
        );
        double defaultSpawnTicks = clampDouble(
                section.getDouble("spawn-ticks-factor", 1.0),
                1.0,
                3.0
        );
        return new ProfileSettings(
                Math.max(0, section.getInt("view-distance-reduction", 0)),
                Math.max(0, section.getInt("simulation-distance-reduction", 0)),
                clampDouble(section.getDouble("random-tick-speed-factor", 1.0), 0.1, 2.0),
                defaultSpawnLimit,
                spawnLimitFactor(section, "monster", defaultSpawnLimit),
                spawnLimitFactor(section, "animal", defaultSpawnLimit),
                spawnLimitFactor(section, "water", defaultSpawnLimit),
                spawnLimitFactor(section, "ambient", defaultSpawnLimit),
                spawnLimitFactor(section, "misc", defaultSpawnLimit),
                defaultSpawnTicks,
                spawnTicksFactor(section, "monster", defaultSpawnTicks),
                spawnTicksFactor(section, "animal", defaultSpawnTicks),
                spawnTicksFactor(section, "water", defaultSpawnTicks),
                spawnTicksFactor(section, "ambient", defaultSpawnTicks),
                spawnTicksFactor(section, "misc", defaultSpawnTicks),
                Math.max(-1, section.getInt("max-entity-cramming", -1)),
                optionalBoolean(section, "do-mob-spawning"),
                optionalBoolean(section, "do-patrol-spawning"),
                optionalBoolean(section, "do-trader-spawning"),
                optionalBoolean(section, "do-insomnia")
        );
    }

    /**
     * Null when the key is absent. applyWorldSettings then falls back to the captured base.
     */
    private Boolean optionalBoolean(ConfigurationSection section, String path) {
        return section.contains(path) ? Boolean.valueOf(section.getBoolean(path)) : null;
    }

    private double spawnLimitFactor(ConfigurationSection section, String category, double fallback) {
        return clampDouble(section.getDouble("spawn-limit-factors." + category, fallback), 0.1, 1.0);
    }

    private double spawnTicksFactor(ConfigurationSection section, String category, double fallback) {
        return clampDouble(section.getDouble("spawn-ticks-factors." + category, fallback), 1.0, 3.0);
    }

    /**
     * Each check runs after the one before it, so a correction can cascade down the chain.
     * Example: moderate 19.5 ≥ mild 19.2 becomes 19.0, while aggressive 17.5 is already below that
     * and is kept. A recover value of 19.0 ≤ 19.2 becomes 19.5. The 1.0 floor can still leave
     * neighbours equal at 1.0.
     */
    private void normalizeThresholds() {
        mildBelow = clampDouble(mildBelow, 1.0, 20.0);
        moderateBelow = clampDouble(moderateBelow, 1.0, 20.0);
        aggressiveBelow = clampDouble(aggressiveBelow, 1.0, 20.0);
        emergencyBelow = clampDouble(emergencyBelow, 1.0, 20.0);
        recoverAbove = clampDouble(recoverAbove, 1.0, 20.0);

        boolean changed = false;
        if (moderateBelow >= mildBelow) {
            moderateBelow = Math.max(1.0, mildBelow - 0.2);
            changed = true;
        }
        if (aggressiveBelow >= moderateBelow) {
            aggressiveBelow = Math.max(1.0, moderateBelow - 0.2);
            changed = true;
        }
        if (emergencyBelow >= aggressiveBelow) {
            emergencyBelow = Math.max(1.0, aggressiveBelow - 0.2);
            changed = true;
        }
        if (recoverAbove <= mildBelow) {
            recoverAbove = Math.min(20.0, mildBelow + 0.3);
            changed = true;
        }
        if (changed) {
            plugin.getLogger().warning(String.format(
                    Locale.ROOT,
                    "Threshold order adjusted automatically: emergency=%.2f aggressive=%.2f moderate=%.2f mild=%.2f recover=%.2f",
                    emergencyBelow,
                    aggressiveBelow,
                    moderateBelow,
                    mildBelow,
                    recoverAbove
                   ));
        }
    }

    /**
     * Sources in order of preference: the spark 10 s TPS window, or its 1 min window if that is
     * not finite. Next comes the Spigot TPS merged with the scheduler estimate, then either one
     * alone, then 20. The scheduler estimate is computed first on every call because it refreshes
     * lastMsptEstimate; spark's 10 s mean replaces it when spark is used. Every path stamps
     * lastSampleNano, so the next estimate spans exactly one interval.
     */
    private double readCurrentTps() {
        long now = System.nanoTime();
        double estimated = estimateTpsFromScheduler(now);
        Double sparkTps = null;
        if (Bukkit.getPluginManager().isPluginEnabled("spark")) {
            try {
                Spark spark = SparkProvider.get();
                DoubleStatistic<StatisticWindow.TicksPerSecond> tps = spark.tps();
                if (tps != null) {
                    sparkTps = tps.poll(StatisticWindow.TicksPerSecond.SECONDS_10);
                    if (sparkTps == null || !Double.isFinite(sparkTps)) {
                        sparkTps = tps.poll(StatisticWindow.TicksPerSecond.MINUTES_1);
                    }
                }
                if (sparkTps != null && Double.isFinite(sparkTps)) {
                    GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt = spark.mspt();
                    if (mspt != null) {
                        DoubleAverageInfo info = mspt.poll(StatisticWindow.MillisPerTick.SECONDS_10);
                        if (info != null) {
                            lastMsptEstimate = info.mean();
                        }
                    }
                    lastTpsSource = "spark-api";
                    lastSampleNano = now;
                    return clampDouble(sparkTps, 0.0, 20.0);
                }
            } catch (Exception ignored) {
            }
        }

        Double fromApi = readTpsFromSpigotApi();
        if (fromApi != null && Double.isFinite(estimated)) {
            lastTpsSource = "spigot-api+scheduler";
            lastSampleNano = now;
            return mergeTpsSamples(fromApi, estimated);
        }
        if (fromApi != null) {
            lastTpsSource = "spigot-api";
            lastSampleNano = now;
            return clampDouble(fromApi, 0.0, 20.0);
        }
        if (Double.isFinite(estimated)) {
            lastTpsSource = "scheduler-estimate";
            lastSampleNano = now;
            return clampDouble(estimated, 0.0, 20.0);
        }
        lastTpsSource = "fallback-20";
        lastSampleNano = now;
        return DEFAULT_TPS;
    }

    /**
     * Averages only players whose reflective getPing returned 0 or more. Example: 40, 60 and a
     * missing value give (40+60)/2 = 50. With no usable value it returns 0.
     */
    private double readAveragePingMs() {
        int players = 0;
        long totalPing = 0L;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Integer ping = readOptionalInt(player, "getPing");
            if (ping != null && ping.intValue() >= 0) {
                totalPing += ping.intValue();
                players++;
            }
        }
        if (players == 0) {
            return 0D;
        }
        return (double) totalPing / players;
    }

    /**
     * Biased toward the lower reading. Scheduler 18.0 against API 19.8 is more than 0.4 below,
     * giving 0.65*18 + 0.35*19.8 = 18.63. Scheduler 20.0 against API 19.0 is more than 0.6 above,
     * giving 0.8*19 + 0.2*20 = 19.2. Anything closer is weighted 70/30 toward the API.
     */
    private double mergeTpsSamples(double apiTps, double schedulerTps) {
        double clampedApi = clampDouble(apiTps, 0.0, 20.0);
        double clampedScheduler = clampDouble(schedulerTps, 0.0, 20.0);
        if (clampedScheduler < clampedApi - 0.4) {
            return clampDouble((clampedScheduler * 0.65) + (clampedApi * 0.35), 0.0, 20.0);
        }
        if (clampedScheduler > clampedApi + 0.6) {
            return clampDouble((clampedApi * 0.8) + (clampedScheduler * 0.2), 0.0, 20.0);
        }
        return clampDouble((clampedApi * 0.7) + (clampedScheduler * 0.3), 0.0, 20.0);
    }

    /**
     * Returns the first element of the getTPS array, or null when the array is empty or that value
     * is not finite. A thrown exception nulls the cached handles, so every later call returns null
     * until start resets the resolution flag.
     */
    private Double readTpsFromSpigotApi() {
        if (!spigotApiResolved) {
            resolveSpigotApiAccessors();
        }
        if (cachedSpigotAccessor == null || cachedGetTpsMethod == null) {
            return null;
        }
        try {
            Object server = Bukkit.getServer();
            Object spigot = cachedSpigotAccessor.invoke(server);
            double[] tpsValues = (double[]) cachedGetTpsMethod.invoke(spigot);
            if (tpsValues.length <= 0 || !Double.isFinite(tpsValues[0])) {
                return null;
            }
            return tpsValues[0];
        } catch (Exception ignored) {
            if (!warnedSpigotTpsUnavailable) {
                warnedSpigotTpsUnavailable = true;
                plugin.getLogger().warning("Native TPS API unavailable; using scheduler-based TPS estimation fallback.");
            }
            cachedSpigotAccessor = null;
            cachedGetTpsMethod = null;
            return null;
        }
    }

    /**
     * The flag is set before the attempt, so a failed lookup is not retried on every tick.
     */
    private void resolveSpigotApiAccessors() {
        spigotApiResolved = true;
        try {
            Object server = Bukkit.getServer();
            cachedSpigotAccessor = server.getClass().getMethod("spigot");
            Object spigot = cachedSpigotAccessor.invoke(server);
            cachedGetTpsMethod = spigot.getClass().getMethod("getTPS");
        } catch (Exception ignored) {
            cachedSpigotAccessor = null;
            cachedGetTpsMethod = null;
            if (!warnedSpigotTpsUnavailable) {
                warnedSpigotTpsUnavailable = true;
                plugin.getLogger().warning("Native TPS API unavailable; using scheduler-based TPS estimation fallback.");
            }
        }
    }

    /**
     * The timer fires every intervalTicks, so the wall time between samples divided by that count
     * gives milliseconds per tick. Example: 6.25 s over 100 ticks is 62.5 ms, or 16 TPS. 4.8 s
     * gives 48 ms, or 20.8 TPS, which is capped at 20. The 1 ms floor guards the division.
     */
    private double estimateTpsFromScheduler(long nowNano) {
        if (lastSampleNano <= 0L) {
            return Double.NaN;
        }
        long elapsedNanos = nowNano - lastSampleNano;
        if (elapsedNanos <= 0L) {
            return Double.NaN;
        }
        lastMsptEstimate = elapsedNanos / 1_000_000.0 / intervalTicks;
        return Math.min(20.0, 1000.0 / Math.max(1.0, lastMsptEstimate));
    }

    /**
     * Fires when TPS is below the threshold or MSPT is above its own, at most once per cooldown.
     * The message goes to online players holding either admin permission.
     */
    private void maybeSendAdminAlert() {
        if (!adminAlertsEnabled) {
            return;
        }
        if (lastTpsSample >= adminAlertBelowTps && lastMsptEstimate <= adminAlertAboveMspt) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastAdminAlertMs < adminAlertCooldownMs) {
            return;
        }
        lastAdminAlertMs = now;
        String message = String.format(
                Locale.ROOT,
                "§6[better-tps] §eLag detected: §fTPS %.2f §7| §fMSPT %.2f §7| profile §f%s§7. Run §f/btps analyze§7.",
                lastTpsSample,
                lastMsptEstimate,
                currentProfile.key()
        );
        Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.hasPermission("bettertps.admin") || player.hasPermission("tpsbalancer.admin"))
                .forEach(player -> player.sendMessage(message));
    }

    private boolean cooldownElapsed() {
        return System.currentTimeMillis() - lastSwitchMs >= cooldownMs;
    }

    /**
     * Rounds up. A remaining 12300 ms reports 13 s, and a negative remainder reports 0.
     */
    private long cooldownRemainingSeconds() {
        long remaining = cooldownMs - (System.currentTimeMillis() - lastSwitchMs);
        return Math.max(0L, (long) Math.ceil(remaining / 1000.0));
    }

    /**
     * Names compare case-insensitively. An empty list manages every world, including in whitelist
     * mode.
     */
    private boolean isManagedWorld(World world) {
        if (worldNameRules.isEmpty()) {
            return true;
        }
        boolean listed = worldNameRules.contains(world.getName().toLowerCase(Locale.ROOT));
        return worldModeWhitelist ? listed : !listed;
    }

    private static int clamp(int value, int min, int max) {
        return Math.min(max, Math.max(min, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Looks up a public no-argument method on the runtime class. Returns null when the method is
     * missing, the call throws, or the result is not a Number. Used for world distances and player
     * ping.
     */
    private static Integer readOptionalInt(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            if (!(result instanceof Number number)) {
                return null;
            }
            return number.intValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matches only a setter with an int parameter. Returns false on any failure.
     */
    private static boolean writeOptionalInt(Object target, String methodName, int value) {
        try {
            Method method = target.getClass().getMethod(methodName, int.class);
            method.invoke(target, value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean invokeInstanceVoid(Object target, String methodName, Class<?> firstArg, Class<?> secondArg, Object firstValue, Object secondValue) {
        try {
            Method method = target.getClass().getMethod(methodName, firstArg, secondArg);
            method.invoke(target, firstValue, secondValue);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tries a static method on Bukkit, then the server instance, then server.spigot(). The first
     * non-null Number wins.
     */
    private Integer readSpawnInt(String methodName, SpawnCategory category) {
        Integer value = invokeStaticInt(Bukkit.class, methodName, SpawnCategory.class, category);
        if (value != null) {
            return value;
        }
        Object server = Bukkit.getServer();
        value = invokeInstanceInt(server, methodName, SpawnCategory.class, category);
        if (value != null) {
            return value;
        }
        try {
            Method spigotMethod = server.getClass().getMethod("spigot");
            Object spigot = spigotMethod.invoke(server);
            return invokeInstanceInt(spigot, methodName, SpawnCategory.class, category);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Integer invokeStaticInt(Class<?> owner, String methodName, Class<?> argType, Object arg) {
        try {
            Method method = owner.getMethod(methodName, argType);
            Object result = method.invoke(null, arg);
            if (!(result instanceof Number number)) {
                return null;
            }
            return number.intValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Integer invokeInstanceInt(Object target, String methodName, Class<?> argType, Object arg) {
        try {
            Method method = target.getClass().getMethod(methodName, argType);
            Object result = method.invoke(target, arg);
            if (!(result instanceof Number number)) {
                return null;
            }
            return number.intValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean invokeStaticVoid(Class<?> owner, String methodName, Class<?> firstArg, Class<?> secondArg, Object firstValue, Object secondValue) {
        try {
            Method method = owner.getMethod(methodName, firstArg, secondArg);
            method.invoke(null, firstValue, secondValue);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tries int and then long overloads at three locations and stops at the first call that
     * succeeds. False means no variant exists or every attempt threw.
     */
    private boolean invokeSpawnSetter(String methodName, SpawnCategory category, int value) {
        // 1) Bukkit static setter with int
        if (invokeStaticVoid(Bukkit.class, methodName, SpawnCategory.class, int.class, category, value)) {
            return true;
        }
        // 2) Bukkit static setter with long
        if (invokeStaticVoid(Bukkit.class, methodName, SpawnCategory.class, long.class, category, (long) value)) {
            return true;
        }
        // 3) Server instance setter with int
        Object server = Bukkit.getServer();
        if (invokeInstanceVoid(server, methodName, SpawnCategory.class, int.class, category, value)) {
            return true;
        }
        // 4) Server instance setter with long
        if (invokeInstanceVoid(server, methodName, SpawnCategory.class, long.class, category, (long) value)) {
            return true;
        }
        // 5) Spigot instance setter with int/long
        try {
            Method spigotMethod = server.getClass().getMethod("spigot");
            Object spigot = spigotMethod.invoke(server);
            if (invokeInstanceVoid(spigot, methodName, SpawnCategory.class, int.class, category, value)) {
                return true;
            }
            if (invokeInstanceVoid(spigot, methodName, SpawnCategory.class, long.class, category, (long) value)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Values copied out for display when snapshot is called. Nothing in it updates afterwards.
     */
    public record StatusSnapshot(
            boolean enabled,
            boolean autoMode,
            TuningProfile currentProfile,
            double lastTps,
            double emaTps,
            double lastMspt,
            String tpsSource,
            int lowStreak,
            int highStreak,
            long cooldownSecondsRemaining
    ) {
    }

    /**
     * A null component means the value could not be read when it was captured. Apply and restore
     * then skip that setting for the world.
     */
    private record WorldBaseSettings(
            Integer viewDistance,
            Integer simulationDistance,
            Integer randomTickSpeed,
            Integer maxEntityCramming,
            Boolean doMobSpawning,
            Boolean doPatrolSpawning,
            Boolean doTraderSpawning,
            Boolean doInsomnia
    ) {
    }

    /**
     * Both values must be non-null for the category to be tuned or restored.
     */
    private record SpawnBaseSettings(
            Integer spawnLimit,
            Integer ticksPerSpawns
    ) {
    }

    /**
     * A null component means this controller has neither written nor confirmed that setting for
     * the world.
     */
    private record AppliedWorldSettings(
            Integer viewDistance,
            Integer simulationDistance,
            Integer randomTickSpeed,
            Integer maxEntityCramming
    ) {
        /**
         * Copies previous with one component replaced. A null previous yields a record with only
         * that component set.
         */
        static AppliedWorldSettings with(AppliedWorldSettings previous, SettingType type, int value) {
            Integer view = previous == null ? null : previous.viewDistance;
            Integer simulation = previous == null ? null : previous.simulationDistance;
            Integer randomTick = previous == null ? null : previous.randomTickSpeed;
            Integer cramming = previous == null ? null : previous.maxEntityCramming;
            return switch (type) {
                case VIEW_DISTANCE -> new AppliedWorldSettings(value, simulation, randomTick, cramming);
                case SIMULATION_DISTANCE -> new AppliedWorldSettings(view, value, randomTick, cramming);
                case RANDOM_TICK_SPEED -> new AppliedWorldSettings(view, simulation, value, cramming);
                case MAX_ENTITY_CRAMMING -> new AppliedWorldSettings(view, simulation, randomTick, value);
            };
        }

        Integer value(SettingType type) {
            return switch (type) {
                case VIEW_DISTANCE -> viewDistance;
                case SIMULATION_DISTANCE -> simulationDistance;
                case RANDOM_TICK_SPEED -> randomTickSpeed;
                case MAX_ENTITY_CRAMMING -> maxEntityCramming;
            };
        }
    }

    private record AppliedSpawnSettings(
            int spawnLimit,
            int ticksPerSpawns
    ) {
    }

    /**
     * Selects both the field of AppliedWorldSettings and the write path: a gamerule for the last
     * two, a reflective setter for the distances.
     */
    private enum SettingType {
        VIEW_DISTANCE,
        SIMULATION_DISTANCE,
        RANDOM_TICK_SPEED,
        MAX_ENTITY_CRAMMING
    }
}
