/*
 * Tests the save validators for cost collect configs, cost config plans, material calc settings
 * and sub-element expense mappings, and the delete check on material calc settings. Each test
 * drives operate and compares the per-entity message lists exactly, in text and order. The store
 * is cleared before each test. Fixtures are stored through a direct save that runs no validators,
 * and shared org, cost bill and dimension constants keep the combinations comparable.
 */
package kd.macc.cad.opplugin.basedata;

import static kd.macc.cad.example.BaseDataOperationExample.entry;
import static kd.macc.cad.example.BaseDataOperationExample.obj;
import static kd.macc.cad.example.BaseDataOperationExample.operate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.example.BaseDataOperationExample;

class BaseDataValidatorsTest {

    /**
     * Org 11 is the org that every plan and mapping below belongs to.
     */
    private static final DynamicObject ORG = obj("bos_org", "id", 11L);

    private static final DynamicObject COST_BILL = obj("bos_entityobject", "id", "cad_matusecollect");

    private static final DynamicObject DIMENSION = obj("cad_costcalcdimension", "id", 31L);

    /**
     * Clearing the shared store before each test keeps rows saved by one test from acting as
     * duplicates in another.
     */
    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    /**
     * Saves directly, without operate, so no plugin or validator runs; it returns the same object
     * so calls can be chained.
     */
    private static DynamicObject save(DynamicObject dataEntity) {
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        return dataEntity;
    }

    /**
     * Builds a config with one valid field-map row and one cost-object row. Varying number, app
     * and org lets tests build matching or differing combinations.
     */
    private static DynamicObject config(String number, String appNum, long orgId) {
        DynamicObject config = obj("cad_costcollectconfig", "number", number, "appnum", appNum,
                "org", obj("bos_org", "id", orgId), "sourcebill", obj("bos_entityobject", "id", "im_materialreqoutbill"),
                "costbill", COST_BILL, "costcalcdimension", DIMENSION);
        entry(config, "fieldmapentity", "seq", 1, "costfieldname", "物料", "sourcefieldname", "物料",
                "sourcefield", "billentry.material", "selectvalue", "0");
        entry(config, "costruleinfoentity", "seq", 1, "costobjname", "物料", "srcbillname", "物料", "costobjfield", "material");
        return config;
    }

    @Test
    void costCollectConfigValidIsSaved() {
        DynamicObject config = config("CC-1", "cad", 11L);
        assertEquals(List.of(List.of()), operate("cad_costcollectconfig", "save", config));
        // The id read back after the save is found in the table, so the config was written.
        assertTrue(MemoryStore.table("cad_costcollectconfig").containsKey(config.get("id")));
    }

    @Test
    void costCollectConfigRowChecks() {
        // CC-1 loses all its field-map rows, and then gets a second cost-object row that has a
        // field but no names.
        DynamicObject emptyMap = config("CC-1", "cad", 11L);
        emptyMap.getDynamicObjectCollection("fieldmapentity").clear();
        emptyMap.set("sourcebill", obj("bos_entityobject", "id", "sfc_reportresource_adjust"));
        entry(emptyMap, "costruleinfoentity", "seq", 2, "costobjfield", "lot");
        // CC-2 keeps its valid first rows and adds rows that each break one rule; the expected
        // messages follow row order, with the multi-entry message after the row messages.
        DynamicObject badRows = config("CC-2", "cad", 11L);
        entry(badRows, "fieldmapentity", "seq", 2, "costfieldname", " ", "selectvalue", "2", "sourcedata", "x");
        entry(badRows, "fieldmapentity", "seq", 3, "costfieldname", "数量", "selectvalue", "1");
        entry(badRows, "fieldmapentity", "seq", 4, "costfieldname", "金额", "selectvalue", "2", "sourcefield", "sub.amount");
        // A bomversion cost-object row without names gives no message, unlike the lot rows, as the
        // expected lists show.
        entry(badRows, "costruleinfoentity", "seq", 2, "costobjfield", "bomversion");
        entry(badRows, "costruleinfoentity", "seq", 3, "costobjname", "", "srcbillname", "物料", "costobjfield", "lot");

        // Both configs go in one batch, and each gets its own list in the order passed.
        List<List<String>> messages = operate("cad_costcollectconfig", "save", emptyMap, badRows);

        // Wording and order are compared exactly, so changing a message text or the order of
        // checks breaks this test.
        assertEquals(List.of("单据【CC-1】字段映射关系不能为空。",
                "单据【CC-1】成本核算对象携带信息第 2 行成本核算对象字段或源单字段名称不能为空，请检查。"), messages.get(0));
        assertEquals(List.of("单据【CC-2】字段映射中第 2 行成本单据字段名称或源单字段名称不能为空，请检查。",
                "单据【CC-2】字段映射中第 3 行计算公式不能为空，请检查。",
                "单据【CC-2】字段映射中第 4 行来源数据不能为空，请检查。",
                "单据【CC-2】字段映射中源单字段名称不能选多个分录的来源数据，请检查。",
                "单据【CC-2】成本核算对象携带信息第 3 行成本核算对象字段或源单字段名称不能为空，请检查。"), messages.get(1));
    }

