/*
 * Fills the host's store with two related projects, a project with no parent, and their bills,
 * then runs ProjectBookReportFormTplPlugin through two views built by open: the project report
 * with a tree grid and a second ledger form with only the flat grid. For each view, main adds the
 * org filter, runs refresh, prints the grid rows, clicks hyperlinks and exports. printShown then
 * prints the tips, messages and forms the plug-in pushed to the view. seed runs before either view
 * opens because every query reads the saved records. printExport reads each tree export back from
 * its download URL.
 */
package kd.pmgt.pmbs.example;

import static kd.pmgt.pmbs.example.ExampleData.addRow;
import static kd.pmgt.pmbs.example.ExampleData.print;
import static kd.pmgt.pmbs.example.ExampleData.save;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.pmgt.pmbs.report.form.ProjectBookReportFormTplPlugin;

/**
 * Plays the host for the project ledger: seeds a parent and a child project with their bills, opens
 * the project report (tree grid) and another ledger form (flat grid), queries, clicks, views a detail,
 * exports and prints what the plug-in shows.
 */
public class ProjectBookReportExample {
    /** The data-source entity of the ledger report: one row per project approval. */
    public static final String REPORT_ROWS = "pmba_projectrpt_rows";

    public static void main(String[] args) throws Exception {
        // Org 100 is the same key as the seeded org record and as the org.id filter both views
        // add.
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setUserId(7L);
        seed();

        ReportView tree = open("pmba_projectrpt", new ProjectBookReportFormTplPlugin());
        // The showchild control filter is set before refresh so that the query run by refresh can
        // read it.
        tree.getControlFilters().addFilter("showchild", 1);
        tree.getFilterItems().add(new FilterItemInfo("org.id", 100L));
        // open adds only the "org" common filter column, so index 0 is that column, holding
        // whatever default the plug-in gave it during open.
        System.out.println("org filter default: " + tree.getCommonFilterColumns().get(0).getDefaultValue());
        tree.invokeOperation("refresh");
        // The key list only chooses what is printed; a key with no value prints "-" through
        // ExampleData.text.
        print("Project report, tree grid", tree.getModel().getEntryEntity("treeentryentity"),
                "tbillnametxt", "tlevel", "tproparent", "tprokind", "tprojectstatus", "twarnlevel", "tprojectstage", "tapprovalamount",
                "toutbudgetamount", "tinbudgetamount", "tsumbudoriamt", "toccupyamt", "tuseamt", "tuseamtremain",
                "toutbudgetremain", "tincontractcount", "tincontamount", "toutcontractcount", "toutcontamount",
                "toutcontsettleamt", "tpayapplyamt", "tpayregistamt", "tcostamount", "tinrebillthisamt",
                "tproleader", "tleaderconttype");
        System.out.println("tree expanded: " + !((TreeEntryGrid) tree.getControl("treeentryentity")).isCollapse());
        EntryGrid treeGrid = tree.getControl("treeentryentity");
        // Row indexes refer to treeentryentity as filled by the refresh above; any form or message
        // a click opens is collected by the view and printed later by printShown.
        treeGrid.hyperLinkClick("tbillnametxt", 0);
        treeGrid.hyperLinkClick("toutcontamount", 0);
        treeGrid.hyperLinkClick("tuseamt", 1);
        // The export runs before the downloads are listed, so getDownloads below holds the files
        // it produced.
        tree.invokeOperation("exporttreeentry");
        printShown(tree);
        for (String download : tree.getDownloads()) {
            printExport(download);
        }

        String flatFormId = "pmba_projectbook";
        // Adds a "createorg" property to the pmba_projectbook entity type before the form opens,
        // so the form's metadata has that field once the plug-in starts. The anonymous property
        // adds no members.
        EntityMetadataCache.getDataEntityType(flatFormId).getFields().put("createorg", new IDataEntityProperty() {
        });
        // A fresh plug-in instance; because "pmba_projectbook" does not contain "pmba_projectrpt",
        // open adds no tree grid to this view.
        ReportView flat = open(flatFormId, new ProjectBookReportFormTplPlugin());
        flat.getFilterItems().add(new FilterItemInfo("org.id", 100L));
        // Visibility is printed before and after refresh so the output shows whether the query
        // changes the flat grid's visibility.
        System.out.println("flat grid visible before the query: " + flat.isVisible("entryentity"));
        flat.invokeOperation("refresh");
        System.out.println("flat grid visible after the query: " + flat.isVisible("entryentity"));
        print("Other ledger form, flat grid", flat.getModel().getEntryEntity("entryentity"),
                "ebillnametxt", "epronum", "ecreateorg", "ewarnlevel", "eprojectstage", "eproposalamount",
                "eoutbudgetamount", "einbudgetamount", "eexpincomeamount", "eprofitrate", "eincontamount",
                "eoutcontamount", "eincomeapplyamt", "eincomeregistamt", "ecostamount", "eoutbudgetremain",
                "eproleader", "eleaderconttype");
        EntryGrid flatGrid = flat.getControl("entryentity");
        flatGrid.hyperLinkClick("ebillnametxt", 0);
        flatGrid.hyperLinkClick("eoutcontamount", 0);
        ((BasedataEdit) flat.getControl("ebillname")).viewDetail(12L);
        // This view has no treeentryentity grid, and its downloads are not printed; only what
        // printShown reports appears.
        flat.invokeOperation("exporttreeentry");
        printShown(flat);
    }

