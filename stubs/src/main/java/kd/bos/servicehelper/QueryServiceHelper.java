package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: queries over the in-memory store. A result row holds each
 * selected field under its own name, a reference field giving its id.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject stored : MemoryStore.table(entity).values()) {
            if (matches(stored, filters)) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
                for (String field : selectFields.split(",")) {
                    // A dotted path such as org.number is read as one key here rather than
                    // followed through the reference as the platform's query does.
                    Object value = stored.get(field.trim());
                    row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return MemoryStore.table(entity).values().stream().anyMatch(row -> matches(row, filters));
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (!filter.test(row)) {
                return false;
            }
        }
        return true;
    }
}
