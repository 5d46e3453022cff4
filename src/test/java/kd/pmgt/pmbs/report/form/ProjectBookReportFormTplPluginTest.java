/*
 * Exercises ProjectBookReportFormTplPlugin on the project report form and the project book forms.
 * Each test seeds DataStore and the request context, opens a report view with the plugin,
 * optionally sets the showchild control filter, adds an org filter, runs refresh and then reads
 * the tree grid treeentryentity or the flat grid entryentity. Rows come from seeded report rows,
 * with amounts the plugin is expected to add from approval, budget, control and contract records.
 * Other tests click grid hyperlinks and check the forms shown, export the tree grid to a workbook,
 * or call verifyQuery and beforeQuery directly on the plugin field.
 */
package kd.pmgt.pmbs.report.form;

import static kd.pmgt.pmbs.example.ExampleData.save;
import static kd.pmgt.pmbs.example.ProjectBookReportExample.REPORT_ROWS;
import static kd.pmgt.pmbs.example.ProjectBookReportExample.saveContract;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.DataStore;
import kd.pmgt.pmbs.example.ProjectBookReportExample;

class ProjectBookReportFormTplPluginTest {
    private static final String PROJECT_REPORT = "pmba_projectrpt";

    /**
     * Shared instance used only by tests that open the view with it or call it directly; the
     * refresh helper builds its own.
     */
    private final ProjectBookReportFormTplPlugin plugin = new ProjectBookReportFormTplPlugin();
    private DynamicObject org;
    private DynamicObject signed;
    private DynamicObject parent;
    private DynamicObject child;

    /** A parent project and its child, one approval each; the report lists the child first. */
    @BeforeEach
    void seed() {
        DataStore.clear();
        // Org 100 is also the org filter of every refresh and the expected default of the org
        // filter column.
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setUserId(7L);
        org = save("bos_org", 100L, "name", "Org");
        save("perm_role", "117VXH+9X6P2");
        // Contracts saved with this SIGNED status are expected to count; a later test's INDRAFT
        // contract is not.
        signed = save("pmct_contractstatus", 31L, "number", "SIGNED");
        parent = save("bd_project", 1L, "name", "A");
        child = save("bd_project", 2L, "name", "B", "parent", parent);
        // reportRow gives each approval the id 10 + project id, so the child's approval is 12 and
        // the parent's 11, the ids later checked on drill-down.
        reportRow(child, "CTRL_SUMYEARBUDGET", "300", "360");
        reportRow(parent, "CTRL_OVERALLBUDGET", "800", "1000");
    }

    @Test
    void projectReportFillsTheTreeGridWithEnrichedRows() {
        // Without showchild the tree lists B then A, so index 1 is parent A with its one contract
        // of 300.
        saveContract(601L, parent, "OUT", signed, "300", "0", "0", "0");

        DynamicObjectCollection tree = refresh(PROJECT_REPORT, false).getModel().getEntryEntity("treeentryentity");

        assertEquals(new BigDecimal("300"), tree.get(1).getBigDecimal("toutcontamount"));
        assertEquals(1, tree.get(1).getInt("toutcontractcount"));
    }

    @Test
    void showChildRollsUpDescendantsInDepthFirstOrderAndReportOrderOtherwise() {
        saveContract(601L, parent, "OUT", signed, "300", "0", "0", "0");
        saveContract(602L, child, "OUT", signed, "150", "0", "0", "0");
        // A draft contract of 999 on A, which must not be added.
        saveContract(603L, parent, "OUT", save("pmct_contractstatus", 32L, "number", "INDRAFT"), "999", "0", "0", "0");

        DynamicObjectCollection tree = refresh(PROJECT_REPORT, true).getModel().getEntryEntity("treeentryentity");
        assertEquals(Arrays.asList("A", "B"), names(tree, "tpro"));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(tree.get(0).getInt("tlevel"), tree.get(1).getInt("tlevel")));
        // With showchild A is the root at level 0 and sums its own 300 and B's 150 into 450 across
        // two contracts, while B keeps its 150.
        assertEquals(new BigDecimal("450"), tree.get(0).getBigDecimal("toutcontamount"));
        assertEquals(2, tree.get(0).getInt("toutcontractcount"));
        assertEquals(new BigDecimal("150"), tree.get(1).getBigDecimal("toutcontamount"));

