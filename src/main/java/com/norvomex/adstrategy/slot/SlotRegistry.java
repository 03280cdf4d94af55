/*
 * Holds one SlotStateMachine per registered AdSlot, keyed by slotId. Every method synchronizes on
 * the registry, and the LinkedHashMap makes getAll return machines in first-registration order.
 */
package com.norvomex.adstrategy.slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 策略层维护的“slot 状态机注册表”。
 *
 * <p>每个 {@link AdSlot} 对应一个 {@link SlotStateMachine}。
 */
public class SlotRegistry {
    private final Map<String, SlotStateMachine> slots = new LinkedHashMap<>();

    /**
     * Returns null for an unregistered id.
     */
    public synchronized SlotStateMachine get(String slotId) {
        // 根据 slotId 获取对应的状态机
        return slots.get(slotId);
    }

    public synchronized List<SlotStateMachine> getAll() {
        // 返回只读的快照列表，避免外部直接修改 slots 集合
        return Collections.unmodifiableList(new ArrayList<>(slots.values()));
    }

    // 是否没有任何已注册的 slot
    public synchronized boolean isEmpty() {
        return slots.isEmpty();
    }
    // 注册一个广告位
    public synchronized void register(AdSlot slot) {
        // Registering an existing slotId replaces its machine with a fresh IDLE one, dropping its
        // fail count and cooldown, while the key keeps its original position in the order.
        slots.put(slot.getSlotId(), new SlotStateMachine(slot));
    }

    // 传入的广告位列表，注册所有广告位
    public synchronized void registerAll(List<AdSlot> list) {
        if (list == null) {
            return;
        }
        for (AdSlot s : list) {
            // 遍历列表，调用 register 方法注册每个广告位
            register(s);
        }
    }
}
