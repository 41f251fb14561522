package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's database: the stored rows of each entity by id, in memory.
 */
public class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(100001);

    public static synchronized Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }
}
