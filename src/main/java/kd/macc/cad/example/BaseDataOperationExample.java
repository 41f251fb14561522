/*
 * Acts as the host side of an entity operation. It reads the plugin and validator class names
 * registered under "entity.operation", builds instances, and lets plugins adjust the loaded fields
 * and add validators. Then it runs every validator over the whole batch and collects messages per
 * entity. If any entity has a message, nothing is written and plugins are not told to begin.
 * Otherwise plugins get beginOperationTransaction, and then the entities are removed (delete),
 * reset to status A (unaudit) or saved. obj and entry build data for this, and main runs several
 * scenarios against one store that is never cleared.
 */
package kd.macc.cad.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 示例：做宿主平台的那一部分，在存储的数据上执行实体操作，运行注册在该操作上的插件与校验器
 */
public class BaseDataOperationExample {

    /**
     * 操作的默认字段
     */
    private static final String[] DEFAULT_FIELDS = {"id", "number"};

    /**
     * 实例化注册在实体操作上的插件与校验器
     */
    public static List<Object> register(String entity, String operation) {
        // The list keeps the order of the class names, and plugins and validators later run in
        // that order.
        List<Object> parts = new ArrayList<>();
        // The metadata property is keyed as entity plus operation, for example
        // cad_matcalcseting.delete. Each name is trimmed, so spaces after commas are allowed.
        for (String className : EntityMetadataCache.getMetadata().getProperty(entity + "." + operation).split(",")) {
            try {
                // Each class needs a no-argument constructor. New instances are made on every
                // call, so no plugin state carries over from one operation to the next.
                parts.add(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A missing class or a failing constructor aborts registration, with the class
                // name as the message and the reflective exception as the cause.
                throw new IllegalStateException(className, e);
            }
        }
        return parts;
    }

    /**
     * 操作加载的字段：默认字段，经插件的 onPreparePropertys 调整
     */
    public static List<String> prepare(List<Object> parts) {
        // This is a mutable copy, so plugins can add to or remove from it while DEFAULT_FIELDS
        // stays unchanged.
        List<String> fieldKeys = new ArrayList<>(Arrays.asList(DEFAULT_FIELDS));
        for (Object part : parts) {
            // Validators in the list are skipped; only plugins take part in preparing fields.
            if (part instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) part).onPreparePropertys(new PreparePropertysEventArgs(fieldKeys));
            }
        }
        return fieldKeys;
    }

    /**
     * 执行操作（save、delete、unaudit）：先运行全部校验器，有提示时不写入；否则在事务中通知插件，再写入
     *
     * @return 每个实体的提示
     */
    public static List<List<String>> operate(String entity, String operation, DynamicObject... dataEntities) {
        // Gets a fresh set of instances for this one operation.
        List<Object> parts = register(entity, operation);
        prepare(parts);
        List<AbstractValidator> validators = new ArrayList<>();
        AddValidatorsEventArgs addValidatorsArgs = new AddValidatorsEventArgs(validators);
        // Directly registered validators join the list in registry order. Every other part is cast
        // to a plugin, so any other registered type fails here with a ClassCastException.
        for (Object part : parts) {
            if (part instanceof AbstractValidator) {
                validators.add((AbstractValidator) part);
            } else {
                ((AbstractOperationServicePlugIn) part).onAddValidators(addValidatorsArgs);
            }
        }
        // Each data entity is wrapped once, and all validators share these wrappers so their
        // messages can be looked up per wrapper afterwards.
        ExtendedDataEntity[] extendedDataEntities = Arrays.stream(dataEntities).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        // Every validator runs even after an earlier one has reported problems, so all messages
        // for the batch are gathered in one pass.
        for (AbstractValidator validator : validators) {
            validator.setDataEntities(extendedDataEntities);
            validator.validate();
        }
        List<List<String>> messages = new ArrayList<>();
        boolean failed = false;
        // There is one message list per entity, in input order, filled in validator order. An
        // entity without problems gets an empty list.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            List<String> entityMessages = new ArrayList<>();
            validators.forEach(validator -> entityMessages.addAll(validator.getErrorMessages(extendedDataEntity)));
            messages.add(entityMessages);
            // A single message on any entity marks the whole batch as failed.
            failed |= !entityMessages.isEmpty();
        }
        // This is all-or-nothing: one failing entity stops the writes for every entity, and
        // plugins never receive beginOperationTransaction.
        if (failed) {
            return messages;
        }
        // Plugins receive the raw entities, not the wrappers, and run before any store change, so
        // edits they make to those entities are part of the save below.
        BeginOperationTransactionArgs transactionArgs = new BeginOperationTransactionArgs(dataEntities);
        for (Object part : parts) {
            if (part instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) part).beginOperationTransaction(transactionArgs);
            }
        }
        // Delete removes each entity from the in-memory table by id, unaudit sets status to A, and
        // save changes nothing at this point.
        for (DynamicObject dataEntity : dataEntities) {
            if ("delete".equals(operation)) {
                MemoryStore.table(entity).remove(dataEntity.get("id"));
            } else if ("unaudit".equals(operation)) {
                dataEntity.set("status", "A");
            }
        }
        // Delete ends after the removal; every other operation, unaudit included, writes all
        // entities through SaveServiceHelper.
        if (!"delete".equals(operation)) {
            SaveServiceHelper.save(dataEntities);
        }
        // On success every inner list is empty; for example, two entities give [[], []].
        return messages;
    }

    /**
     * 新建实体数据，属性按名称、值成对给出
     */
    public static DynamicObject obj(String entity, Object... keyValues) {
        // The type is looked up by entity name. Pairs are applied in order, so a repeated name
        // keeps its last value.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // An odd argument count leaves the last name without a value and fails with an index
        // error, and each name must be a String.
        for (int i = 0; i < keyValues.length; i += 2) {
            // A name ending in _id sets a reference instead, so "subelement_id", 7 makes
            // subelement an object whose id is 7.
            dynamicObject.set((String) keyValues[i], keyValues[i + 1]);
        }
        return dynamicObject;
    }

    /**
     * 新建分录行并加入实体的分录
     */
    public static DynamicObject entry(DynamicObject parent, String entryName, Object... keyValues) {
        // The row's type is looked up by the entry name itself, so each entry name must also be a
        // known entity type.
        DynamicObject row = obj(entryName, keyValues);
        // The collection is created on first use, so the parent needs no prior setup.
        parent.getDynamicObjectCollection(entryName).add(row);
        return row;
    }

    /**
     * Prints one line per entity: its number followed by "passed" or by its messages, and then
     * whether the batch was written.
     */
    private static void run(String entity, String operation, DynamicObject... dataEntities) {
        System.out.println("== " + entity + " " + operation + " ==");
        List<List<String>> messages = operate(entity, operation, dataEntities);
        boolean failed = false;
        for (int i = 0; i < dataEntities.length; i++) {
            String label = "  " + dataEntities[i].getString("number") + ": ";
            // Several messages are joined with a newline plus the same label, so each one appears
            // on its own labelled line.
            System.out.println(label + (messages.get(i).isEmpty() ? "passed" : String.join("\n" + label, messages.get(i))));
            failed |= !messages.get(i).isEmpty();
        }
        System.out.println(failed ? "  -> refused, nothing written" : "  -> done");
    }

    private static String format(Date date) {
        // A null date prints as an empty string instead of reaching the formatter.
        return date == null ? "" : DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * The scenarios run in order on a shared store that is never cleared; later ones reuse org,
     * costBill and dimension.
     */
    public static void main(String[] args) {
        DynamicObject org = obj("bos_org", "id", 1001L, "name", "华东核算组织");
        // Month 0 is January, so this is 2026-01-01 00:00 local time.
        Date day = new GregorianCalendar(2026, 0, 1).getTime();

        // 成本中心分组反审核：组织参数对 cad_costcentergroup 启用生失效控制
        SystemParamServiceHelper.setAppParameter("cad", 1001L, "enableeffect", "cad_costcentergroup");
        DynamicObject auditor = obj("bos_user", "id", 501L, "name", "张三");
        DynamicObject[] groups = {
                obj("cad_costcentergroup", "number", "CCG-001", "name", "生产组", "org", org, "status", "C",
                        "effectdate", day, "expdate", TimeUtils.getDeFaultExpDate(), "auditor", auditor, "auditdate", day),
                obj("cad_costcentergroup", "number", "CCG-002", "name", "辅助组", "org", org, "status", "C",
                        "effectdate", day, "expdate", TimeUtils.getDeFaultExpDate(), "auditor", auditor, "auditdate", day)};
        // The groups are stored as audited (status C) first, so the unaudit below acts on existing
        // records.
        SaveServiceHelper.save(groups);
        run("cad_costcentergroup", "unaudit", groups);
        // An empty filter array returns every stored group row.
        for (DynamicObject row : QueryServiceHelper.query("cad_costcentergroup",
                "number,status,effectdate,expdate,auditor,auditdate", new QFilter[0])) {
            System.out.printf("  %-20s status=%s effectdate=%s expdate=%s auditor=%s auditdate=%s%n", row.getString("number"),
                    row.getString("status"), format(row.getDate("effectdate")), format(row.getDate("expdate")),
                    row.getString("auditor"), format(row.getDate("auditdate")));
        }

        // 成本归集配置保存：CC-002 与已存的 CC-001 组合重复，CC-003 字段映射与核算对象分录有误，CC-004 正确
        DynamicObject sourceBill = obj("bos_entityobject", "id", "im_materialreqoutbill");
        DynamicObject costBill = obj("bos_entityobject", "id", "cad_matusecollect");
        DynamicObject dimension = obj("cad_costcalcdimension", "id", 3001L);
        DynamicObject[] configs = new DynamicObject[4];
        for (int i = 0; i < configs.length; i++) {
            // The first two configs use app eca and the rest use cad, so CC-001 and CC-002 share
            // app, org, source bill, cost bill and dimension.
            configs[i] = obj("cad_costcollectconfig", "number", "CC-00" + (i + 1), "appnum", i < 2 ? "eca" : "cad",
                    "org", org, "sourcebill", sourceBill, "costbill", costBill, "costcalcdimension", dimension);
            entry(configs[i], "fieldmapentity", "seq", 1, "costfieldname", "物料", "sourcefieldname", "物料",
                    "sourcefield", "billentry.material", "selectvalue", "0");
            entry(configs[i], "costruleinfoentity", "seq", 1, "costobjname", "物料", "srcbillname", "物料",
                    "costobjfield", "material");
        }
        // Only CC-001 is stored beforehand, as the existing combination that CC-002 collides with.
        SaveServiceHelper.save(new DynamicObject[]{configs[0]});
        entry(configs[2], "fieldmapentity", "seq", 2, "costfieldname", " ", "selectvalue", "0");
        entry(configs[2], "fieldmapentity", "seq", 3, "costfieldname", "数量", "selectvalue", "1");
        // This row reads from subentry while row 1 reads from billentry, so CC-003 maps source
        // data from two different entries.
        entry(configs[2], "fieldmapentity", "seq", 4, "costfieldname", "金额", "selectvalue", "2",
                "sourcefield", "subentry.amount");
        entry(configs[2], "costruleinfoentity", "seq", 2, "costobjname", "", "srcbillname", "", "costobjfield", "lot");
        // CC-001 is not passed in. Because CC-002 and CC-003 fail, the all-or-nothing rule means
        // even the valid CC-004 is not written.
        run("cad_costcollectconfig", "save", configs[1], configs[2], configs[3]);

        // 成本配置方案保存：新方案 P-002 与已存的 P-001 组合重复，P-001 本身重新保存通过
        DynamicObject[] plans = new DynamicObject[2];
        for (int i = 0; i < plans.length; i++) {
            plans[i] = obj("cad_costconfigplan", "number", "P-00" + (i + 1), "appnum", "cad", "org", org,
                    "costbill", costBill, "calmethod", "1", "costcalcdimension", dimension);
        }
        // Only P-001 is stored. P-002 matches it on app, org, cost bill, calculation method and
        // dimension.
        SaveServiceHelper.save(new DynamicObject[]{plans[0]});
        // P-002's refusal blocks the whole batch, so the re-save of P-001 is not written either.
        run("cad_costconfigplan", "save", plans[1], plans[0]);

        // 物料计算维度设置保存：M-002 与已存的 M-001 成本类型相同，M-003 分录有计算维度但无物料或物料分类
        DynamicObject costType = obj("cad_costtype", "id", 2001L, "name", "标准成本");
        DynamicObject expiredCostType = obj("cad_costtype", "id", 2002L, "name", "计划成本");
        DynamicObject stored = obj("cad_matcalcseting", "number", "M-001", "name", "标准", "costtype", costType);
        DynamicObject expired = obj("cad_matcalcseting", "number", "M-004", "name", "计划", "costtype", expiredCostType);
        // Both settings are stored here so the delete scenario below can target them.
        SaveServiceHelper.save(new DynamicObject[]{stored, expired});
        DynamicObject sameType = obj("cad_matcalcseting", "number", "M-002", "name", "重复", "costtype", costType);
        DynamicObject noMaterial = obj("cad_matcalcseting", "number", "M-003", "name", "分录", "costtype",
                obj("cad_costtype", "id", 2003L, "name", "实际成本"));
        // The entry row carries a calculation dimension but no material or material group.
        entry(noMaterial, "entryentity", "calcdimension", dimension);
        // Both entities fail, so neither is written.
        run("cad_matcalcseting", "save", sameType, noMaterial);

        // 物料计算维度设置删除：M-001 的成本类型有卷算结果，M-004 的更新结果已失效
        SaveServiceHelper.save(new DynamicObject[]{obj("cad_calcsimulationresult", "costtype", costType),
                obj("cad_calceffectiveresult", "costtype", expiredCostType, "effectdate", day, "expdate", day)});
        // M-004's effective result has the same effect and expiry day; M-001 is refused, so in
        // this batch M-004 is not deleted either.
        run("cad_matcalcseting", "delete", stored, expired);

        // 子要素费用项目对应：S-1 正确（成本要素由子要素带出），S-2 的费用项目组织不可用，S-3 的子要素禁用
        SaveServiceHelper.save(new DynamicObject[]{obj("cad_subelement", "enable", Boolean.TRUE),
                obj("cad_subelement", "enable", Boolean.FALSE)});
        List<Object> subElementIds = new ArrayList<>(MemoryStore.table("cad_subelement").keySet());
        // Links the first sub-element to element 4001, which S-1's save reports back as element.id
        // below.
        SaveServiceHelper.save(new DynamicObject[]{obj("cad_elementdetail", "subelement_id", subElementIds.get(0),
                "element_id", 4001L)});
        DynamicObject usable = obj("er_expenseitemedit", "name", "差旅费", "enable", Boolean.TRUE, "isleaf", Boolean.TRUE,
                "createorg", org);
        // This item was created by org 1002, not by the mappings' org 1001.
        DynamicObject otherOrgs = obj("er_expenseitemedit", "name", "办公费", "enable", Boolean.TRUE, "isleaf", Boolean.TRUE,
                "createorg", obj("bos_org", "id", 1002L));
        SaveServiceHelper.save(new DynamicObject[]{usable, otherOrgs});
        DynamicObject[] mappings = new DynamicObject[3];
        for (int i = 0; i < mappings.length; i++) {
            // The mappings use the stored sub-element ids by position: the first for S-1 and S-2,
            // the second for S-3.
            mappings[i] = obj("cad_subelementexpense", "number", "S-" + (i + 1), "org", org, "appnum", "cad",
                    "subelement_id", subElementIds.get(i < 2 ? 0 : 1), "expenseitem", i == 1 ? otherOrgs : usable);
        }
        run("cad_subelementexpense", "save", mappings);
        // The element is set on the object during validation, so it prints even though the batch
        // was refused and nothing was written.
        System.out.println("  S-1 element filled in: " + mappings[0].getString("element.id"));
    }
}
