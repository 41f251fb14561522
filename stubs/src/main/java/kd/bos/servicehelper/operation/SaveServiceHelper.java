package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the host platform: writes entities to the in-memory store. A new entity (id 0)
 * gets a fresh id; a stored one replaces the row of its id.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Object id = dataEntity.get("id");
            if (id == null || id instanceof Number && ((Number) id).longValue() == 0) {
                id = MemoryStore.newId();
                dataEntity.set("id", id);
            }
            MemoryStore.table(dataEntity.getDataEntityType().getName())
                    .put(id, (DynamicObject) OrmUtils.clone(dataEntity, dataEntity.getDataEntityType(), true, false));
        }
        return dataEntities;
    }
}