    @Test
    void costCollectConfigDuplicateOnlyForEcaOutsideOrg100000() {
        // CC-1 at org 11 and CC-9 at org 100000 are stored first as the existing combinations.
        DynamicObject stored = save(config("CC-1", "eca", 11L));
        save(config("CC-9", "eca", 100000L));

        // CC-2 duplicates CC-1 and is refused with CC-1's number. CC-3 duplicates CC-9, but org
        // 100000 is exempt. CC-4 uses app cad. The stored CC-1 does not collide with itself.
        List<List<String>> messages = operate("cad_costcollectconfig", "save",
                config("CC-2", "eca", 11L), config("CC-3", "eca", 100000L), config("CC-4", "cad", 11L), stored);

        assertEquals(List.of(List.of("【CC-1】配置单已存在当前核算组织+源单+成本单据+成本核算维度的可用组合，请进行修改。"),
                List.of(), List.of(), List.of()), messages);
    }

    /**
     * Plans differ only in number and calculation method; org, cost bill and dimension are the
     * shared constants.
     */
    private static DynamicObject plan(String number, String calMethod) {
        return obj("cad_costconfigplan", "number", number, "appnum", "cad", "org", ORG, "costbill", COST_BILL,
                "calmethod", calMethod, "costcalcdimension", DIMENSION);
    }

    @Test
    void costConfigPlanDuplicateByNumberWhenNewAndByIdWhenSaved() {
        // P-1 and P-3 are stored with methods 1 and 2, and P-3 is then switched in memory to
        // method 1 so that it matches P-1.
        DynamicObject stored = save(plan("P-1", "1"));
        DynamicObject other = save(plan("P-3", "2"));
        other.set("calmethod", "1");
        String message = "【P-1】配置方案已存在当前核算组织+成本单据+成本计算方法+成本核算维度的可用组合，请进行修改。";

        // The new P-2 and the changed P-3 are both refused with P-1's number, while P-1 itself
        // passes, so a saved row is not matched against its own record.
        assertEquals(List.of(List.of(message), List.of(message), List.of()),
                operate("cad_costconfigplan", "save", plan("P-2", "1"), other, stored));
    }