    /** Opens a ledger report form as the host does, with its grids, its approval field and the org filter. */
    public static ReportView open(String formId, ProjectBookReportFormTplPlugin plugin) {
        // Builds the show parameter the way the host does: the form id plus the fixed app id
        // "pmba".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("pmba");
        // Both forms use REPORT_ROWS as their data source, so both query the same three seeded
        // report rows.
        ReportView view = new ReportView(parameter, REPORT_ROWS);
        view.addControl(new EntryGrid("entryentity"));
        // Only a form id containing "pmba_projectrpt" gets the tree grid. Every form gets the flat
        // entryentity grid, the ebillname field and the org filter column.
        if (formId.contains("pmba_projectrpt")) {
            view.addControl(new TreeEntryGrid("treeentryentity"));
        }
        view.addControl(new BasedataEdit("ebillname", "pmas_pro_approval"));
        view.getCommonFilterColumns().add(new FilterColumn("org"));
        // Controls and the filter column are added before open, which hands the finished view to
        // the plug-in.
        view.open(plugin);
        return view;
    }

    /**
     * Saves each record the ledger queries. It saves one org, parent project 1, child project 2
     * under it, and three approvals. It also saves budgets, warnings, team leaders, stage
     * statuses, contracts, an income application, cost splits, budget controls, revenue
     * recognitions, project budgets and the report rows.
     */
    private static void seed() {
        DynamicObject org = save("bos_org", 100L, "name", "Head office");
        DynamicObject parent = save("bd_project", 1L, "number", "P-001", "name", "Harbour bridge");
        DynamicObject child = save("bd_project", 2L, "number", "P-002", "name", "Bridge lighting", "parent", parent);
        // The proposal is linked only from the parent approval, through proproposal.
        DynamicObject proposal = save("pmim_projectproposal", 21L, "proinvestbudappamt", new BigDecimal("950"));
        DynamicObject parentApproval = save("pmas_pro_approval", 11L, "name", "Harbour bridge approval", "pro", parent,
                "probudgetctrl", "CTRL_OVERALLBUDGET", "outamount", new BigDecimal("800"),
                "inamount", new BigDecimal("1000"), "proproposal", proposal);
        DynamicObject childApproval = save("pmas_pro_approval", 12L, "name", "Bridge lighting approval", "pro", child,
                "probudgetctrl", "CTRL_YEARBUDGET", "outamount", new BigDecimal("300"), "inamount", new BigDecimal("360"));
        // Approval 13 has no project and no budget control type; report row 1003 that uses it has
        // no rpro either.
        DynamicObject draftApproval = save("pmas_pro_approval", 13L, "name", "Ferry pier approval",
                "outamount", new BigDecimal("50"), "inamount", new BigDecimal("80"));

        Date today = new Date();
        // Budgets 201 to 203 give the parent one valid budget each for TOTAL, OUT and IN, all
        // audited today.
        save("pmas_budget", 201L, "project", parent, "org", org, "sourcetype", "TOTAL", "isvalid", true,
                "totalamount", new BigDecimal("600"), "auditdate", today);
        save("pmas_budget", 202L, "project", parent, "org", org, "sourcetype", "OUT", "isvalid", true,
                "totalamount", new BigDecimal("200"), "auditdate", today);
        save("pmas_budget", 203L, "project", parent, "org", org, "sourcetype", "IN", "isvalid", true,
                "totalamount", new BigDecimal("900"), "auditdate", today);
        save("pmas_budget", 204L, "project", child, "org", org, "sourcetype", "TOTAL", "isvalid", true,
                "totalamount", new BigDecimal("280"), "auditdate", today);
        // Budget 205 is saved with isvalid false, and its amount 999 differs from every valid
        // budget of the child.
        save("pmas_budget", 205L, "project", child, "org", org, "sourcetype", "TOTAL", "isvalid", false,
                "totalamount", new BigDecimal("999"), "auditdate", today);

        // Only the parent has warning messages: two enabled ones, with levels "1" and "3".
        save("pmbs_warnmessage", 301L, "project", parent, "warnlevel", "1", "enable", true);
        save("pmbs_warnmessage", 302L, "project", parent, "warnlevel", "3", "enable", true);

        // This role's id is a string, unlike the long ids of the other records; both team entries
        // below use it.
        DynamicObject leaderRole = save("perm_role", "117VXH+9X6P2", "name", "Project leader");
        save("pmas_nowteam", 401L, "project", parent, "role", leaderRole, "telno", "13800000001",
                "member", save("bos_user", 71L, "name", "Li Lei"));
        save("pmas_nowteam", 402L, "project", child, "role", leaderRole, "telno", "13800000002",
                "member", save("bos_user", 72L, "name", "Han Mei"));

        DynamicObject design = save("pmas_projectstage", 81L, "name", "Design", "serial", 1);
        DynamicObject build = save("pmas_projectstage", 82L, "name", "Build", "serial", 2);
        // The parent approval has two stage statuses, Design at 100 and Build at 40. Approval 13
        // has one Design status with no project.
        save("pmas_prostatus", 501L, "proapproval", parentApproval, "project", parent, "projectstage", design,
                "statuspercent", new BigDecimal("100"));
        save("pmas_prostatus", 502L, "proapproval", parentApproval, "project", parent, "projectstage", build,
                "statuspercent", new BigDecimal("40"));
        save("pmas_prostatus", 503L, "proapproval", draftApproval, "projectstage", design,
                "statuspercent", new BigDecimal("10"));

        DynamicObject signed = save("pmct_contractstatus", 31L, "number", "SIGNED");
        DynamicObject drafted = save("pmct_contractstatus", 32L, "number", "INDRAFT");
        // saveContract takes amounts in the order total, settled, applied, paid. For example, 601
        // is a signed OUT contract of the parent with total 300, settled 100, applied 80 and paid
        // 60. 603 is the only INDRAFT contract.
        saveContract(601L, parent, "OUT", signed, "300", "100", "80", "60");
        saveContract(602L, parent, "IN", signed, "1200", "400", "0", "0");
        saveContract(603L, parent, "OUT", drafted, "999", "0", "0", "0");
        saveContract(604L, child, "OUT", signed, "150", "50", "40", "30");
        saveContract(605L, child, "IN", signed, "200", "20", "0", "0");

        // One audited income application, billstatus "C", with one entry row per project: parent
        // applies 150 and receives 120, child applies 30 and receives 10.
        DynamicObject incomeApply = save("pmct_incomeapply", 701L, "billstatus", "C");
        addRow(incomeApply, "entryentity", "contpro", parent, "applyoftaxamount", new BigDecimal("150"),
                "entryrecamount", new BigDecimal("120"));
        addRow(incomeApply, "entryentity", "contpro", child, "applyoftaxamount", new BigDecimal("30"),
                "entryrecamount", new BigDecimal("10"));

        // Split 801 charges 50 to the parent alone. Multi-project split 802 has no header project
        // and spreads 20 to the parent and 30 to the child on entry rows.
        save("pmco_procostsplit", 801L, "project", parent, "billstatus", "C", "enablemultipro", false,
                "totalcostamt", new BigDecimal("50"));
        DynamicObject multiSplit = save("pmco_procostsplit", 802L, "billstatus", "C", "enablemultipro", true);
        addRow(multiSplit, "procostsplitentry", "entryproject", parent, "costamt", new BigDecimal("20"));
        addRow(multiSplit, "procostsplitentry", "entryproject", child, "costamt", new BigDecimal("30"));

        // The parent's total budget control for OUT budget: 500 budgeted, 300 summed, 50
        // pre-occupied and 150 occupied, 20 pre-used and 80 used.
        save("pmas_totalbudgetctrl", 901L, "tproject", parent, "tbudgettype", "OUT", "tbudgetamt", new BigDecimal("500"),
                "tsumbudamt", new BigDecimal("300"), "tpreoccupyamt", new BigDecimal("50"),
                "toccupyamt", new BigDecimal("150"), "tpreoccupyusageamt", new BigDecimal("20"),
                "tusageamt", new BigDecimal("80"));
        // The current time moved back one year. The child's yearly controls are 911 for this year,
        // with budget 200, and 912 for last year, with budget 700.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        save("pmas_ybudgetctrl", 911L, "yproject", child, "ybudgettype", "OUT", "yyear", today,
                "ybudgetamt", new BigDecimal("200"), "ypreoccupyusageamt", new BigDecimal("10"),
                "yusageamt", new BigDecimal("40"));
        save("pmas_ybudgetctrl", 912L, "yproject", child, "ybudgettype", "OUT", "yyear", lastYear.getTime(),
                "ybudgetamt", new BigDecimal("700"));
        save("pmco_inrevrecognbill", 921L, "pro", parent, "billstatus", "C", "thisconfirmamt", new BigDecimal("70"),
                "createtime", today);
        save("pmco_inrevrecognbill", 922L, "pro", child, "billstatus", "C", "thisconfirmamt", new BigDecimal("30"),
                "createtime", today);
        // Two OUT project budgets for the parent, remaining 120 and 80; the child has none.
        save("pmas_projectbudget", 931L, "project", parent, "sourcetype", "OUT", "remainamt", new BigDecimal("120"));
        save("pmas_projectbudget", 932L, "project", parent, "sourcetype", "OUT", "remainamt", new BigDecimal("80"));

