package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: copies an entity with every property and entry row.
 * References to other entities are shared, not copied.
 */
public class OrmUtils {

    /**
     * The onlyDbProperty flag never narrows the copy here, unlike the platform, where true copies
     * only stored properties.
     */
    public static Object clone(DynamicObject source, DynamicObjectType type, boolean onlyDbProperty,
                               boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(type);
        for (String key : source.keys()) {
            Object value = source.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, row.getDataEntityType(), onlyDbProperty, clearPrimaryKeyValue));
                }
            } else {
                copy.set(key, value);
            }
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", 0L);
        }
        return copy;
    }
}
