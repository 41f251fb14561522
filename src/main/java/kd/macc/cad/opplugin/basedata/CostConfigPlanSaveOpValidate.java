/*
 * Save validator for cost config plans that keeps the combination of app, org, cost bill, calc
 * method and calc dimension unique. For each record it queries every stored plan with that
 * combination. It adds an error for each match that is not the record itself, judged by number for
 * a record with an empty id and by id otherwise.
 */
package kd.macc.cad.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>
 *     成本配置方案-保存服务端校验器
 * </p>
 *
 */
public class CostConfigPlanSaveOpValidate extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //校验重复数据
            checkRepeatData(dataEntity);
        }
    }

    /**
     * 检验当前单据是否已存在
     */
    private void checkRepeatData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");
        long id = dynamicObject.getLong("id");
        QFilter filter = new QFilter("appnum", "=", dynamicObject.getString("appnum"));
        filter.and("org", "=", dynamicObject.getLong("org.id"));
        filter.and("costbill", "=", dynamicObject.getString("costbill.id"));
        filter.and("calmethod", "=", dynamicObject.getString("calmethod"));
        filter.and("costcalcdimension", "=", dynamicObject.getLong("costcalcdimension.id"));
        // All matches come back, so each clashing stored plan adds its own message.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costconfigplan", "id,number", new QFilter[]{filter});
        for (DynamicObject obj : dynamicObjects) {
            String resNumber = obj.getString("number");
            // With an empty id, a match counts only if its number differs; a stored plan with the
            // same number passes.
            if(CadEmptyUtils.isEmpty(id)){
                if (!number.equals(resNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            String.format("【%s】配置方案已存在当前核算组织+成本单据+成本计算方法+成本核算维度的可用组合，请进行修改。", resNumber),
                            "CostConfigPlanSaveOpValidate_0", "macc-cad-opplugin"));
                }
            }else{
                // 当前id和查询id是同一个
                if(id == obj.getLong("id")){
                    continue;
                }
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        String.format("【%s】配置方案已存在当前核算组织+成本单据+成本计算方法+成本核算维度的可用组合，请进行修改。", resNumber),
                        "CostConfigPlanSaveOpValidate_0", "macc-cad-opplugin"));
            }
        }
    }
}
