/*
 * Exercises the project budget view report opened from a bill. Each test seeds DataStore with
 * projects, budgets and control records, builds a bill whose entry rows pair a project with a
 * budget, shows it with some rows selected, opens the report on it and runs its refresh operation.
 * Assertions read the report model's header values, the rendered rows and merged cells of the
 * reportlistap list, and the report's messages. The seed calls registerBudget with entry.project
 * and entry.budget, so a test that needs deeper keys registers again before it builds its bill.
 */
package kd.pmgt.pmbs.report.budget;

import static kd.pmgt.pmbs.example.ExampleData.addRow;
import static kd.pmgt.pmbs.example.ExampleData.save;
import static kd.pmgt.pmbs.example.ProjectBudgetViewReportExample.BILL_ENTITY;
import static kd.pmgt.pmbs.example.ProjectBudgetViewReportExample.budgetRow;
import static kd.pmgt.pmbs.example.ProjectBudgetViewReportExample.open;
import static kd.pmgt.pmbs.example.ProjectBudgetViewReportExample.registerBudget;
import static kd.pmgt.pmbs.example.ProjectBudgetViewReportExample.showBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DataStore;

class ProjectBudgetViewReportFormPluginTest {
    /**
     * Seeded records shared by the tests, set again by seed before each test after DataStore is
     * cleared.
     */
    private DynamicObject bridge;
    private DynamicObject lighting;
    private DynamicObject approval;
    private DynamicObject steel;
    private DynamicObject labour;
    private DynamicObject cabling;

    /** Two projects, budgets Steel and Labour of the first and Cabling of the second, registered at entry level. */
    @BeforeEach
    void seed() {
        // Clearing the store first keeps one test's records out of the next test's report.
        DataStore.clear();
        bridge = save("bd_project", 1L, "number", "P-001", "name", "Harbour bridge");
        lighting = save("bd_project", 2L, "number", "P-002", "name", "Bridge lighting");
        // The approval gives bridge its budget control type and the 8000 the first test expects as
        // proamt.
        approval = save("pmas_pro_approval", 11L, "pro", bridge, "probudgetctrl", "CTRL_OVERALLBUDGET",
                "projcetbugamt", new BigDecimal("8000"));
        steel = save("pmas_budget", 21L, "name", "Steel");
        labour = save("pmas_budget", 22L, "name", "Labour");
        cabling = save("pmas_budget", 23L, "name", "Cabling");
        // Only bridge gets a total control record; its 5000 and 3000 are expected as probudgetamt
        // and proyeartotalbudgetamt.
        save("pmas_totalbudgetctrl", 31L, "tproject", bridge, "tbudgettype", "OUT",
                "tbudgetamt", new BigDecimal("5000"), "tsumbudamt", new BigDecimal("3000"));
        registerBudget("entry.project", "entry.budget");
    }

    @Test
    void billOpensTheViewOfTheSelectedProjectAndItsRegisteredBudgets() {
        budgetRow(41L, bridge, steel, "1000");
        budgetRow(42L, bridge, labour, "400");
        budgetRow(43L, lighting, cabling, "500");
        // Row 44 belongs to bridge but its budget is on no bill row, and row 43 belongs to
        // lighting; neither may show.
        budgetRow(44L, bridge, save("pmas_budget", 24L, "name", "Unregistered"), "700");
        // Rows 0 and 1 both hold bridge and row 2 holds lighting, so selecting rows 0 and 1 names
        // a single project.
        DynamicObject bill = bill(bridge, steel, bridge, labour, lighting, cabling);

        ReportView report = refresh(showBill(bill, "entry", 0, 1), bill);

        assertEquals("P-001", report.getModel().getValue("projectnum"));
        assertEquals("Harbour bridge", report.getModel().getValue("projectname"));
        assertEquals(new BigDecimal("8000"), report.getModel().getValue("proamt"));
        assertEquals(new BigDecimal("5000"), report.getModel().getValue("probudgetamt"));
        assertEquals(new BigDecimal("3000"), report.getModel().getValue("proyeartotalbudgetamt"));
        // Cabling belongs to the other project and Unregistered is on no bill row, so only the two
        // selected budgets are expected.
        assertEquals(Arrays.asList("Steel", "Labour"), column(report, "budget"));
    }

