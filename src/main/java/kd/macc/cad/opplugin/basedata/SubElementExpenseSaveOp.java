/*
 * Validates saves of rows that map cost sub-elements to expense items, and fills in each row's
 * cost element from its sub-element. onPreparePropertys loads the fields that the checks read. The
 * validator added in onAddValidators then loads, once per batch, the enabled sub-elements and the
 * sub-element to element map, and checks each row. The checks cover a missing or disabled
 * sub-element, a disabled expense item, an expense item outside the org's enabled leaf items, a
 * missing application or org, and an expense item already mapped for the same org and application.
 * The private query helpers never return null, so callers test membership directly.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 成本子要素费用项目对应表保存插件<br>
 */
public class SubElementExpenseSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 加载下级字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is a field the validator below reads from the row, so removing one
        // leaves that read without its loaded value.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("element");
        fieldKeys.add("subelement");
        fieldKeys.add("expenseitem");
        fieldKeys.add("appnum");
    }

    /**
     * 校验，保存，新增时，成本子要素为空时给出提示;<br>
     * 使用状态为禁用时给出提示
     * 所属核算组织与成本要素、费用项目不能为空，
     * 经费用项目按核算组织不可重复配置，即同一核算组下的经费用项目是唯一的
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // One anonymous validator handles the whole batch. It first decides whether the batch
        // holds only new rows, then runs one of two similar per-row loops. The loops differ in how
        // the cost element is set and how duplicates are found.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // isAdd stays true only if no row has an id. A single saved row, such as id 55
                // among otherwise new rows, sends the whole batch down the update branch.
                boolean isAdd = true;
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // 同一核算组织、所属应用下已配置的费用项目
                Map<String, Set<Long>> orgExpenseItemMap = new HashMap<>(16);
                // 核算组织下可维护的费用项目
                Map<Long, Set<Long>> orgLeafItemMap = new HashMap<>(16);
                Set<Long> subElementIds = new HashSet<>(16);
                // Loaded once per validate call from cad_subelement, covering every enabled
                // sub-element, not just those in the batch.
                Set<Long> enableSubElementIds = getAllEnableSubElement();
                // Stays an empty map when no row has a sub-element, so later lookups then return
                // null.
                Map<Long, Long> subEle2EleMap = new HashMap<>(16);
                // 判断是否为新增，并收集成本子要素
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject subEleExpenseItem = dataEntity.getDataEntity();
                    long id = subEleExpenseItem.getLong("id");
                    if (!CadEmptyUtils.isEmpty(id)) {
                        isAdd = false;
                    }
                    DynamicObject subElement = subEleExpenseItem.getDynamicObject("subelement");
                    // Rows without a sub-element add nothing here; they are reported in the loops
                    // below.
                    if (!CadEmptyUtils.isEmpty(subElement)) {
                        subElementIds.add(subElement.getLong("id"));
                    }

                }
                // Skips the query when the batch has no sub-elements, so the in-filter never gets
                // an empty set.
                if (!subElementIds.isEmpty()) {
                    subEle2EleMap = getSubEle2EleMap(subElementIds);
                }
                if (isAdd) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject subEleExpenseItem = dataEntity.getDataEntity();
                        // orgLeafItemMap caches the leaf-item query per org, so ten rows for org
                        // 100 query er_expenseitemedit once.
                        long orgId = subEleExpenseItem.getLong("org.id");
                        // 可维护的费用项目
                        if (!orgLeafItemMap.containsKey(orgId)) {
                            Set<Long> leafExpenseItems = getLeafExpenseItem(orgId);
                            orgLeafItemMap.put(orgId, leafExpenseItems);
                        }
                        DynamicObject subElement = subEleExpenseItem.getDynamicObject("subelement");
                        // 成本子要素未填写
                        if (CadEmptyUtils.isEmpty(subElement)) {
                            // An empty sub-element is reported, but unlike a disabled one it does
                            // not stop the remaining checks for the row.
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("成本子要素未填写", "SubElementExpenseSaveOp_6", "macc-cad-opplugin"));
                        } else {
                            // 禁用提示
                            if (!enableSubElementIds.contains(subElement.getLong("id"))) {
                                addErrorMessage(dataEntity,
                                        ResManager.loadKDString("成本子要素使用状态为禁用", "SubElementExpenseSaveOp_7", "macc-cad-opplugin"));
                                // A disabled sub-element ends this row's checks, so its expense
                                // item, application and duplicate checks are skipped and its
                                // expense item is not recorded for the batch.
                                continue;
                            } else {
                                DynamicObject element = subEleExpenseItem.getDynamicObject("element");
                                // 为空时，设置成本要素
                                if (CadEmptyUtils.isEmpty(element)) {
                                    // In this branch the element is looked up only when left
                                    // empty; an element already on the row is kept.
                                    Long elementId = subEle2EleMap.get(subElement.getLong("id"));
                                    if (CadEmptyUtils.isEmpty(elementId)) {
                                        addErrorMessage(dataEntity,
                                                ResManager.loadKDString("根据成本子要素未找到成本要素", "SubElementExpenseSaveOp_5", "macc-cad-opplugin"));
                                    }
                                    // Runs even when the lookup failed, so element_id is then set
                                    // to null alongside the error.
                                    subEleExpenseItem.set("element_id", elementId);
                                }
                            }
                        }
                        // Rows with an empty sub-element also reach these expense item checks,
                        // since only the disabled case continues.
                        DynamicObject expenseItem = subEleExpenseItem.getDynamicObject("expenseitem");
                        long expenseId = expenseItem.getLong("id");
                        boolean enable = expenseItem.getBoolean("enable");
                        // 禁用提示
                        if (!enable) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("费用项目【%s】使用状态为禁用", "SubElementExpenseSaveOp_3",
                                                    "macc-cad-opplugin"),
                                            expenseItem.getString("name")));
                        }
                        // 可维护的费用项目
                        Set<Long> leafExpenseItems = orgLeafItemMap.get(orgId);
                        // 不可维护
                        if (!leafExpenseItems.contains(expenseId)) {
                            // The set comes from getLeafExpenseItem. An empty org gets an empty
                            // set, so such a row fails here as well as reporting the missing org.
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("费用项目【%s】不可维护",
                                            "SubElementExpenseSaveOp_4", "macc-cad-opplugin"), expenseItem.getString("name")));
                        }
                        String appNum = subEleExpenseItem.getString("appnum");
                        // 所属应用未填写
                        if (StringUtils.isEmpty(appNum)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("所属应用未填写", "SubElementExpenseSaveOp_0", "macc-cad-opplugin"));
                        }
                        // 核算组织未选择
                        if (CadEmptyUtils.isEmpty(orgId)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("核算组织未填写", "SubElementExpenseSaveOp_1", "macc-cad-opplugin"));
                        }
                        // 重复配置校验
                        String orgAppKey = orgId + "_" + appNum;
                        // Keyed by org and application as text: org 100 with app "cad" gives
                        // "100_cad". The database query runs once per key.
                        if (!orgExpenseItemMap.containsKey(orgAppKey)) {
                            // The key is built even for a missing org or app. getExpenseItem then
                            // returns an empty set without querying.
                            Set<Long> dbExpenseItems = getExpenseItem(orgId, appNum);
                            orgExpenseItemMap.put(orgAppKey, dbExpenseItems);
                        }
                        // This is the cached set itself, not a copy, so the add below changes what
                        // later rows with the same key see.
                        Set<Long> expenseItemIds = orgExpenseItemMap.get(orgAppKey);
                        // A missing org or app, already reported above, skips the duplicate check
                        // entirely.
                        if (!CadEmptyUtils.isEmpty(orgId) && !StringUtils.isEmpty(appNum)) {
                            // Example: org 100, app "cad", no stored rows, and two new rows both
                            // with expense item 7. The first row passes and records 7; the second
                            // is reported as already configured.
                            if (expenseItemIds.contains(expenseId)) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("费用项目【%s】已配置对应关系",
                                                "SubElementExpenseSaveOp_2", "macc-cad-opplugin"), expenseItem.getString("name")));
                            } else {
                                // Adding the id here lets a later row in the same batch with the
                                // same org, app and expense item be reported as already configured, not
                                // only rows already in the database.
                                expenseItemIds.add(expenseId);
                            }

                        }
                    }
                } else {
                    // Update branch: every row, new or saved, is checked here once any row in the
                    // batch has an id.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject subEleExpenseItem = dataEntity.getDataEntity();
                        long orgId = subEleExpenseItem.getLong("org.id");
                        // 可维护的费用项目
                        if (!orgLeafItemMap.containsKey(orgId)) {
                            Set<Long> leafExpenseItems = getLeafExpenseItem(orgId);
                            orgLeafItemMap.put(orgId, leafExpenseItems);
                        }
                        DynamicObject subElement = subEleExpenseItem.getDynamicObject("subelement");
                        // 成本子要素未填写
                        if (CadEmptyUtils.isEmpty(subElement)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("成本子要素未填写", "SubElementExpenseSaveOp_6", "macc-cad-opplugin"));
                        } else {
                            // 禁用提示
                            if (!enableSubElementIds.contains(subElement.getLong("id"))) {
                                addErrorMessage(dataEntity,
                                        ResManager.loadKDString("成本子要素使用状态为禁用", "SubElementExpenseSaveOp_7", "macc-cad-opplugin"));
                                // As in the add branch, a disabled sub-element skips the rest of
                                // this row's checks.
                                continue;
                            } else {
                                // Unlike the add branch, the element is always replaced by the one
                                // mapped from the sub-element, even when the row already has one.
                                Long elementId = subEle2EleMap.get(subElement.getLong("id"));
                                if (CadEmptyUtils.isEmpty(elementId)) {
                                    addErrorMessage(dataEntity,
                                            ResManager.loadKDString("根据成本子要素未找到成本要素", "SubElementExpenseSaveOp_5", "macc-cad-opplugin"));
                                }
                                // A failed lookup stores null in element_id alongside the error.
                                subEleExpenseItem.set("element_id", elementId);
                            }
                        }
                        DynamicObject expenseItem = subEleExpenseItem.getDynamicObject("expenseitem");
                        long expenseId = expenseItem.getLong("id");
                        boolean enable = expenseItem.getBoolean("enable");
                        // 禁用提示
                        if (!enable) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("费用项目【%s】使用状态为禁用",
                                            "SubElementExpenseSaveOp_3", "macc-cad-opplugin"), expenseItem.getString("name")));
                        }
                        // 可维护的费用项目
                        Set<Long> leafExpenseItems = orgLeafItemMap.get(orgId);
                        // 不可维护
                        if (!leafExpenseItems.contains(expenseId)) {
                            // Same leaf check as the add branch, with a message that names the
                            // leaf requirement.
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("费用项目【%s】非叶子节点，不可维护",
                                            "SubElementExpenseSaveOp_4", "macc-cad-opplugin"), expenseItem.getString("name")));
                        }
                        String appNum = subEleExpenseItem.getString("appnum");
                        // 所属应用未填写
                        if (StringUtils.isEmpty(appNum)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("所属应用未填写", "SubElementExpenseSaveOp_0", "macc-cad-opplugin"));
                        }
                        // 核算组织未选择
                        if (CadEmptyUtils.isEmpty(orgId)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("核算组织未填写", "SubElementExpenseSaveOp_1", "macc-cad-opplugin"));
                        }

                        // The row's own id is excluded so that saving an existing row unchanged
                        // does not count its stored expense item as a duplicate. This query runs
                        // once per row and is not cached; the items of earlier rows in the batch
                        // with the same org and app are added to it.
                        Set<Long> expenseItemIds = getExpenseItem(orgId, appNum,
                                subEleExpenseItem.getLong("id"));
                        // Here orgExpenseItemMap holds only items accepted earlier in this batch,
                        // not database rows. computeIfAbsent creates an empty set the first time a
                        // key is seen.
                        Set<Long> batchExpenseItems = orgExpenseItemMap.computeIfAbsent(orgId + "_" + appNum,
                                key -> new HashSet<>(16));
                        // The query result is a new set, so merging into it leaves
                        // batchExpenseItems unchanged. Example: saved rows 55 and 56 in one batch
                        // both set item 9, and no stored row has 9. Row 55 passes and records 9;
                        // row 56 then sees 9 through the merge and is reported.
                        expenseItemIds.addAll(batchExpenseItems);
                        if (!CadEmptyUtils.isEmpty(orgId) && !StringUtils.isEmpty(appNum)) {
                            if (expenseItemIds.contains(expenseId)) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("费用项目【%s】已配置对应关系",
                                                "SubElementExpenseSaveOp_2", "macc-cad-opplugin"), expenseItem.getString("name")));
                            } else {
                                // Recorded only when the row passes, so a reported duplicate is
                                // not added again.
                                batchExpenseItems.add(expenseId);
                            }

                        }
                    }
                }

            }
        });
    }

    /**
     * 查询核算组织下除ID外的费用项目
     *
     * @param orgId 核算组织
     * @param appNum 所属应用
     * @param id 排除的数据ID
     * @return 费用项目ID集合
     */
    private Set<Long> getExpenseItem(Long orgId, String appNum, long id) {
        // Returns the expense items already mapped for the org and application, leaving out the
        // row with the given id. A missing org or app gives an empty set and no query.
        Set<Long> expenseItemIds = new HashSet<>(8);
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(appNum)) {
            return expenseItemIds;
        }
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        if (!CadEmptyUtils.isEmpty(id)) {
            // The exclusion is joined onto the application filter. With the org filter in the same
            // array, the query matches org, appnum and any id other than the row's own.
            appNumQf.and("id", "!=", id);
        }
        DynamicObjectCollection subElementExpense = QueryServiceHelper.query("cad_subelementexpense",
                "expenseitem.id",
                new QFilter[]{orgQf, appNumQf});
        // Each stored row adds its expense item id; rows sharing an item count once because the
        // result is a set.
        subElementExpense.forEach(p -> expenseItemIds.add(p.getLong("expenseitem.id")));

        return expenseItemIds;
    }

    /**
     * 查询核算组织下已配置的费用项目
     *
     * @param orgId 核算组织
     * @param appNum 所属应用
     * @return 费用项目ID集合
     */
    private Set<Long> getExpenseItem(Long orgId, String appNum) {
        // Same query as the three-argument overload, but no row is excluded. The add branch uses
        // it because its rows have no id yet.
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(appNum)) {
            return new HashSet<>(0);
        }
        Set<Long> expenseItemIds = new HashSet<>(16);
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("appnum", "=", appNum)};
        DynamicObjectCollection subElementExpense = QueryServiceHelper.query("cad_subelementexpense",
                "expenseitem.id",
                filters);
        subElementExpense.forEach(p -> expenseItemIds.add(p.getLong("expenseitem.id")));
        return expenseItemIds;
    }

    /**
     * 查询使用状态为启用且为叶子节点的费用项目
     *
     * @param orgId 组织
     * @return Set
     */
    private Set<Long> getLeafExpenseItem(Long orgId) {
        // Returns the ids of enabled leaf expense items the org may use; an empty org gives an
        // empty set without querying.
        Set<Long> expenseItemIds = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(orgId)) {
            return expenseItemIds;
        }
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        filter.and("isleaf", "=", Boolean.TRUE);
        // Narrows er_expenseitemedit to the items that the org's base data filter allows, matched
        // on id. When no filter comes back, the query is not restricted by org.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataProFilter("er_expenseitemedit", orgId,
                "id");
        if (baseDataFilter != null) {
            filter.and(baseDataFilter);
        }
        DynamicObjectCollection expenseItemEdits = QueryServiceHelper.query("er_expenseitemedit", "id",
                new QFilter[]{filter});
        if (expenseItemEdits != null) {
            for (DynamicObject expenseItemEdit : expenseItemEdits) {
                long expenseItemId = expenseItemEdit.getLong("id");
                expenseItemIds.add(expenseItemId);
            }
        }
        return expenseItemIds;
    }

    /**
     * 取子要素对应要素map
     *
     * @param subElementIds 子要素ID集合
     * @return 子要素对应要素map
     */
    private Map<Long, Long> getSubEle2EleMap(Set<Long> subElementIds) {
        // Maps each given sub-element id to its cost element, read from cad_elementdetail.
        Map<Long, Long> subEle2EleMap = new HashMap<>(16);
        // 子要素过滤
        QFilter subElementIdFilter = new QFilter("subelement", "in", subElementIds);
        // 成本要素明细
        DynamicObjectCollection elementRelations = QueryServiceHelper.query("cad_elementdetail",
                "subelement,element",
                new QFilter[]{subElementIdFilter});
        if (!CadEmptyUtils.isEmpty(elementRelations)) {
            for (DynamicObject elementRelation : elementRelations) {
                long subElementId = elementRelation.getLong("subelement");
                long elementId = elementRelation.getLong("element");
                // If several detail rows name the same sub-element, the last one read overwrites
                // the earlier ones.
                subEle2EleMap.put(subElementId, elementId);
            }
        }
        return subEle2EleMap;
    }

    /**
     * 取启用状态的子要素
     *
     * @return Set
     */
    private Set<Long> getAllEnableSubElement() {
        // Collects every enabled sub-element id; the validator only tests membership against this
        // set.
        Set<Long> subElementIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement",
                "id",
                new QFilter[]{qFilter});
        if (!CadEmptyUtils.isEmpty(subElements)) {
            for (DynamicObject subElement : subElements) {
                subElementIds.add(subElement.getLong("id"));
            }
        }
        return subElementIds;
    }
}
