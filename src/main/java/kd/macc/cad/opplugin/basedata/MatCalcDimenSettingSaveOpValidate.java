/*
 * Save validator for material calc dimension settings. For each record it checks that no other
 * stored setting uses the same cost type, then checks each entry row that names a calc dimension.
 * Errors are added per clash and per bad row, so one record can collect several messages.
 */
package kd.macc.cad.opplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料按月计算-计算纬度设置-保存校验器
 */
public class MatCalcDimenSettingSaveOpValidate extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            //成本类型ID
            long costType = dynamicObject.getLong("costtype.id");
            //成本类型名称
            String costTypeName = dynamicObject.getString("costtype.name");
            //当前单据编号
            String number = dynamicObject.getString("number");
            // Each cost type may have only one setting. Every other stored setting with this cost
            // type adds its own error; the record's own stored row is left out by id.
            QFilter filter = new QFilter("costtype", "=", costType);
            filter.and("id", "!=", dynamicObject.getLong("id"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                    "cad_matcalcseting",
                    "number,name",
                    new QFilter[]{filter}
            );

            for (DynamicObject obj : dynamicObjects) {
                String sysNumber = obj.getString("number");
                //当前单据非本单据
                if (!sysNumber.equals(number)) {
                    String key = "【" + obj.getString("number") + " / " + obj.getString("name") + "】";
                    // The localized template is filled with the cost type name and the bracketed
                    // number / name key, e.g. 【S01 / Steel】.
                    String tips = String.format(
                            ResManager.loadKDString(
                                    "当前成本类型【%1$s】在%2$s单据中已存在，请勿重复设置。",
                                    "MatCalcDimenSettingSaveOpValidate_3",
                                    "macc-cad-opplugin"
                            ),
                            costTypeName,
                            key
                    );
                    // The already formatted text is passed to loadKDString again as the default
                    // text under a second resource key.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(tips,
                            "MatCalcDimenSettingSaveOpValidate_1", "macc-cad-opplugin"));
                }
            }
            //校验分录
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Rows without a calc dimension are not checked at all; a row with one needs a
            // material or a material group, and either suffices. The message carries no row
            // number, so several bad rows add the same text.
            for (DynamicObject entry : entryEntity) {
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                DynamicObject calcDimension = entry.getDynamicObject("calcdimension");

                if (calcDimension != null) {//计算纬度不为空， 物料编号，物料分类都为空，提示
                    if (material == null && materialGroup == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                "当前分录中物料编码或物料分类不能为空。",
                                "MatCalcDimenSettingSaveOpValidate_2", "macc-cad-opplugin"));
                    }
                }
            }
        }
    }
}