        // The flat listing keeps report order B, A, leaves each project only its own amount and
        // gives B no pid.
        DynamicObjectCollection flat = refresh(PROJECT_REPORT, false).getModel().getEntryEntity("treeentryentity");
        assertEquals(Arrays.asList("B", "A"), names(flat, "tpro"));
        assertEquals(new BigDecimal("300"), flat.get(1).getBigDecimal("toutcontamount"));
        assertNull(flat.get(0).get("pid"));
    }

    @Test
    void parentCycleEndsTheTreeWalks() {
        // Making A the parent of its own child B builds the cycle A, B, A.
        parent.set("parent", child);
        saveContract(601L, parent, "OUT", signed, "300", "0", "0", "0");
        saveContract(602L, child, "OUT", signed, "150", "0", "0", "0");

        // The timeout fails the test if a walk along the cycle never ends; each project still
        // appears once and row 0's drill-down lists both contracts.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            ReportView view = refresh(PROJECT_REPORT, true);
            assertEquals(2, view.getModel().getEntryEntity("treeentryentity").size());
            ((EntryGrid) view.getControl("treeentryentity")).hyperLinkClick("toutcontamount", 0);
            assertEquals(new HashSet<>(Arrays.asList(601L, 602L)), shownPks(view, 0));
        });
    }

    @Test
    void otherFormsFillTheFlatGridOnceRowsCome() {
        // pmba_projectbook uses the flat grid, which stays hidden until a refresh brings rows.
        ReportView view = ProjectBookReportExample.open("pmba_projectbook", plugin);
        assertFalse(view.isVisible("entryentity"));

        view.invokeOperation("refresh");

        assertTrue(view.isVisible("entryentity"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("B", "A"), names(rows, "epro"));
        // 1000 is A's approval in-amount seeded by reportRow; ecreateorg stays null because this
        // form has no createorg field.
        assertEquals(new BigDecimal("1000"), rows.get(1).getBigDecimal("einbudgetamount"));
        assertNull(rows.get(1).get("ecreateorg"));
    }

    @Test
    void flatGridCopiesCreateOrgOnlyWhenTheFormHasTheField() {
        String formId = "pmba_projectbook_withorg";
        // Adds an empty createorg property to this form's metadata so the form has that field.
        EntityMetadataCache.getDataEntityType(formId).getFields().put("createorg", new IDataEntityProperty() {
        });

        DynamicObjectCollection rows = refresh(formId, false).getModel().getEntryEntity("entryentity");

        // The copied value is the org that reportRow sets as createorg on each report row.
        assertEquals(org, rows.get(0).get("ecreateorg"));
    }

    @Test
    void queryRunsOnlyAfterAnOperationAndAnEmptyFilterGetsTheCachedItemsBack() {
        // A valid TOTAL budget of 600 on A in org 100.
        save("pmas_budget", 201L, "project", parent, "org", org, "sourcetype", "TOTAL", "isvalid", true,
                "totalamount", new BigDecimal("600"));
        ReportView view = ProjectBookReportExample.open("pmba_projectbook", plugin);
        // Before any operation has run on the view, verifyQuery refuses the query.
        assertFalse(plugin.verifyQuery(new ReportQueryParam()));

        view.getFilterItems().add(new FilterItemInfo("org.id", 100L));
        view.invokeOperation("refresh");
        // The second refresh runs with an empty filter list and is expected to reuse the org
        // filter of the first, so org 100's budget still shows.
        view.getFilterItems().clear();
        view.invokeOperation("refresh");

        assertEquals(new BigDecimal("600"), view.getModel().getEntryRowEntity("entryentity", 1).getBigDecimal("eoutbudgetamount"));
    }

    @Test
    void budgetsAreSummedByControlModeWithTheApprovalAmountsAsFallback() {
        // C has no pmas_budget records, so its amounts fall back to its approval's 70 and 90.
        DynamicObject third = save("bd_project", 3L, "name", "C");
        reportRow(third, "CTRL_OVERALLBUDGET", "70", "90");
        budget(201L, parent, "TOTAL", "100", true);
        budget(202L, parent, "OUT", "30", true);
        budget(203L, child, "TOTAL", "100", true);
        budget(204L, child, "OUT", "30", true);
        // An invalid record, so its 500 is left out of B's out amount.
        budget(205L, child, "OUT", "500", false);
        budget(206L, child, "IN", "40", true);
        budget(207L, child, "IN", "60", true);

        DynamicObjectCollection rows = refresh("pmba_projectbook", false).getModel().getEntryEntity("entryentity");

        // Row 0 is B under CTRL_SUMYEARBUDGET: out 30 is its valid OUT budget, in 100 = 40 + 60,
        // and profit rate 233.33333333 = (100 - 30) / 30 * 100.
        assertEquals(new BigDecimal("30"), rows.get(0).getBigDecimal("eoutbudgetamount"));
        assertEquals(new BigDecimal("100"), rows.get(0).getBigDecimal("einbudgetamount"));
        assertEquals(0, new BigDecimal("233.33333333").compareTo(rows.get(0).getBigDecimal("eprofitrate")));
        // Row 1 is A under CTRL_OVERALLBUDGET: out 100 is its TOTAL budget rather than the 30 OUT,
        // and with no IN budget its in amount falls back to the approval's 1000.
        assertEquals(new BigDecimal("100"), rows.get(1).getBigDecimal("eoutbudgetamount"));
        assertEquals(new BigDecimal("1000"), rows.get(1).getBigDecimal("einbudgetamount"));
        assertEquals(new BigDecimal("70"), rows.get(2).getBigDecimal("eoutbudgetamount"));
        assertEquals(new BigDecimal("90"), rows.get(2).getBigDecimal("einbudgetamount"));
    }

    @Test
    void usageFollowsEachRowsBudgetControlType() {
        DynamicObject yearly = save("bd_project", 3L, "name", "C");
        // C uses CTRL_YEARBUDGET with zero approval amounts, so its figures can only come from its
        // year control records.
        reportRow(yearly, "CTRL_YEARBUDGET", "0", "0");
        totalBudgetControl(901L, parent, "500", "300");
        totalBudgetControl(902L, child, "500", "300");
        // A record dated last year with 900, which must not count against this year's 200.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        save("pmas_ybudgetctrl", 911L, "yproject", yearly, "ybudgettype", "OUT", "yyear", lastYear.getTime(),
                "ybudgetamt", new BigDecimal("900"));
        save("pmas_ybudgetctrl", 912L, "yproject", yearly, "ybudgettype", "OUT", "yyear", new Date(),
                "ybudgetamt", new BigDecimal("200"), "ypreoccupyusageamt", new BigDecimal("10"),
                "yusageamt", new BigDecimal("40"));

        DynamicObjectCollection tree = refresh(PROJECT_REPORT, false).getModel().getEntryEntity("treeentryentity");

        // B under CTRL_SUMYEARBUDGET: used 100 = 20 + 80 and remaining 200 = 300 - 100, taken from
        // the summed budget.
        assertEquals(Arrays.asList("100", "200"), amounts(tree.get(0), "tuseamt", "tuseamtremain"));
        // A under CTRL_OVERALLBUDGET: used 100, remaining 400 = 500 - 100, occupied 200 = 50 + 150
        // and budget remaining 300 = 500 - 200.
        assertEquals(Arrays.asList("100", "400", "500", "200", "300"),
                amounts(tree.get(1), "tuseamt", "tuseamtremain", "toutbudgetamount", "toccupyamt", "toutbudgetremain"));
        // C under CTRL_YEARBUDGET: used 50 = 10 + 40 and remaining 150 = 200 - 50, from the
        // current year's record only.
        assertEquals(Arrays.asList("50", "150"), amounts(tree.get(2), "tuseamt", "tuseamtremain"));
    }

    @Test
    void failedLookupShowsTheMessageAndThePageStillFills() {
        // After clearing, only project 1 and A's approval and report row are saved again; the org,
        // contract status, role and child records are gone.
        DataStore.clear();
        save("bd_project", 1L, "name", "A");
        reportRow(parent, "CTRL_OVERALLBUDGET", "800", "1000");

        ReportView view = refresh(PROJECT_REPORT, true);

        // The failure is expected to show this message while the row still fills from the report
        // data, with 800 as out budget and no warning level.
        assertTrue(view.getMessages().contains("获取数据时报异常，请联系管理员查看日志报错信息。"));
        DynamicObject row = view.getModel().getEntryRowEntity("treeentryentity", 0);
        assertEquals(new BigDecimal("800"), row.getBigDecimal("toutbudgetamount"));
        assertNull(row.get("twarnlevel"));
    }

    @Test
    void exportWritesTheTreeGridAndAnEmptyGridGivesTheTip() throws Exception {
        ReportView view = ProjectBookReportExample.open(PROJECT_REPORT, plugin);
        // Exporting before any refresh finds an empty grid, so only the tip is expected and
        // nothing is downloaded.
        view.invokeOperation("exporttreeentry");
        assertEquals(Arrays.asList("导出数据为空。"), view.getTips());
        assertTrue(view.getDownloads().isEmpty());

        view.invokeOperation("refresh");
        view.invokeOperation("exporttreeentry");

        // The download entry is a file URI of the written workbook.
        try (Workbook workbook = WorkbookFactory.create(new File(URI.create(view.getDownloads().get(0))))) {
            List<String> heads = new ArrayList<>();
            workbook.getSheet("项目一览表").getRow(0).forEach(cell -> heads.add(cell.getStringCellValue()));
            // 27 column heads, the same as getExportHeads and in its order.
            assertEquals(27, heads.size());
            assertEquals(Arrays.asList(plugin.getExportHeads()), heads);
            // Sheet row 0 holds the heads; row 2 is A, with 1000, its seeded in-amount, in the
            // ninth cell.
            Row parentRow = workbook.getSheet("项目一览表").getRow(2);
            assertEquals("A", parentRow.getCell(0).getStringCellValue());
            assertEquals(1000, parentRow.getCell(8).getNumericCellValue());
        }
    }

    @Test
    void treeDrillDownCoversDescendantsInTreeViewOnly() {
        saveContract(601L, parent, "OUT", signed, "300", "0", "0", "0");
        saveContract(602L, child, "OUT", signed, "150", "0", "0", "0");
        ReportView tree = refresh(PROJECT_REPORT, true);
        EntryGrid treeGrid = tree.getControl("treeentryentity");

        // Three clicks on tree row 0, which is A, read back in order from the shown forms.
        treeGrid.hyperLinkClick("tbillnametxt", 0);
        treeGrid.hyperLinkClick("toutcontractcount", 0);
        treeGrid.hyperLinkClick("toutbudgetamount", 0);

        FormShowParameter kanban = tree.getShownForms().get(0);
        assertEquals("pmba_projectkanban", kanban.getFormId());
        // proAppId 11 is A's approval id.
        assertEquals("11", kanban.getCustomParam("proAppId"));
        // The contract drill-down covers A and its descendant B.
        assertEquals(new HashSet<>(Arrays.asList(601L, 602L)), shownPks(tree, 1));
        ListShowParameter perform = (ListShowParameter) tree.getShownForms().get(2);
        assertEquals("pmas_projectbudgetperform", perform.getBillFormId());
        assertEquals("budgetperformpanelap", perform.getOpenStyle().getTargetKey());
        // The budget perform list opens in the budgetperformpanelap target with A's project id 1.
        assertEquals(1L, perform.getCustomParam("projectId"));

        ReportView flat = refresh(PROJECT_REPORT, false);
        ((EntryGrid) flat.getControl("treeentryentity")).hyperLinkClick("toutcontamount", 1);
        assertEquals(new HashSet<>(Arrays.asList(601L)), shownPks(flat, 0));
    }

    @Test
    void flatDrillDownOpensTheApprovalOrTheBillsOfTheRowsProject() {
        saveContract(601L, parent, "OUT", signed, "300", "0", "0", "0");
        saveContract(602L, child, "OUT", signed, "150", "0", "0", "0");
        ReportView view = refresh("pmba_projectbook", false);
        EntryGrid grid = view.getControl("entryentity");

        // Row 1 is A: its bill name opens A's approval 11 and its out amount lists only contract
        // 601, leaving out B's 602.
        grid.hyperLinkClick("ebillnametxt", 1);
        grid.hyperLinkClick("eoutcontamount", 1);

        assertEquals("pmas_pro_approval", view.getShownForms().get(0).getFormId());
        assertEquals("11", view.getShownForms().get(0).getPkId());
        assertEquals(new HashSet<>(Arrays.asList(601L)), shownPks(view, 1));
    }

    @Test
    void approvalDetailOpensTheProjectDetailForm() {
        ReportView view = ProjectBookReportExample.open("pmba_projectbook", plugin);

        ((BasedataEdit) view.getControl("ebillname")).viewDetail(12L);

        // viewDetail of 12, B's approval, opens that approval and nothing else.
        assertEquals(1, view.getShownForms().size());
        assertEquals("pmas_pro_approval", view.getShownForms().get(0).getFormId());
        assertEquals(12L, view.getShownForms().get(0).getPkId());
    }

    @Test
    void orgFilterDefaultsToTheCurrentOrganization() {
        ReportView view = ProjectBookReportExample.open(PROJECT_REPORT, plugin);

        // 100 is the request context org set in seed.
        assertEquals("100", view.getCommonFilterColumns().get(0).getDefaultValue());
    }

    @Test
    void queryCarriesTheAppAndFormIds() {
        ProjectBookReportExample.open(PROJECT_REPORT, plugin);
        ReportQueryParam queryParam = new ReportQueryParam();

        plugin.beforeQuery(queryParam);

        // beforeQuery adds the app id and the opened form id to the custom params.
        assertEquals("pmba", queryParam.getCustomParam().get("appid"));
        assertEquals(PROJECT_REPORT, queryParam.getCustomParam().get("formid"));
    }

    private ReportView refresh(String formId, boolean showChild) {
        // A new plugin per view keeps each refresh apart from the plugin field.
        ReportView view = ProjectBookReportExample.open(formId, new ProjectBookReportFormTplPlugin());
        if (showChild) {
            // showchild = 1 is what the tests use to get parent-first order with descendant sums
            // in the tree grid.
            view.getControlFilters().addFilter("showchild", 1);
        }
        view.getFilterItems().add(new FilterItemInfo("org.id", 100L));
        view.invokeOperation("refresh");
        return view;
    }

    private void reportRow(DynamicObject project, String budgetControl, String outAmount, String inAmount) {
        // Ids follow the project id: approval 10 + id and report row 1000 + 10 + id, so project 1
        // gets approval 11 and row 1011.
        long id = 10L + project.getLong("id");
        DynamicObject approval = save("pmas_pro_approval", id, "pro", project, "probudgetctrl", budgetControl,
                "outamount", new BigDecimal(outAmount), "inamount", new BigDecimal(inAmount));
        // The report row carries the in-amount as rapprovalamount and the seeded org as createorg.
        save(REPORT_ROWS, 1000L + id, "rpro", project, "rbillname", approval,
                "billnametxt", project.getString("name"), "probudgetctrl", budgetControl,
                "rapprovalamount", new BigDecimal(inAmount), "createorg", org);
    }

    private void budget(long id, DynamicObject project, String sourceType, String amount, boolean valid) {
        // One pmas_budget per call; these tests pass TOTAL, OUT or IN as sourceType, and valid
        // sets isvalid.
        save("pmas_budget", id, "project", project, "org", org, "sourcetype", sourceType, "isvalid", valid,
                "totalamount", new BigDecimal(amount));
    }

    private static void totalBudgetControl(long id, DynamicObject project, String budget, String sumBudget) {
        // Only budget and sum budget vary; occupied is always 50 + 150 = 200 and used 20 + 80 =
        // 100.
        save("pmas_totalbudgetctrl", id, "tproject", project, "tbudgettype", "OUT", "tbudgetamt", new BigDecimal(budget),
                "tsumbudamt", new BigDecimal(sumBudget), "tpreoccupyamt", new BigDecimal("50"),
                "toccupyamt", new BigDecimal("150"), "tpreoccupyusageamt", new BigDecimal("20"),
                "tusageamt", new BigDecimal("80"));
    }

    private static List<String> names(DynamicObjectCollection rows, String projectKey) {
        List<String> names = new ArrayList<>();
        // One project name per grid row, in grid order.
        rows.forEach(row -> names.add(row.getDynamicObject(projectKey).getString("name")));
        return names;
    }

    private static List<String> amounts(DynamicObject row, String... keys) {
        List<String> amounts = new ArrayList<>();
        for (String key : keys) {
            // stripTrailingZeros and toPlainString make 100.00 compare as 100 without scientific
            // notation.
            amounts.add(row.getBigDecimal(key).stripTrailingZeros().toPlainString());
        }
        return amounts;
    }

    private static Set<Object> shownPks(ReportView view, int index) {
        Set<Object> pks = new HashSet<>();
        // The shown form at index must be a ListShowParameter; its link query pks are the listed
        // bill ids.
        for (LinkQueryPkId pk : ((ListShowParameter) view.getShownForms().get(index)).getLinkQueryPkIdCollection()) {
            pks.add(pk.getPkValue());
        }
        return pks;
    }
}