    @Test
    void matCalcSettingSaveChecksCostTypeAndEntries() {
        DynamicObject costType = obj("cad_costtype", "id", 21L, "name", "标准成本");
        DynamicObject stored = save(obj("cad_matcalcseting", "number", "M-1", "name", "标准", "costtype", costType));
        DynamicObject sameType = obj("cad_matcalcseting", "number", "M-2", "costtype", costType);
        DynamicObject entries = obj("cad_matcalcseting", "number", "M-3", "costtype", obj("cad_costtype", "id", 22L));
        // Three rows: a dimension without material, a dimension with material, and an empty row.
        // The entity gets exactly one message.
        entry(entries, "entryentity", "calcdimension", DIMENSION);
        entry(entries, "entryentity", "calcdimension", DIMENSION, "material", obj("bd_material", "id", 41L));
        entry(entries, "entryentity");
        // The number changes only in memory, yet the duplicate message still names M-1, so the
        // message text comes from the stored record; this row passes as itself.
        stored.set("number", "M-9");

        assertEquals(List.of(List.of("当前成本类型【标准成本】在【M-1 / 标准】单据中已存在，请勿重复设置。"),
                        List.of("当前分录中物料编码或物料分类不能为空。"), List.of()),
                operate("cad_matcalcseting", "save", sameType, entries, stored));
    }

    @Test
    void matCalcSettingDeleteRefusedWhileCostTypeHasResults() {
        // The delete registration loads number, name, costtype and entryentity in addition to the
        // default fields.
        assertTrue(BaseDataOperationExample.prepare(BaseDataOperationExample.register("cad_matcalcseting", "delete"))
                .containsAll(List.of("number", "name", "costtype", "entryentity")));
        DynamicObject[] settings = new DynamicObject[4];
        for (int i = 0; i < settings.length; i++) {
            // Four stored settings with distinct cost types 20 to 23.
            settings[i] = save(obj("cad_matcalcseting", "number", "M-" + i, "name", "设置",
                    "costtype", obj("cad_costtype", "id", 20L + i)));
        }
        // The number of milliseconds in a day, used to place dates relative to now.
        long day = 24L * 3600 * 1000;
        Date now = new Date();
        // Cost type 20's simulation result expired yesterday, yet M-0 is still refused, so
        // simulation results block deletion regardless of their dates.
        save(obj("cad_calcsimulationresult", "costtype", settings[0].get("costtype"),
                "effectdate", new Date(now.getTime() - 2 * day), "expdate", new Date(now.getTime() - day)));
        // Cost type 21 has an effective result that runs from yesterday to tomorrow, which blocks
        // M-1.
        save(obj("cad_calceffectiveresult", "costtype", settings[1].get("costtype"),
                "effectdate", new Date(now.getTime() - day), "expdate", new Date(now.getTime() + day)));
        // Cost type 22's effective result ended yesterday, so it does not block M-2.
        save(obj("cad_calceffectiveresult", "costtype", settings[2].get("costtype"),
                "effectdate", new Date(now.getTime() - 2 * day), "expdate", new Date(now.getTime() - day)));

        List<List<String>> refused = operate("cad_matcalcseting", "delete", settings[0], settings[1]);
        assertEquals(List.of("【M-1 / 设置】单据对应的成本类型存在卷算或更新数据，不允许删除。"), refused.get(1));
        assertEquals(1, refused.get(0).size());
        // M-2 and M-3 are deleted, and because the first batch was refused as a whole, two of the
        // four rows remain.
        assertEquals(List.of(List.of(), List.of()), operate("cad_matcalcseting", "delete", settings[2], settings[3]));
        assertEquals(2, MemoryStore.table("cad_matcalcseting").size());
        // M-0 is still stored because its batch was refused.
        assertTrue(MemoryStore.table("cad_matcalcseting").containsKey(settings[0].get("id")));
    }

    /**
     * Stores a leaf expense item with its enabled flag and the id of the org that created it.
     */
    private static DynamicObject expenseItem(String name, boolean enable, long createOrg) {
        return save(obj("er_expenseitemedit", "name", name, "enable", enable, "isleaf", Boolean.TRUE,
                "createorg", obj("bos_org", "id", createOrg)));
    }

    /**
     * Builds an unsaved mapping for org 11, keeping a null sub-element or app as given so the
     * missing-value checks can be tested.
     */
    private static DynamicObject mapping(DynamicObject subElement, DynamicObject expenseItem, String appNum) {
        return obj("cad_subelementexpense", "org", ORG, "appnum", appNum, "subelement", subElement, "expenseitem", expenseItem);
    }