        // The report rows in report order: the child comes before its parent.
        save(REPORT_ROWS, 1001L, "rpro", child, "rbillname", childApproval, "billnametxt", "Bridge lighting",
                "pronum", "P-002", "prokind", "Lighting", "projectstatus", "Running", "businessorg", org, "createorg", org, "probudgetctrl", "CTRL_YEARBUDGET",
                "rapprovalamount", new BigDecimal("360"));
        save(REPORT_ROWS, 1002L, "rpro", parent, "rbillname", parentApproval, "billnametxt", "Harbour bridge",
                "pronum", "P-001", "prokind", "Bridge", "projectstatus", "Running", "businessorg", org, "createorg", org, "probudgetctrl", "CTRL_OVERALLBUDGET",
                "rapprovalamount", new BigDecimal("1000"));
        // The third row has no project, project number or budget control type, only its draft
        // approval, name, orgs and amount 80.
        save(REPORT_ROWS, 1003L, "rbillname", draftApproval, "billnametxt", "Ferry pier", "businessorg", org,
                "createorg", org, "rapprovalamount", new BigDecimal("80"));
    }

    /** A contract as the ledger reads it (pmct_contracttpl) and as its list shows it. */
    public static void saveContract(long id, DynamicObject project, String payDirection, DynamicObject status,
                                     String total, String settled, String applied, String paid) {
        // One values array is saved twice with the same id: once as pmct_contracttpl and once as
        // the directional contract. billstatus is always "C".
        Object[] values = {"project", project, "paydirection", payDirection, "billstatus", "C",
                "contractstatus", status, "totaloftaxamount", new BigDecimal(total),
                "totalsettleoftaxamount", new BigDecimal(settled), "totalapplyoftaxamount", new BigDecimal(applied),
                "totalrealoftaxamount", new BigDecimal(paid)};
        save("pmct_contracttpl", id, values);
        // Any direction other than "OUT", e.g. "IN", is saved as pmct_incontract.
        save("OUT".equals(payDirection) ? "pmct_outcontract" : "pmct_incontract", id, values);
    }

    /**
     * Prints in a fixed order: tips, then messages, then each form the view was asked to show. A
     * list prints its bill form id, linked primary keys, custom params and target panel; any other
     * form prints its id, pk, custom params and show type.
     */
    private static void printShown(FormView view) {
        for (String tip : view.getTips()) {
            System.out.println("tip: " + tip);
        }
        for (String message : view.getMessages()) {
            System.out.println("message: " + message);
        }
        for (FormShowParameter shown : view.getShownForms()) {
            if (shown instanceof ListShowParameter) {
                ListShowParameter list = (ListShowParameter) shown;
                StringJoiner pks = new StringJoiner(",", "[", "]");
                // When the link collection is null the joiner stays empty and prints as "[]".
                if (list.getLinkQueryPkIdCollection() != null) {
                    for (LinkQueryPkId pk : list.getLinkQueryPkIdCollection()) {
                        pks.add(String.valueOf(pk.getPkValue()));
                    }
                }
                System.out.println("shown list: " + list.getBillFormId() + " " + pks + " custom params "
                        + list.getCustomParams() + " in panel " + list.getOpenStyle().getTargetKey());
            } else {
                System.out.println("shown form: " + shown.getFormId() + " pk " + shown.getPkId()
                        + " custom params " + shown.getCustomParams() + " " + shown.getOpenStyle().getShowType());
            }
        }
    }

    /**
     * Reads a workbook the export wrote: only the first sheet, its name, then each row's cells
     * joined by " | ". The try block closes the workbook even when printing fails.
     */
    private static void printExport(String url) throws Exception {
        System.out.println("export: " + url);
        // URI.create throws on a malformed string, and new File(URI) accepts only an absolute
        // file: URI, so other download URLs fail here.
        try (Workbook workbook = WorkbookFactory.create(new File(URI.create(url)))) {
            Sheet sheet = workbook.getSheetAt(0);
            System.out.println("  sheet " + sheet.getSheetName());
            for (Row row : sheet) {
                StringJoiner cells = new StringJoiner(" | ", "  ", "");
                // Only cells present in the row are visited; a numeric cell prints through POI's
                // toString, e.g. 300 as "300.0".
                row.forEach(cell -> cells.add(cell.toString()));
                System.out.println(cells);
            }
        }
    }
}
