package kd.pmgt.pmbs.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProjectBookReportFormTplPluginTest {
    private DynamicObject project;

    @BeforeEach
    void seed() {
        DataStore.clear();
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setUserId(7L);
        save("bos_org", 100L);
        save("perm_role", "117VXH+9X6P2");
        project = save("bd_project", 1L, "name", "P1");
        DynamicObject approval = save("pmas_pro_approval", 11L, "pro", project,
                "probudgetctrl", "CTRL_OVERALLBUDGET", "outamount", new BigDecimal("100"));
        DynamicObject status = save("pmct_contractstatus", 31L, "number", "EFFECTIVE");
        save("pmct_contracttpl", 41L, "project", project, "billstatus", "C", "paydirection", "OUT",
                "contractstatus", status, "totaloftaxamount", new BigDecimal("300"));
        save("pmba_projectrpt_rows", 51L, "rpro", project, "rbillname", approval,
                "billnametxt", "P1", "probudgetctrl", "CTRL_OVERALLBUDGET");
    }

    @Test
    void projectReportFillsTheTreeGridWithEnrichedRows() {
        ReportView view = open("pmba_projectrpt");
        view.invokeOperation("refresh");

        DynamicObject row = view.getModel().getEntryRowEntity("treeentryentity", 0);
        assertEquals(new BigDecimal("300"), row.getBigDecimal("toutcontamount"));
        assertEquals(1, row.getInt("toutcontractcount"));
    }

    private static ReportView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("pmba");
        ReportView view = new ReportView(parameter, "pmba_projectrpt_rows");
        view.addControl(new EntryGrid("entryentity"));
        view.addControl(new TreeEntryGrid("treeentryentity"));
        view.addControl(new BasedataEdit("ebillname", "pmas_pro_approval"));
        view.open(new ProjectBookReportFormTplPlugin());
        return view;
    }

    private static DynamicObject save(String entity, Object id, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        record.set("id", id);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
