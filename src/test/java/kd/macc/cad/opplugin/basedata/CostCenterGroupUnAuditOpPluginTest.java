/*
 * Tests the cost center group unaudit plugin. When an org's parameter enables effect control for
 * groups, unaudit stores an audited copy that expires at the moment the original reopens. The copy
 * takes its audit values from the stored row, and the original gets status A with a new effect
 * date. Without the parameter, without an org, or with no entities, no copy is made.
 */
package kd.macc.cad.opplugin.basedata;

import static kd.macc.cad.example.BaseDataOperationExample.obj;
import static kd.macc.cad.example.BaseDataOperationExample.operate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.example.BaseDataOperationExample;

class CostCenterGroupUnAuditOpPluginTest {

    /**
     * Month 0 is January, so this is 2026-01-01 00:00 local time.
     */
    private static final Date DAY = new GregorianCalendar(2026, 0, 1).getTime();

    /**
     * Each test gets an empty store, because stored() reads every group row in the table.
     */
    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    /** Stores two audited groups of the org, then hands them in without their audit values. */
    private static DynamicObject[] storeGroups(DynamicObject org) {
        DynamicObject[] groups = new DynamicObject[2];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = obj("cad_costcentergroup", "number", "G-" + i, "org", org, "status", "C", "effectdate", DAY,
                    "expdate", TimeUtils.getDeFaultExpDate(), "auditor", obj("bos_user", "id", 501L), "auditdate", DAY);
        }
        SaveServiceHelper.save(groups);
        // The audit values are cleared only on the objects in memory, so the copy's auditor 501
        // and audit date can only come from the store.
        for (DynamicObject group : groups) {
            group.set("auditor", null);
            group.set("auditdate", null);
        }
        return groups;
    }

    /**
     * Rows come back in the table's iteration order; the first test relies on the originals coming
     * before the copies.
     */
    private static List<DynamicObject> stored() {
        return new ArrayList<>(MemoryStore.table("cad_costcentergroup").values());
    }

    @Test
    void unAuditKeepsExpiredCopyWithStoredAuditorAndReopensOriginal() {
        // Enables effect control for cad_costcentergroup at org 11.
        SystemParamServiceHelper.setAppParameter("cad", 11L, "enableeffect", "cad_costcentergroup");
        DynamicObject[] groups = storeGroups(obj("bos_org", "id", 11L));
        // Captured before the operation so the reopened effect date can be checked as no earlier
        // than this moment.
        Date before = new Date();

        assertEquals(List.of(List.of(), List.of()), operate("cad_costcentergroup", "unaudit", groups));

        List<DynamicObject> rows = stored();
        // Two originals plus one copy of each.
        assertEquals(4, rows.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject original = rows.get(i);
            DynamicObject copy = rows.get(i + 2);
            assertEquals("A", original.getString("status"));
            assertFalse(original.getDate("effectdate").before(before));
            assertEquals(TimeUtils.getDeFaultExpDate(), original.getDate("expdate"));
            // The copy's number is the original's number, a dash and ten digits.
            assertTrue(copy.getString("number").matches("G-" + i + "-\\d{10}"), copy.getString("number"));
            assertEquals("C", copy.getString("status"));
            assertEquals(DAY, copy.getDate("effectdate"));
            // The copy expires exactly when the reopened original becomes effective, so the two
            // periods meet with no gap.
            assertEquals(original.getDate("effectdate"), copy.getDate("expdate"));
            assertEquals(501L, copy.getLong("auditor.id"));
            assertEquals(DAY, copy.getDate("auditdate"));
        }
        // The list is compared exactly: after the plugin's preparation, id is no longer among the
        // loaded fields.
        assertEquals(List.of("number", "name", "org", "status", "effectdate", "expdate", "auditor", "auditdate", "costcenter"),
                BaseDataOperationExample.prepare(BaseDataOperationExample.register("cad_costcentergroup", "unaudit")));
    }

    @Test
    void noCopyWhenParameterOffOrNoOrgOrEmptyBatch() {
        // Org 12 enables only cad_costcenter, and org 0's setting does not reach groups that have
        // no org.
        SystemParamServiceHelper.setAppParameter("cad", 12L, "enableeffect", "cad_costcenter");
        SystemParamServiceHelper.setAppParameter("cad", 0L, "enableeffect", "cad_costcentergroup");
        DynamicObject[] groups = storeGroups(obj("bos_org", "id", 12L));
        DynamicObject[] noOrg = storeGroups(null);

        operate("cad_costcentergroup", "unaudit", groups);
        operate("cad_costcentergroup", "unaudit", noOrg);
        // An empty batch must run without error.
        operate("cad_costcentergroup", "unaudit");

        List<DynamicObject> rows = stored();
        // The four rows are exactly the stored originals, so no copies were added.
        assertEquals(4, rows.size());
        for (DynamicObject row : rows) {
            assertEquals("A", row.getString("status"));
            assertEquals(DAY, row.getDate("effectdate"));
        }
    }
}
