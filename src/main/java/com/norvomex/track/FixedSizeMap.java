/*
 * A LinkedHashMap that keeps at most maxSize entries by dropping the oldest inserted entry.
 */
package com.norvomex.track;

import java.util.LinkedHashMap;
import java.util.Map;

public class FixedSizeMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public FixedSizeMap(int maxSize) {
        super(maxSize + 1, 0.75f, false);
        this.maxSize = maxSize;
    }

    @Override
    public V put(K key, V value) {
        // 如果已经包含该 key，则删除，再添加，保证最近的在后面
        if (containsKey(key)) {
            super.remove(key);
        }
        return super.put(key, value);
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With maxSize 2, putting a, b, a, c leaves b then a, then after c only a and c remain.
        return size() > maxSize;
    }
}