    @Test
    void aSelectedRowWithoutProjectKeepsTheProjectOfTheOtherRow() {
        budgetRow(41L, bridge, steel, "1000");
        budgetRow(43L, lighting, cabling, "500");
        // Row 1 holds no project, so the selected rows still name only bridge; Labour has no
        // budget row here, so only Steel is expected.
        DynamicObject bill = bill(bridge, steel, null, labour, lighting, cabling);

        ReportView report = refresh(showBill(bill, "entry", 0, 1), bill);

        assertEquals("P-001", report.getModel().getValue("projectnum"));
        assertEquals(Collections.singletonList("Steel"), column(report, "budget"));
    }

    @Test
    void subEntryKeyReadsTheSelectedRowsUnderTheCurrentEntryRow() {
        // Registers keys one level deeper so that project and budget are read from sub-entry rows.
        registerBudget("entry.subentry.project", "entry.subentry.budget");
        budgetRow(41L, bridge, steel, "1000");
        budgetRow(43L, lighting, cabling, "500");
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL_ENTITY));
        // Entry row 0 carries bridge in its sub-entry and entry row 2 repeats bridge; neither is
        // under the current entry row.
        addRow(addRow(bill, "entry"), "subentry", "project", bridge, "budget", steel);
        DynamicObject current = addRow(bill, "entry");
        addRow(current, "subentry", "project", lighting, "budget", cabling);
        // This sub-entry row has no project, like the null row in the test above.
        addRow(current, "subentry", "budget", labour);
        addRow(addRow(bill, "entry"), "subentry", "project", bridge, "budget", labour);
        FormView billView = showBill(bill, "subentry", 0, 1);
        // Making entry row 1 current makes the selected sub-entry rows 0 and 1 those under it:
        // lighting with Cabling and the project-less Labour row.
        billView.getModel().setEntryCurrentRowIndex("entry", 1);

        ReportView report = refresh(billView, bill);

        // P-002 is expected, so the bridge rows under entry rows 0 and 2 are not read.
        assertEquals("P-002", report.getModel().getValue("projectnum"));
        assertEquals(Collections.singletonList("Cabling"), column(report, "budget"));
    }

    @Test
    void beforeQueryErrorsShowTheCodesText() {
        // Rows 0 and 1 hold two different projects, bridge and lighting.
        DynamicObject bill = bill(bridge, steel, lighting, cabling);
        // No registerBudget call was made for pmct_incontract, unlike BILL_ENTITY.
        DynamicObject unregistered = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_incontract"));

        // Three failing cases, one message each: an entity with no registration, a bill shown with
        // no row selected, and selected rows that name two projects.
        assertEquals(Collections.singletonList("此单据未进行预算注册配置，无法进行预算查看。请联系系统管理员进行配置。"),
                refresh(showBill(unregistered, "entry", 0), unregistered).getMessages());
        assertEquals(Collections.singletonList("请选择含有项目信息的具体分录行。"),
                refresh(showBill(bill, "entry"), bill).getMessages());
        assertEquals(Collections.singletonList("选择的分录行中包含多个项目信息，请修改为只包含一个项目。"),
                refresh(showBill(bill, "entry", 0, 1), bill).getMessages());
    }

    @Test
    void blankCustomParamsGiveNoRows() {
        budgetRow(41L, bridge, steel, "1000");

        // With no bill view and no bill, the report is expected to show no message and list none
        // of the seeded budget rows.
        ReportView report = refresh(null, null);

        assertTrue(report.getMessages().isEmpty());
        assertEquals(0, ((ReportList) report.getControl("reportlistap")).getReportModel().getRowCount());
    }

    @Test
    void balancesFollowTheProjectsBudgetControlType() {
        // The expected cells fit these sums of the row's amounts: occupied 400 = 300 + 100, used
        // 250 = 200 + 50, year used 120 = 100 + 20 and year balance 480 = 600 - 120.
        budgetRow(41L, bridge, steel, "1000", "1500", "300", "100", "200", "50", "600", "100", "20");
        DynamicObject bill = bill(bridge, steel);
        List<String> keys = Arrays.asList("occupyamt", "occupybalance", "usageamt", "usagebalance",
                "yeartotalusagebalance", "yearusageamt", "yearusagebalance");

        ReportView overall = refresh(showBill(bill, "entry", 0), bill);
        // Switching bridge to CTRL_SUMYEARBUDGET before the second refresh changes the amount the
        // balances are taken from.
        approval.set("probudgetctrl", "CTRL_SUMYEARBUDGET");
        ReportView sumYear = refresh(showBill(bill, "entry", 0), bill);

        // Under CTRL_OVERALLBUDGET the balances come from 1000 (600 = 1000 - 400, 750 = 1000 -
        // 250) and the year total balance stays 1500; under CTRL_SUMYEARBUDGET they come from 1500
        // (1100 = 1500 - 400, 1250 = 1500 - 250, year total 1250 = 1500 - 250).
        assertEquals(Arrays.asList("400", "600", "250", "750", "1500", "120", "480"), cells(overall, 0, keys));
        assertEquals(Arrays.asList("400", "1100", "250", "1250", "1250", "120", "480"), cells(sumYear, 0, keys));
    }

    @Test
    void aChangeOfBudgetKeepsTheAmountsApart() {
        // Rows 41 and 44 give Steel twice with equal amounts and row 42 gives Labour once, all on
        // bridge.
        budgetRow(41L, bridge, steel, "100", "100", "10", "0", "10", "0", "50");
        budgetRow(44L, bridge, steel, "100", "100", "10", "0", "10", "0", "50");
        budgetRow(42L, bridge, labour, "100", "100", "10", "0", "10", "0", "50");
        DynamicObject bill = bill(bridge, steel, bridge, labour);

        ReportList list = refresh(showBill(bill, "entry", 0, 1), bill).getControl("reportlistap");

        // Index 1, the repeated Steel row, is expected to merge its budget and these amount
        // columns with the row above while yearusageamt and yearusagebalance stay apart; index 2,
        // where the budget changes to Labour, merges nothing.
        assertEquals(new HashSet<>(Arrays.asList("budget", "budgetamt", "sumbudamt", "occupyamt", "occupybalance",
                "usageamt", "usagebalance", "yeartotalusagebalance")), list.getMergedKeys().get(1));
        assertEquals(Collections.emptySet(), list.getMergedKeys().get(2));
    }

    /** A bill whose entry rows hold the given project and budget pairs. */
    private static DynamicObject bill(DynamicObject... projectsAndBudgets) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL_ENTITY));
        for (int i = 0; i < projectsAndBudgets.length; i += 2) {
            // Arguments come in project, budget pairs; an odd count makes projectsAndBudgets[i +
            // 1] throw ArrayIndexOutOfBoundsException, and a null project leaves that row without
            // one.
            addRow(bill, "entry", "project", projectsAndBudgets[i], "budget", projectsAndBudgets[i + 1]);
        }
        return bill;
    }

    private static ReportView refresh(FormView billView, DynamicObject bill) {
        // Each call opens a new report view on the bill view, so each refresh reads the data as it
        // stands at that moment.
        ReportView report = open(billView, bill);
        report.invokeOperation("refresh");
        return report;
    }

    private static List<String> column(ReportView report, String key) {
        List<String> texts = new ArrayList<>();
        ((ReportList) report.getControl("reportlistap")).getRenderedRows().forEach(row -> texts.add(row.get(key)));
        return texts;
    }

    private static List<String> cells(ReportView report, int row, List<String> keys) {
        Map<String, String> texts = ((ReportList) report.getControl("reportlistap")).getRenderedRows().get(row);
        List<String> cells = new ArrayList<>();
        // A key missing from the row's texts adds null, so the list always keeps one entry per
        // key.
        keys.forEach(key -> cells.add(texts.get(key)));
        return cells;
    }
}
