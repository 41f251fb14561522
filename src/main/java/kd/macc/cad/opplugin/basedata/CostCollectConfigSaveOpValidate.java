/*
 * Server-side save validator for cost collect configurations. Each record runs through three
 * independent checks, and every failed rule adds its own message, so one record can collect
 * several errors. checkFieldMap validates the field mapping rows against the kind of value each
 * row selects, and limits source fields to a single source entry. checkCostRuleInfo requires names
 * on the cost object carry rows, except for skipped apps, bills and fields. checkRepeatData
 * queries stored configurations to keep the org, source bill, cost bill and calc dimension
 * combination unique for the eca app.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *     成本归集配置-保存服务端校验器
 * </p>
 *
 */
public class CostCollectConfigSaveOpValidate extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The checks do not stop each other; a record with an empty mapping still goes on to the
        // rule and duplicate checks.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //1、校验字段映射关系分录
            checkFieldMap(dataEntity);
            //2、校验成本核算对象/成本对象分录
            checkCostRuleInfo(dataEntity);
            //3、校验重复数据
            checkRepeatData(dataEntity);
        }
    }

    /**
     * 检验当前单据是否已存在
     */
    private void checkRepeatData(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String appNum = dynamicObject.getString("appnum");
        // The duplicate check runs only for appnum eca, and not when the org id is 100000; other
        // apps save without it.
        if ("eca".equals(appNum) && dynamicObject.getLong("org.id") != 100000) {
            String number = dynamicObject.getString("number");
            QFilter filter = new QFilter("appnum", "=", appNum);
            filter.and("org", "=", dynamicObject.getLong("org.id"));
            filter.and("sourcebill", "=", dynamicObject.getString("sourcebill.id"));
            filter.and("costbill", "=", dynamicObject.getString("costbill.id"));
            filter.and("costcalcdimension", "=", dynamicObject.getLong("costcalcdimension.id"));
            filter.and("id", "!=", dynamicObject.getLong("id"));
            // The unique key is org + source bill + cost bill + calc dimension. The record's own
            // stored row is left out by id, and a match with its own number is not reported.
            DynamicObject result = QueryServiceHelper.queryOne("cad_costcollectconfig", "number", new QFilter[]{filter});
            if(result != null){
                String resNumber = result.getString("number");
                if (!number.equals(resNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            String.format("【%s】配置单已存在当前核算组织+源单+成本单据+成本核算维度的可用组合，请进行修改。", resNumber),
                            "CostCollectConfigSaveOpValidate_0", "macc-cad-opplugin"));
                }
            }
        }
    }

    /**
     * 校验字段映射关系分录
     */
    private void checkFieldMap(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");
        DynamicObjectCollection fieldMap = dynamicObject.getDynamicObjectCollection("fieldmapentity");
        // An empty mapping adds an error but does not return; the loop below then simply has no
        // rows to check.
        if (fieldMap.isEmpty()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("单据【%s】字段映射关系不能为空。", number),
                    "CostCollectConfigSaveOpValidate_1", "macc-cad-opplugin"));
        }
        // 记录源单字段所属的分录
        Set<String> sourceEntries = new HashSet<>(5);
        for (DynamicObject dynObj : fieldMap) {
            String seq = dynObj.getString("seq");//序号
            String costFieldName = dynObj.getString("costfieldname");//成本单据字段名称
            String sourceFieldName = dynObj.getString("sourcefieldname");//源单字段名称
            String sourceField = dynObj.getString("sourcefield");//源单字段
            String selectValue = dynObj.getString("selectvalue");//选择项
            String sourceData = dynObj.getString("sourcedata");//来源数据
            String calcFormula = dynObj.getString("formuladesc");//计算公式
            // A source field with a dot is read as entry.field and its entry key is kept, e.g.
            // entryentity.qty adds entryentity. A header field without a dot adds nothing.
            if (StringUtils.isNotBlank(sourceField)) {
                String[] split = sourceField.split("\\.");
                if (split.length > 1) {
                    sourceEntries.add(split[0]);
                }
            }
            //成本单据字段名称和源单字段名称不能为空
            if (StringUtils.isBlank(costFieldName)
                    || (StringUtils.isBlank(sourceFieldName) && "0".equals(selectValue))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        String.format("单据【%1$s】字段映射中第 %2$s 行成本单据字段名称或源单字段名称不能为空，请检查。", number, seq),
                        "CostCollectConfigSaveOpValidate_7", "macc-cad-opplugin"));
            }
            //计算公式不能为空
            if (StringUtils.isBlank(calcFormula) && "1".equals(selectValue)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        String.format("单据【%1$s】字段映射中第 %2$s 行计算公式不能为空，请检查。", number, seq),
                        "CostCollectConfigSaveOpValidate_8", "macc-cad-opplugin"));
            }
            //来源数据不能为空
            if (StringUtils.isBlank(sourceData) && "2".equals(selectValue)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        String.format("单据【%1$s】字段映射中第 %2$s 行来源数据不能为空，请检查。", number, seq),
                        "CostCollectConfigSaveOpValidate_9", "macc-cad-opplugin"));
            }
        }
        //来源分录不能超过1个
        if (sourceEntries.size() > 1) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                    String.format("单据【%s】字段映射中源单字段名称不能选多个分录的来源数据，请检查。", number),
                    "CostCollectConfigSaveOpValidate_5", "macc-cad-opplugin"));
        }
    }

    /**
     * 校验成本核算对象/成本对象分录
     */
    private void checkCostRuleInfo(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String number = dynamicObject.getString("number");
        DynamicObjectCollection ruleInfo = dynamicObject.getDynamicObjectCollection("costruleinfoentity");
        String appNum = dynamicObject.getString("appnum");
        String costBill = dynamicObject.getString("costbill.id");
        //ECA或成本单据为cad_mfgfeebill时不做校验
        if ("eca".equals(appNum) || costBill.equals("cad_mfgfeebill")) {
            return;
        }

        // An empty carry entry passes with no error; only the rows present are checked.
        if(!ruleInfo.isEmpty()){
            for (DynamicObject dynObj : ruleInfo) {
                String seq = dynObj.getString("seq");//序号
                String costObjName = dynObj.getString("costobjname");//成本对象/核算对象名称
                String srcBillName = dynObj.getString("srcbillname");//源单单据名称
                String costObjField = dynObj.getString("costobjfield");//成本对象/核算对象字段
                //成本核算对象系统自动处理，因此不做校验
                if("bomversion".equals(costObjField) || "auxpty".equals(costObjField)){
                    continue;
                }
                //源单为sfc_reportresource_adjust时，物料字段不做校验
                String sourceBill = dynamicObject.getString("sourcebill.id");
                if("sfc_reportresource_adjust".equals(sourceBill) && "material".equals(costObjField)){
                    continue;
                }

                // Either blank name adds one message naming the row's seq. Rows skipped above
                // never reach this check.
                if (StringUtils.isBlank(costObjName) || StringUtils.isBlank(srcBillName)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            String.format("单据【%1$s】成本核算对象携带信息第 %2$s 行成本核算对象字段或源单字段名称不能为空，请检查。", number, seq),
                            "CostCollectConfigSaveOpValidate_10", "macc-cad-opplugin"));
                }
            }
        }

    }
}
