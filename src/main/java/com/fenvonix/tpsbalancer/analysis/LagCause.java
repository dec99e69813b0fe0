/*
 * Carries one lag finding: a type, a severity and a confidence score, a world and chunk position,
 * a text and a metadata map, all set once in the constructor. compareTo supplies the ranking that
 * sorting uses to pick which cause to act on.
 */
package com.fenvonix.tpsbalancer.analysis;

import java.util.Map;

/**
 * One suspected lag source found by an analyzer. The natural order puts the cause to mitigate
 * first: higher severity first, then higher confidence.
 */
public class LagCause implements Comparable<LagCause> {

    private final LagCauseType type;
    private final int severity;
    private final int confidence;
    private final String worldName;
    private final int chunkX;
    private final int chunkZ;
    private final String description;
    /**
     * Stored as passed in.
     */
    private final Map<String, Object> metadata;

    public LagCause(LagCauseType type, int severity, int confidence, String worldName,
                    int chunkX, int chunkZ, String description, Map<String, Object> metadata) {
        this.type = type;
        this.severity = severity;
        this.confidence = confidence;
        this.worldName = worldName;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.description = description;
        this.metadata = metadata;
    }

    @Override
    public int compareTo(LagCause other) {
        // Reversed arguments give descending order. For example, a hopper cause at severity 60,
        // confidence 85 sorts before an entity cause at 60, 80. Type and position are ignored, so
        // two causes with equal scores compare as 0.
        if (severity != other.severity) {
            return Integer.compare(other.severity, severity);
        }
        return Integer.compare(other.confidence, confidence);
    }

    public LagCauseType getType() { return type; }
    public int getSeverity() { return severity; }
    public int getConfidence() { return confidence; }
    public String getWorldName() { return worldName; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    public String getDescription() { return description; }
    public Map<String, Object> getMetadata() { return metadata; }
}
