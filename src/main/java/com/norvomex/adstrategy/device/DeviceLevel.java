/*
 * Coarse hardware tiers set by DeviceClassifier, ordered from weakest to strongest.
 */
package com.norvomex.adstrategy.device;

public enum DeviceLevel {
    LOW,
    MID,
    HIGH
}
