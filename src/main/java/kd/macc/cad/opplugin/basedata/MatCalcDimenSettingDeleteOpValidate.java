/*
 * Delete operation plugin for material calc dimension settings that blocks the delete while the
 * setting's cost type is still in use. onPreparePropertys adds the setting's fields to the loaded
 * data so the validator can read costtype, number and name. onAddValidators registers a validator
 * that calls checkCostTypeRef for each record and adds one error per referenced record.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料按月计算-计算纬度设置-删除校验器
 */
public class MatCalcDimenSettingDeleteOpValidate extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Fields are appended to the existing list rather than replacing it.
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("cad_matcalcseting").getFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    //成本类型
                    long costTypeId = dynamicObject.getLong("costtype.id");
                    if (checkCostTypeRef(costTypeId)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format(
                                        "【%1$s / %2$s】单据对应的成本类型存在卷算或更新数据，不允许删除。",
                                        dynamicObject.getString("number"), dynamicObject.getString("name")),
                                "MatCalcDimenSettingDeleteOpValidate_0", "macc-cad-opplugin"));
                    }
                }
            }
        });
    }

    /**
     * 检查成本类型是否被引用
     *
     * @param costTypeId 成本类型id
     * @return boolean true-被引用了  false-没有被引用
     */
    private boolean checkCostTypeRef(long costTypeId) {
        // An empty cost type id counts as unreferenced and returns false without querying.
        if (!CadEmptyUtils.isEmpty(costTypeId)) {
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            // Any simulation result row for the cost type blocks the delete, whatever its dates.
            boolean exists = QueryServiceHelper.exists("cad_calcsimulationresult", new QFilter[]{filter});
            if (!exists) {
                // The same filter is narrowed only after the first query has run. An effective
                // result blocks the delete only if effectdate <= now < expdate, so expired or
                // future rows are ignored.
                filter.and("effectdate", "<=", new Date());
                filter.and("expdate", ">", new Date());
                return QueryServiceHelper.exists("cad_calceffectiveresult", new QFilter[]{filter});
            } else {
                return true;
            }
        }
        return false;
    }
}
