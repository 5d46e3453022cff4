package kd.pmgt.pmbs.example;

import static kd.pmgt.pmbs.example.ExampleData.addRow;
import static kd.pmgt.pmbs.example.ExampleData.save;
import static kd.pmgt.pmbs.example.ExampleData.text;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.report.budget.ProjectBudgetViewReportFormPlugin;

/**
 * Plays the host for the budget view: seeds two projects with budgets and a budget registration,
 * shows a bill with two entry rows selected, opens the budget view from it, queries and prints the
 * header and the rendered list.
 */
public class ProjectBudgetViewReportExample {
    /** The data-source entity of the budget view: one row per project budget. */
    public static final String REPORT_ROWS = "pmbs_projectbudgetview_rows";
    /** The bill entity that opens the budget view. */
    public static final String BILL_ENTITY = "pmct_outcontract";
    /** The columns of the report list. */
    public static final String[] COLUMNS = {"project", "budget", "budgetamt", "sumbudamt", "occupyamt",
            "occupybalance", "usageamt", "usagebalance", "yeartotalusagebalance", "yearbudgetamt", "yearusageamt",
            "yearusagebalance"};
    private static final String[] HEADER = {"projectnum", "projectname", "proyear", "proamt", "proyearbudgetamt",
            "probudgetamt", "proyeartotalbudgetamt"};

    public static void main(String[] args) {
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setUserId(7L);
        DynamicObject bridge = save("bd_project", 1L, "number", "P-001", "name", "Harbour bridge");
        DynamicObject lighting = save("bd_project", 2L, "number", "P-002", "name", "Bridge lighting");
        Calendar applyDate = Calendar.getInstance();
        applyDate.set(2026, Calendar.MARCH, 1, 0, 0, 0);
        save("pmas_pro_approval", 11L, "pro", bridge, "probudgetctrl", "CTRL_OVERALLBUDGET",
                "projectapplydate", applyDate.getTime(), "projcetbugamt", new BigDecimal("8000"),
                "proyearbudgetamt", new BigDecimal("2000"));
        save("pmas_pro_approval", 12L, "pro", lighting, "probudgetctrl", "CTRL_SUMYEARBUDGET",
                "projectapplydate", applyDate.getTime(), "projcetbugamt", new BigDecimal("900"));
        DynamicObject steel = save("pmas_budget", 21L, "name", "Steel");
        DynamicObject labour = save("pmas_budget", 22L, "name", "Labour");
        DynamicObject cabling = save("pmas_budget", 23L, "name", "Cabling");
        save("pmas_totalbudgetctrl", 31L, "tproject", bridge, "tbudgettype", "OUT",
                "tbudgetamt", new BigDecimal("5000"), "tsumbudamt", new BigDecimal("3000"));
        registerBudget("entry.project", "entry.budget");
        // Steel has a second row right below its first, so their equal amounts merge; Labour's stay apart.
        budgetRow(41L, bridge, steel, "1000", "1500", "300", "100", "200", "50", "600", "100", "20");
        budgetRow(44L, bridge, steel, "1000", "1500", "0", "0", "50", "0", "600", "30", "0");
        budgetRow(42L, bridge, labour, "1000", "1200", "200", "0", "100", "0", "400", "80", "0");
        budgetRow(43L, lighting, cabling, "500", "800", "100", "50", "60", "40", "300", "30", "10");

        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL_ENTITY));
        bill.set("id", 5001L);
        addRow(bill, "entry", "project", bridge, "budget", steel);
        addRow(bill, "entry", "project", bridge, "budget", labour);
        addRow(bill, "entry", "project", lighting, "budget", cabling);
        ReportView report = open(showBill(bill, "entry", 0, 1), bill);
        report.invokeOperation("refresh");

        System.out.println("Budget view opened from bill " + bill.getPkValue() + ", entry rows 0 and 1 selected");
        for (String key : HEADER) {
            System.out.println("  " + key + " = " + text(report.getModel().getValue(key)));
        }
        for (String message : report.getMessages()) {
            System.out.println("message: " + message);
        }
        ReportList list = report.getControl("reportlistap");
        System.out.println("Rendered list (" + list.getRenderedRows().size() + " rows; ^ = merged with the cell above)");
        for (int i = 0; i < list.getRenderedRows().size(); i++) {
            Set<String> merged = list.getMergedKeys().get(i);
            StringBuilder line = new StringBuilder(" ");
            for (Map.Entry<String, String> cell : list.getRenderedRows().get(i).entrySet()) {
                line.append(' ').append(cell.getKey()).append('=').append(cell.getValue())
                        .append(merged.contains(cell.getKey()) ? "^" : "");
            }
            System.out.println(line);
        }
    }

    /** The registration of the bill entity for the budget view, reading project and budget at those keys. */
    public static void registerBudget(String projectKey, String budgetKey) {
        DynamicObject budgetReg = save("pmbs_budgetreg", 1L, "billentity", BILL_ENTITY,
                "operation", "queryProjectBudget", "budgettype", "OUT");
        addRow(budgetReg, "regentry", "fieldtype", "PROJECT", "fieldregkey", projectKey);
        addRow(budgetReg, "regentry", "fieldtype", "BUDGET", "fieldregkey", budgetKey);
    }

    /** A row of the report's data source, amounts in the order of the column keys below. */
    public static void budgetRow(long id, DynamicObject project, DynamicObject budget, String... amounts) {
        String[] keys = {"budgetamt", "sumbudamt", "occupyamt", "preoccupyamt", "usageamt", "preusageamt",
                "yearbudgetamt", "yearusageamt", "yearpreusageamt"};
        DynamicObject row = save(REPORT_ROWS, id, "project", project, "budget", budget);
        for (int i = 0; i < amounts.length; i++) {
            row.set(keys[i], new BigDecimal(amounts[i]));
        }
    }

    /** Shows the bill in a view whose entry grid has those rows selected. */
    public static FormView showBill(DynamicObject bill, String gridKey, int... selectedRows) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(bill.getDynamicObjectType().getName());
        FormView billView = new FormView(parameter, bill);
        EntryGrid grid = new EntryGrid(gridKey);
        grid.selectRows(selectedRows);
        billView.addControl(grid);
        return billView;
    }

    /**
     * Opens the budget view as the bill's opener does: the bill's entity and the serialized bill as
     * custom parameters (none when the bill is null), the bill's view as parent.
     */
    public static ReportView open(FormView billView, DynamicObject bill) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmbs_projectbudgetview");
        if (bill != null) {
            parameter.setCustomParam("entityNumber", bill.getDynamicObjectType().getName());
            parameter.setCustomParam("dataEntity",
                    DynamicObjectSerializeUtil.serialize(new Object[]{bill}, bill.getDynamicObjectType()));
        }
        ReportView report = new ReportView(parameter, REPORT_ROWS, COLUMNS);
        report.setParentView(billView);
        report.open(new ProjectBudgetViewReportFormPlugin());
        return report;
    }
}
