package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's base data control: an org may use the rows it created.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataProFilter(String entity, Long orgId, String field) {
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("createorg", "=", orgId)})
                .forEach(row -> ids.add(row.get("id")));
        return new QFilter(field, "in", ids);
    }
}