    @Test
    void subElementExpenseNewRows() {
        // One enabled and one disabled sub-element; only the enabled one is linked to element 51.
        DynamicObject enabled = save(obj("cad_subelement", "enable", Boolean.TRUE));
        DynamicObject disabled = save(obj("cad_subelement", "enable", Boolean.FALSE));
        save(obj("cad_elementdetail", "subelement", enabled, "element_id", 51L));
        DynamicObject travel = expenseItem("差旅费", true, 11L);
        DynamicObject mapped = expenseItem("已配置", true, 11L);
        // A stored cad mapping of the enabled sub-element to the "mapped" item, which later rows
        // collide with.
        save(mapping(enabled, mapped, "cad"));
        // filled takes its element from the sub-element's link (51), while chosen already carries
        // element 52, which is kept.
        DynamicObject filled = mapping(enabled, expenseItem("运费", true, 11L), "cad");
        // This item was created by org 12, which makes it not maintainable for org 11.
        DynamicObject chosen = mapping(enabled, expenseItem("办公费", true, 12L), "cad");
        chosen.set("element_id", 52L);
        DynamicObject stopped = expenseItem("停用费", false, 11L);

        List<List<String>> messages = operate("cad_subelementexpense", "save",
                mapping(null, travel, "cad"),
                mapping(disabled, stopped, null),
                filled,
                chosen,
                mapping(enabled, stopped, "cad"),
                mapping(enabled, expenseItem("水电费", true, 11L), null),
                mapping(enabled, mapped, "cad"),
                mapping(enabled, travel, "cad"),
                mapping(enabled, mapped, "eca"),
                mapping(enabled, mapped, "eca"));

        // Row 2 reports only the disabled sub-element, not its disabled item or missing app. Rows
        // 8 and 10 collide with earlier rows of the same batch (1 and 9), even though row 1
        // failed. Row 9 passes because app eca differs from the stored cad mapping.
        assertEquals(List.of(List.of("成本子要素未填写"),
                List.of("成本子要素使用状态为禁用"),
                List.of(),
                List.of("费用项目【办公费】不可维护"),
                List.of("费用项目【停用费】使用状态为禁用", "费用项目【停用费】不可维护"),
                List.of("所属应用未填写"),
                List.of("费用项目【已配置】已配置对应关系"),
                List.of("费用项目【差旅费】已配置对应关系"),
                List.of(),
                List.of("费用项目【已配置】已配置对应关系")), messages);
        // Elements are set on the objects even though the batch was refused.
        assertEquals(51L, filled.getLong("element.id"));
        assertEquals(52L, chosen.getLong("element.id"));
    }

    @Test
    void subElementExpenseSavedRowsSkipTheirOwnMappingAndTakeTheElement() {
        DynamicObject enabled = save(obj("cad_subelement", "enable", Boolean.TRUE));
        save(obj("cad_elementdetail", "subelement", enabled, "element_id", 51L));
        DynamicObject travel = expenseItem("差旅费", true, 11L);
        // own's element is changed to 52 after storing, and the save replaces it with the
        // sub-element's 51, unlike a new row, which keeps its chosen element.
        DynamicObject own = save(mapping(enabled, travel, "cad"));
        own.set("element_id", 52L);
        // other is stored with a different item and then switched in memory to travel, which own's
        // stored mapping already uses.
        DynamicObject other = save(mapping(enabled, expenseItem("运费", true, 11L), "cad"));
        other.set("expenseitem", travel);
        DynamicObject water = expenseItem("水电费", true, 11L);

        assertEquals(List.of(List.of(), List.of("费用项目【差旅费】已配置对应关系"), List.of(),
                        List.of("费用项目【水电费】已配置对应关系")),
                operate("cad_subelementexpense", "save", own, other, mapping(enabled, water, "cad"),
                        mapping(enabled, water, "cad")));
        assertEquals(51L, own.getLong("element.id"));
    }
}
