package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the host platform's base data control: an org may use the rows it created.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataProFilter(String entity, Long orgId, String field) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : MemoryStore.table(entity).values()) {
            if (new QFilter("createorg", "=", orgId).test(row)) {
                ids.add(row.get("id"));
            }
        }
        return new QFilter(field, "in", ids);
    }
}
