/*
 * Supplies the per-slot inventory states that each scheduler tick matches to slots by slot id.
 */
package com.norvomex.adstrategy.scheduler;

import com.norvomex.adstrategy.slot.AdSlotState;

import java.util.List;

public interface InventoryProvider {

    List<AdSlotState> getSlotStates();
}
