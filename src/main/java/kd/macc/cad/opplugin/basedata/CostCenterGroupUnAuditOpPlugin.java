/*
 * Runs at the start of the un-audit transaction for cost center groups and, when the org's
 * effective-date parameter is on, keeps an expired history copy of each record before it is
 * reopened. onPreparePropertys loads every group field so the copy carries full data.
 * beginOperationTransaction clones each record into an expired copy with a suffixed number and the
 * stored auditor, then saves the copies. It also restarts the originals' validity from now; the
 * originals are only changed in memory here.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class CostCenterGroupUnAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The list is cleared and rebuilt so that every group field is loaded, plus costcenter,
        // and the full clone below copies complete data rather than a partial set.
        fieldKeys.clear();
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("cad_costcentergroup").getFields().keySet());
        fieldKeys.add("costcenter");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        boolean enableEffect = false;
        if (!CadEmptyUtils.isEmpty(dataEntities)) {
            // Only the first record's org decides the parameter for the whole batch. With no
            // records or no org the flag stays false, and the method returns before any copy is
            // made.
            DynamicObject org = dataEntities[0].getDynamicObject("org");
            if (!CadEmptyUtils.isEmpty(org)) {
                enableEffect = SysParamHelper.getEnableEffectByOrg(org.getLong("id"), null, "cad_costcentergroup");
            }
        }
        if (!enableEffect) {
            return;
        }
        final Date nowTime = new Date();//当前时间
        List<DynamicObject> saveDataList = new ArrayList<>(dataEntities.length);
        Set<Long> ids = new HashSet<>(16);
        // billIdMap 用于回填审核人数据：新单据编号-原单据id
        Map<String, Long> billIdMap = new HashMap<>(16);
        // 新增一单
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject newDataEntity = (DynamicObject) OrmUtils.clone(dataEntity, dataEntity.getDataEntityType(), true, true);
            // number处理，修改为原单据编号-当前时间(MMddHHmmss)
            String number = dataEntity.getString("number") + "-" + DateUtils.formatDate(new Date(), "MMddHHmmss");
            newDataEntity.set("number", number);
            // The copy expires at the shared nowTime while the original restarts at that same
            // instant, so the two validity ranges meet without a gap.
            newDataEntity.set("expdate", nowTime);
            newDataEntity.set("status", "C");
            saveDataList.add(newDataEntity);
            // 原单据生效日期设为当前时间，失效日期设置为默认失效日期
            dataEntity.set("effectdate", nowTime);
            dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
            // 准备好回填数据
            billIdMap.put(number, dataEntity.getLong("id"));
            // 准备好回填审核人数据的数据集合
            ids.add(dataEntity.getLong("id"));
        }

        QFilter qFilter = new QFilter("id", "in", ids);
        // Auditor and audit date are read back from the database by id, so the copy keeps the
        // audit data as it was stored before this operation.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costcentergroup", "id,auditor,auditdate", qFilter.toArray());
        Map<Long, DynamicObject> map = new HashMap<>(20);
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }

        if (saveDataList.size() > 0) {
            for (DynamicObject dynamicObject : saveDataList) {
                // The copy's number finds the original id, and that id finds the stored row. A
                // copy with no stored row keeps whatever auditor the clone carried.
                DynamicObject oldBill = map.get(billIdMap.get(dynamicObject.getString("number")));
                if (oldBill != null) {
                    dynamicObject.set("auditor", oldBill.getLong("auditor"));
                    // Both auditor and auditor_id get the id taken from the flat query row, so the
                    // reference and its id column agree.
                    dynamicObject.set("auditor_id", oldBill.getLong("auditor"));
                    dynamicObject.set("auditdate", oldBill.getDate("auditdate"));
                }
            }
            // Only the copies are saved here; the originals' new effective and expiry dates stay
            // on the operation's records.
            SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
        }

    }
}
