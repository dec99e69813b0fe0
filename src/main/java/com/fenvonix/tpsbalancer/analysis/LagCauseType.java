/*
 * Categories that label each detected lag cause.
 */
package com.fenvonix.tpsbalancer.analysis;

public enum LagCauseType {
    ENTITY,
    HOPPER,
    VILLAGER,
    CHUNK_LOAD,
    REDSTONE,
    SCHEDULER,
    TILE_ENTITY,
    UNKNOWN
}
