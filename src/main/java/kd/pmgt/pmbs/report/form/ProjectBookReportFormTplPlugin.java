/*
 * Runs a project ledger report form in two modes, chosen by the form id. The project report fills
 * a tree grid with parent-child subtotals, and every other form fills a flat grid. Page-cache keys
 * tie the phases together: beforeDoOperation marks a query as wanted, verifyQuery restores cached
 * filters and allows the query only then, and afterQuery pages rows out of the report model while
 * a flag lets processRowData enrich them before they are copied into the grid. Enrichment loads
 * approvals on the calling thread, then runs about a dozen lookups in a thread pool and joins them
 * into per-project maps. Hyperlink clicks open the source bills behind a figure.
 */
package kd.pmgt.pmbs.report.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.business.helper.ProRplExportHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.report.AbstractPmbsReportFormPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * 项目一览表查询
 */
public class ProjectBookReportFormTplPlugin extends AbstractPmbsReportFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Shared by the request thread and the pool tasks below, which log how long each of their
     * queries takes.
     */
    private static final Log logger = LogFactory.getLog(ProjectBookReportFormTplPlugin.class);
    /**
     * Page-cache key that processRowData checks. It is null before any afterQuery has run, "false"
     * while afterQuery is reading rows out of the report model, and "true" once the flat grid is
     * being built, so rows are enriched only while it is "false".
     */
    public static final String PROCESS_DATA = "processData";
    /**
     * Baseline warning level, parsed as the integer 0. A project with no enabled warnings, or only
     * warnings whose levels are not above 0, is reported with this value.
     */
    public static final String COLOR_GREEN = "0";
    /**
     * Target container key for setTargetKey when a budget column is clicked in the tree grid, so
     * the budget-perform list opens inside that panel.
     */
    private static final String BUDGETPERFORM_PANELAP = "budgetperformpanelap";


    /**
     * Handles the tree-grid export and decides whether the next query may run. The
     * "exporttreeentry" key writes the grid through ProRplExportHelper, using the parallel
     * getColumnKeys and getExportHeads arrays. Afterwards the "queryData" cache entry is set, and
     * verifyQuery returns that entry.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if("exporttreeentry".equals(key)){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            // A missing or empty grid shows a tip and returns early, so the query flag below is
            // not set for this operation.
            if (entryEntity == null || entryEntity.size() < 1){
                this.getView().showTipNotification(
                        ResManager.loadKDString("导出数据为空。", "ProjectBookReportFormTplPlugin_33", "pmgt-pmbs-report"));
                return;
            }
            // After the export the method goes on into the flag logic below; it does not return.
            ProRplExportHelper.exportExcel(this.getView(), ResManager.loadKDString("项目一览表", "ProjectBookReportFormTplPlugin_34",
                            "pmgt-pmbs-report"),
                    getColumnKeys(),
                    getExportHeads());
        }
        // The project report sets queryData on every operation, other forms only on "refresh".
        // This class only ever writes "true" to that key, so once set it stays set for the page.
        boolean isProjectRpt = isProjectRpt();
        if(!isProjectRpt){
            if (StringUtils.equals("refresh", key)) {
                this.getPageCache().put("queryData", "true");
            }
        } else{
            this.getPageCache().put("queryData", "true");
        }
    }


    /**
     * Wires the click handling: both grids send hyperlink clicks to hyperLinkClick. entryentity is
     * used without a null check, so it must exist on every form using this plugin. treeentryentity
     * is optional, since only the project report uses it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryentity = getControl("entryentity");
        entryentity.addHyperClickListener(this);
        EntryGrid treeEntryEntity = getControl("treeentryentity");
        if(treeEntryEntity != null){
            treeEntryEntity.addHyperClickListener(this);
        }
        BasedataEdit proApp = this.getControl("ebillname");
        // Viewing the details of the ebillname field is cancelled and replaced by the project
        // detail form built from the selected primary key, so the standard base-data detail page
        // never opens.
        proApp.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
    }

    /**
     * Pre-fills the common "org" filter column with the current request's organization id, turned
     * into text because setDefaultValue takes a string. Other columns keep what the superclass set
     * up.
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if(StringUtils.equals("org", fieldName)){
                long orgId = RequestContext.get().getOrgId();
                commonFilterColumn.setDefaultValue(String.valueOf(orgId));
            }
        }
    }

    /**
     * For forms other than the project report, the flat grid starts hidden; otherProcessRowdata
     * shows it again once rows are being enriched.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean isProjectRpt = isProjectRpt();
        if(!isProjectRpt){
            this.getView().setVisible(false, "entryentity");
        }
    }



    /**
     * Passes the application id and the report form id to the query as custom parameters. The view
     * is cast to ReportView, so this plugin needs a report view.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> customParam = new HashMap<>(2);
        customParam.put("appid", this.getView().getFormShowParameter().getAppId());
        customParam.put("formid", ((ReportView) this.getView()).getFormId());
        queryParam.setCustomParam(customParam);
    }

    /**
     * Decides whether a query runs and keeps filter conditions across queries. Non-empty filter
     * items are serialized to Base64 and stored under "filters". When a query arrives with no
     * items, the stored list is deserialized and appended to the live filter, so the earlier
     * conditions apply again. The return value comes from the "queryData" flag;
     * Boolean.parseBoolean yields false for null, so no query runs until beforeDoOperation has set
     * it.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        // 缓存/加载过滤条件
        FilterInfo filter = queryParam.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        // A non-empty item list replaces whatever was stored before.
        if (!filterItems.isEmpty()) {
            String filtersJson = SerializationUtils.serializeToBase64(filterItems);
            this.getPageCache().put("filters", filtersJson);
        } else {
            String  filtersJson = this.getPageCache().get("filters");
            if (StringUtils.isNotEmpty(filtersJson)) {
                filterItems = (List<FilterItemInfo>) SerializationUtils.deSerializeFromBase64(filtersJson);
                // Restored items are added to the filter's live item list, so both the query and
                // the budget tasks that read queryParam.getFilter see them.
                if (filterItems.size() > 0) {
                    filter.getFilterItems().addAll(filterItems);
                }
            }
        }
        // A missing key or any text other than "true" ignoring case gives false.
        String queryData = this.getPageCache().get("queryData");
        return Boolean.parseBoolean(queryData);
    }

    /**
     * Enriches the current page of report rows in place, but only while afterQuery has set
     * PROCESS_DATA to "false"; when the flag is null or "true", the rows pass through untouched.
     * The project report and the other forms use separate enrichment methods.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK,rowData,queryParam);
        String processData = this.getPageCache().get(PROCESS_DATA);
        if (processData != null && !StringUtils.equals(processData, "true")) {
            boolean isProjectRpt = isProjectRpt();
            if(isProjectRpt){
                proRptProcessRowdata(rowData,queryParam);
            }else{
                otherProcessRowdata(rowData,queryParam);
            }
            return;
        }
    }

    /**
     * Fills the computed columns of each row for the project report. Approvals load on this thread
     * first, then eleven lookups run in the pool. They are joined in a fixed order, and the
     * per-row loop reads only the joined maps, so no query runs per row. A failed lookup leaves
     * its columns empty rather than stopping the page.
     */
    private void proRptProcessRowdata(DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Project ids come only from rows whose rpro is set, so every lookup keyed by project
        // ignores project-less rows. Those rows still take part in the approval and stage lookups,
        // which are keyed by approval id taken from every row.
        Set<Object> proIdSet = rowData.stream()
                .filter(row -> row.getDynamicObject("rpro") != null)
                .map(row -> row.getDynamicObject("rpro").getPkValue()).collect(Collectors.toSet());
        Set<Object> proAppIdSet = rowData.stream()
                .map(row -> row.get("rbillname_id")).collect(Collectors.toSet());
        // With no rows nothing is queried, and the rows stay as they are.
        if (!rowData.isEmpty()) {
            long startTime = System.currentTimeMillis();
            // Loaded synchronously because the row loop needs each approval's budget-control mode
            // and its fallback in and out amounts.
            DynamicObject[] proAppObjs = QueryDataServiceUtils.loadDyn("pmas_pro_approval",
                    "probudgetctrl,outamount,inamount,proproposal,proproposal.proinvestbudappamt,bugproname,pro",
                    // 项目立项id
                    new QFilter[]{new QFilter("id", "in", proAppIdSet)});
            logger.info("----search projectApproval DynamicObject time {}---", System.currentTimeMillis() - startTime);

            // Maps each approval id to the investment amount of its linked proposal. Approvals
            // without a proposal get no entry, so their rows get a null proposalamount.
            // Collectors.toMap throws on a duplicate key, so this step relies on approval ids
            // being unique in the result.
            Map<Object, BigDecimal> proAppIdToProposalMap = Arrays.stream(proAppObjs)
                    .filter(obj -> (obj.getDynamicObject("proproposal") != null))
                    .collect(Collectors.toMap(obj -> obj.get("id"), obj -> obj.getBigDecimal("proproposal.proinvestbudappamt")));
            // Groups approvals by id so a row can find its approval; the row loop reads only the
            // first element of each list.
            Map<Object, List<DynamicObject>> proAppIdToAppObjMap = Arrays.stream(proAppObjs)
                    .collect(Collectors.groupingBy(obj -> obj.get("id")));


            // 异步读取预算控制集合
            Future<Map<String, Map<Object,List<DynamicObject>>>> proToBudgetFuture = ThreadService.submit(() -> {
                // Budget task. It returns up to two inner maps, under "OUT" and "IN", each from
                // project id to that project's valid budgets. A key is added only when its map is
                // non-empty. The result stays empty when no row has a project or when no
                // organization filter can be formed.
                Map<String, Map<Object,List<DynamicObject>>> proToBudgetMap = new HashMap<>(1);
                if(proIdSet.size() == 0){
                    return proToBudgetMap;
                }
                FilterInfo filterInfo = queryParam.getFilter();
                List<FilterItemInfo> filterItemInfoList = filterInfo.getFilterItems();
                QFilter filter = null;
                // Each filter item overwrites filter, so the last item decides. An org.id item
                // with a Long gives an equality filter, and one with a List gives an in-filter.
                // Any other item replaces the filter with the organizations that
                // ProjectPermissionHelper returns for the current user. For example, items [org.id
                // = 5, name] end with the permitted-org filter, not with org 5.
                for (FilterItemInfo item : filterItemInfoList) {
                    String propName = item.getPropName();
                    Object value = item.getValue();
                    if("org.id".equals(propName) && (value instanceof Long)){
                        filter = new QFilter("org", "=", value);
                    } else if("org.id".equals(propName) && (value instanceof List)){
                        filter = new QFilter("org", "in", value);
                    } else {
                        List<Long> hasPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
                                String.valueOf(UserServiceHelper.getCurrentUserId()),
                                "pmba", "pmba_projectrpt",
                                "47150e89000000ac");
                        filter = new QFilter("org", "in", hasPermOrgUnits);
                    }
                }
                // An empty item list leaves filter null, and no budgets are read.
                if(filter == null){
                    return proToBudgetMap;
                }
                long beforeTime = System.currentTimeMillis();
                // The database query is limited only by organization and sorted by audit date,
                // newest first. Project and validity are checked in memory afterwards, and each
                // project's list keeps that order.
                DynamicObjectCollection budgets = QueryServiceHelper.query(this.getClass().getName(),"pmas_budget",
                        "totalamount,sourcetype,project,isvalid", filter.toArray(),
                        "auditdate desc");
                logger.info("----search budget DynamicObject time {}---", System.currentTimeMillis()-beforeTime);
                beforeTime = System.currentTimeMillis();
                // Keeps budgets whose project is one of this page's projects and whose isvalid
                // flag is true.
                List<DynamicObject> budgetLists = budgets.stream()
                        .filter(budget -> proIdSet.contains(budget.get("project")) && budget.getBoolean("isvalid"))
                        .collect(Collectors.toList());

                logger.info("----for budget DynamicObject time {}---", System.currentTimeMillis()-beforeTime);
                Map<Object,List<DynamicObject>> proToOutBudgetMap = new HashMap<>();
                Map<Object,List<DynamicObject>> proToInBudgetMap = new HashMap<>();
                // Budgets whose source type equals the IN value go to the in map. Every other
                // source type goes to the out map, including both the OUT and TOTAL values used
                // later, so the row loop must pick the source type it wants from that list.
                for (DynamicObject budget:budgetLists) {
                    Object project = budget.get("project");
                    String sourceType = budget.getString("sourcetype");
                    if(StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),sourceType)){

                        List<DynamicObject> inBudgetList = proToInBudgetMap.get(project);
                        if(inBudgetList == null){
                            inBudgetList = new ArrayList<>();
                        }
                        inBudgetList.add(budget);
                        proToInBudgetMap.put(project,inBudgetList);
                    } else {
                        List<DynamicObject> outBudgetList = proToOutBudgetMap.get(project);
                        if(outBudgetList == null){
                            outBudgetList = new ArrayList<>();
                        }
                        outBudgetList.add(budget);
                        proToOutBudgetMap.put(project,outBudgetList);
                    }
                }
                if(!proToOutBudgetMap.isEmpty()){
                    proToBudgetMap.put("OUT",proToOutBudgetMap);
                }
                if(!proToInBudgetMap.isEmpty()){
                    proToBudgetMap.put("IN",proToInBudgetMap);
                }
                return proToBudgetMap;
            }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 异步读取项目预警
            Future<Map<Object, String>> proIdToWarnLevelFuture = ThreadService.submit(
                    () -> {
                        // Warning task: reads enabled warning messages for the page's projects and
                        // reduces them to one level per project.
                        QFilter projectFilter = new QFilter("project", "in", proIdSet);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        long beforeTime = System.currentTimeMillis();
                        DynamicObject[] warnMessageObjs = QueryDataServiceUtils.loadDyn("pmbs_warnmessage",
                                "project,warnlevel", new QFilter[]{projectFilter, enableFilter});
                        logger.info("----search WarnMessage DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        Map<Object, List<DynamicObject>> projectToWarnMap = Arrays.stream(warnMessageObjs)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                        // When the task succeeds, every id in proIdSet gets a non-null entry, with
                        // COLOR_GREEN as the default.
                        Map<Object, String> projectToWarnLevelMap = new HashMap<>(projectToWarnMap.size());
                        //只需要取最大预警，集合中没有的，则为无预警
                        for (Object proId : proIdSet) {
                            List<DynamicObject> warnValueList = projectToWarnMap.get(proId);
                            if (warnValueList != null && !warnValueList.isEmpty()) {
                                // Starts at the baseline 0 and keeps the largest parsed level. For
                                // levels "2", "1" and "3" the result is "3". Integer.parseInt
                                // throws on a non-numeric level, which fails the whole task.
                                int maxLevel = Integer.parseInt(COLOR_GREEN);
                                for (DynamicObject warnObj : warnValueList) {
                                    String warnlevel = warnObj.getString("warnlevel");
                                    int curLevel = Integer.parseInt(warnlevel);
                                    if (curLevel > maxLevel) {
                                        maxLevel = curLevel;
                                    }
                                }
                                projectToWarnLevelMap.put(proId, String.valueOf(maxLevel));
                            } else {
                                projectToWarnLevelMap.put(proId, COLOR_GREEN);
                            }
                        }
                        return projectToWarnLevelMap;
                    },
                    TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 异步读取项目负责人集合
            Future<Map<Object, List<DynamicObject>>> proIdToNowTeamFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        // Leader task. It looks up a role record from the cache by the number
                        // given, then reads the current-team members holding that role on the
                        // page's projects, grouped by project. Any exception here or in another
                        // task reaches the join below as an ExecutionException.
                        DynamicObject proLeaderRoleObj = BusinessDataServiceHelper
                                .loadSingleFromCache("117VXH+9X6P2", "perm_role");
                        QFilter proFilter = new QFilter("project", "in", proIdSet);
                        QFilter roleFilter = new QFilter("role", QCP.equals, proLeaderRoleObj.getPkValue());
                        DynamicObject[] nowTeamObjs = QueryDataServiceUtils.loadDyn("pmas_nowteam",
                                "member,telno,project", new QFilter[]{proFilter, roleFilter});
                        logger.info("----search NowTeam DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(nowTeamObjs)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                    },
                    TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 异步读取项目状态集合
            Future<Map<Object, List<DynamicObject>>> stageStatusFuture = ThreadService.submit(() -> {
                long beforeTime = System.currentTimeMillis();
                // Stage task. It reads status records with statuspercent above 0 for the page's
                // approvals, ordered by stage serial descending and grouped by approval. The first
                // element of each list is therefore the stage with the highest serial.
                QFilter proAppFilter = new QFilter("proapproval", "in", proAppIdSet);
                QFilter statusPercentFilter = new QFilter("statuspercent", ">", 0);
                DynamicObject[] stageStatusObjs = QueryDataServiceUtils.loadDyn("pmas_prostatus",
                        "projectstage,project,proapproval", new QFilter[]{proAppFilter, statusPercentFilter},
                        "projectstage.serial desc");
                logger.info("----search ProStatus DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(stageStatusObjs)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("proapproval").getPkValue()));
            }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 查询合同集合
            Set<String> contStatusNumSet = new HashSet<>(3);
            // Contract status numbers to exclude. A contract whose status number is one of these
            // three enum values is left out of every contract total. The set is filled before the
            // task is submitted and is only read inside it.
            contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
            contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
            contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());
            Future<Map<Object, List<DynamicObject>>> contractFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        // Contract task: audited contracts (billstatus CHECKED) of the page's
                        // projects whose status number is not in the excluded set, grouped by
                        // project. Both pay directions are read here and split afterwards.
                        QFilter contractQFilter = new QFilter("project", QCP.in, proIdSet);
                        contractQFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                        contractQFilter.and("contractstatus.number", QCP.not_in, contStatusNumSet);
                        DynamicObject[] contracts = QueryDataServiceUtils.loadDyn("pmct_contracttpl",
                                "paydirection,totaloftaxamount,stdcurrency,project,totalrealoftaxamount,totalsettleoftaxamount,totalapplyoftaxamount",
                                new QFilter[]{contractQFilter});
                        logger.info("----search Contract DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(contracts)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                    },
                    TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 查询收益申请单
            Future<Map<Object, List<DynamicObject>>> incomeApplyFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        // Income application task. It reads audited applications that have an
                        // entry for one of the page's projects, then flattens them to their
                        // entries and groups those by each entry's contpro. Entries without
                        // contpro are dropped. Entries of the same bill that point at projects
                        // outside the page are grouped under their own ids and never read.
                        QFilter entryProFilter = new QFilter("entryentity.contpro", "in", proIdSet);
                        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                        DynamicObject[] incomeApplys = QueryDataServiceUtils.loadDyn("pmct_incomeapply",
                                "entryentity,applyoftaxamount,contpro,entryentity.entrycontract,entryentity.entryrecamount",
                                new QFilter[]{billStatusFilter, entryProFilter});
                        logger.info("----search IncomeApply DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(incomeApplys)
                                .map(it -> it.getDynamicObjectCollection("entryentity"))
                                .flatMap(Collection::stream)
                                .filter(entry -> entry.getDynamicObject("contpro") != null)
                                .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("contpro").getPkValue()));
                    },
                    TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 查询单项目的项目费用拆分集合
            Future<Map<Object, List<DynamicObject>>> proCostSplitFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        QFilter proFilter = new QFilter("project", QCP.in, proIdSet);
                        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                        // Single-project cost splits: audited bills with enablemultipro NO,
                        // grouped by header project. The row loop sums their header totalcostamt.
                        QFilter enableMultiProFilter = new QFilter("enablemultipro",QCP.equals, DefaultEnum.NO.getValue());
                        DynamicObject[] proCostSplits = QueryDataServiceUtils.loadDyn("pmco_procostsplit",
                                "totalcostamt,project",
                                new QFilter[]{billStatusFilter, proFilter, enableMultiProFilter});
                        logger.info("----search ProCostSplitNoMultiPro DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(proCostSplits)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                    }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 查询多项目的项目费用拆分集合
            Future<Map<Object, List<DynamicObject>>> proCostSplitEntryFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                        QFilter enableMultiProFilter = new QFilter("enablemultipro",QCP.equals, DefaultEnum.YES.getValue());
                        // Multi-project cost splits: audited bills with enablemultipro YES that
                        // have an entry for one of the page's projects. Their entries are
                        // flattened and grouped by entry project, so each project is credited only
                        // with its own costamt. The two split tasks never overlap, because they
                        // filter on opposite enablemultipro values.
                        QFilter proCostQFilter = new QFilter("procostsplitentry.entryproject", QCP.in, proIdSet);
                        DynamicObject[] proCostSplitEntrys = QueryDataServiceUtils.loadDyn("pmco_procostsplit",
                                "procostsplitentry, procostsplitentry.entryproject, procostsplitentry.costamt",
                                new QFilter[]{billStatusFilter, proCostQFilter, enableMultiProFilter});
                        logger.info("----search ProCostSplitMultiPro DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(proCostSplitEntrys)
                                .map(it -> it.getDynamicObjectCollection("procostsplitentry"))
                                .flatMap(Collection::stream)
                                .filter(entry -> entry.getDynamicObject("entryproject") != null)
                                .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("entryproject").getPkValue()));
                    }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);


            // 项目预算控制-总预算控制
            Future<Map<Object, List<DynamicObject>>> sumBudoriAmtFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        // Total budget control task: expense-type (OUT) control records for the
                        // page's projects, grouped by tproject. The row loop reads only the first
                        // record per project.
                        QFilter proFilter = new QFilter("tproject", QCP.in, proIdSet);
                        // 预算类型：支出
                        QFilter budgetTypeFilter = new QFilter("tbudgettype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
                        DynamicObject[] projectBudgets = QueryDataServiceUtils.loadDyn("pmas_totalbudgetctrl",
                                String.join(",", "tproject", "tbudgetamt",
                                        "tsumbudamt",
                                        "tpreoccupyamt", "toccupyamt",
                                        "tpreoccupyusageamt", "tusageamt"),
                                new QFilter[]{proFilter, budgetTypeFilter});
                        logger.info("----search ProjectBudget DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(projectBudgets)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("tproject").getPkValue()));
                    }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 项目预算控制-年度预算控制
            Future<Map<Object, List<DynamicObject>>> yearSumBudoriAmtFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        QFilter proFilter = new QFilter("yproject", QCP.in, proIdSet);
                        // Year budget control task. It keeps only records whose yyear falls in the
                        // current calendar year of the server clock, formatted as yyyy and parsed
                        // to an int. The SimpleDateFormat is created inside the task because that
                        // class is not thread-safe.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                        int year = Integer.parseInt(sdf.format(new Date()));
                        QFilter yearFilter = new QFilter("YEAR(yyear)", QCP.equals, year);
                        // 预算类型：支出
                        QFilter budgetTypeFilter = new QFilter("ybudgettype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
                        DynamicObject[] projectBudgets = QueryDataServiceUtils.loadDyn("pmas_ybudgetctrl",
                                String.join(",", "yproject", "ybudgetamt",
                                        "ypreoccupyusageamt", "yusageamt"),
                                new QFilter[]{proFilter, yearFilter, budgetTypeFilter});
                        logger.info("----search ProjectBudget DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(projectBudgets)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("yproject").getPkValue()));
                    }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 收入确认单汇总
            Future<Map<Object, List<DynamicObject>>> sumInRegReAmtFuture = ThreadService.submit(
                    () -> {
                        // Income recognition task: audited recognition bills of the page's
                        // projects, newest first, grouped by pro. The row loop sums thisconfirmamt
                        // over each list.
                        QFilter proFilter = new QFilter("pro", "in", proIdSet);
                        QFilter statusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                        String properties = String.join(",", "billno", "billstatus", "thisconfirmamt", "currencyfield", "id", "billname", "pro", "createtime");
                        DynamicObject[] reRegBillCol = QueryDataServiceUtils.loadDyn("pmco_inrevrecognbill",
                                properties, new QFilter[]{proFilter, statusFilter}, "createtime desc");
                        return Arrays.stream(reRegBillCol).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("pro").getPkValue()));
                    }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);


            // Join results start as null so the finally block can tell which futures actually
            // delivered.
            Map<Object, String> proIdToWarnLevelMap = null;
            Map<Object, List<DynamicObject>> proIdToNowTeamMap = null;
            Map<Object, List<DynamicObject>> proAppIdToStageMap = null;
            Map<Object, List<DynamicObject>> contractMap = null;
            Map<Object, List<DynamicObject>> proToIncomeApplyMap = null;
            Map<Object, List<DynamicObject>> proToCostSplitMap = null;
            Map<Object, List<DynamicObject>> proToCostSplitEntryMap = null;
            Map<String, Map<Object,List<DynamicObject>>> proToBudgetMap = null;
            Map<Object, List<DynamicObject>> proToTBudgetDetailMap = null;
            Map<Object, List<DynamicObject>> proToYBudgetDetailMap = null;
            Map<Object, List<DynamicObject>> proToInRegReMap = null;
            // Joins the tasks in a fixed order; each get blocks until its task finishes. When one
            // fails or the thread is interrupted, the remaining assignments are skipped. For
            // example, if contractFuture fails, the team and stage maps are filled, but the
            // contract map and every map joined after it stay null until the finally block.
            try {
                proIdToNowTeamMap = proIdToNowTeamFuture.get();
                proAppIdToStageMap = stageStatusFuture.get();
                contractMap = contractFuture.get();
                proToIncomeApplyMap = incomeApplyFuture.get();

                proToCostSplitMap = proCostSplitFuture.get();
                proToCostSplitEntryMap = proCostSplitEntryFuture.get();
                proIdToWarnLevelMap = proIdToWarnLevelFuture.get();
                proToBudgetMap = proToBudgetFuture.get();
                proToTBudgetDetailMap = sumBudoriAmtFuture.get();
                proToInRegReMap = sumInRegReAmtFuture.get();
                proToYBudgetDetailMap = yearSumBudoriAmtFuture.get();
            } catch (InterruptedException e) {
                // Both failure kinds log and show a message but do not rethrow, so the page still
                // renders, with empty cells for the missing lookups.
                logger.error("ProjectBookReportFormTplPlugin.InterruptedException",e);
                this.getView().showMessage(
                        ResManager.loadKDStringExt("查询数据时中断，请联系管理员查看日志报错信息。",
                                "ProjectBookReportFormTplPlugin_4", "pmgt-pmbs-report"));
            } catch (ExecutionException e) {
                logger.error("ProjectBookReportFormTplPlugin.getMapError-ExecutionException",e);
                this.getView().showMessage(
                        ResManager.loadKDStringExt("获取数据时报异常，请联系管理员查看日志报错信息。",
                                "ProjectBookReportFormTplPlugin_5", "pmgt-pmbs-report"));
            } finally {
                // Replaces each missing result with an empty map, so the row loop can call get
                // without null checks. Projects then receive no value in the affected columns.
                proIdToWarnLevelMap = (proIdToWarnLevelMap == null) ? new HashMap<>(0) : proIdToWarnLevelMap;
                proIdToNowTeamMap = (proIdToNowTeamMap == null) ? new HashMap<>(0) : proIdToNowTeamMap;
                proAppIdToStageMap = (proAppIdToStageMap == null) ? new HashMap<>(0) : proAppIdToStageMap;
                contractMap = (contractMap == null) ? new HashMap<>(0) : contractMap;
                proToIncomeApplyMap = (proToIncomeApplyMap == null) ? new HashMap<>(0) : proToIncomeApplyMap;
                proToCostSplitMap = (proToCostSplitMap == null) ? new HashMap<>(0) : proToCostSplitMap;
                proToCostSplitEntryMap = (proToCostSplitEntryMap == null) ? new HashMap<>(0) : proToCostSplitEntryMap;
                proToBudgetMap = (proToBudgetMap == null) ? new HashMap<>(0) : proToBudgetMap;
                proToTBudgetDetailMap = (proToTBudgetDetailMap == null) ? new HashMap<>(0) : proToTBudgetDetailMap;
                proToInRegReMap = (proToInRegReMap == null) ? new HashMap<>(0) : proToInRegReMap;
                proToYBudgetDetailMap = (proToYBudgetDetailMap == null) ? new HashMap<>(0) : proToYBudgetDetailMap;
            }

            // Unpacks the budget task's result. Either side stays an empty map when the task found
            // no budgets of that kind or produced no result.
            Map<Object, List<DynamicObject>> proToOutBudgetMap = new HashMap<>();
            Map<Object, List<DynamicObject>>  proToInBudgetMap = new HashMap<>();
            if (proToBudgetMap.get("OUT") != null) {
                proToOutBudgetMap = proToBudgetMap.get("OUT");
            }
            if (proToBudgetMap.get("IN") != null) {
                proToInBudgetMap = proToBudgetMap.get("IN");
            }

            // Splits each project's contracts by pay direction. A contract whose paydirection
            // matches neither the OUT nor the IN value is left out of both maps. contractMap has
            // one entry per project, so each target list is created once.
            Map<Object, List<DynamicObject>> proToOutContMap = new HashMap<>();
            Map<Object, List<DynamicObject>> proToInContMap = new HashMap<>();
            if (!contractMap.isEmpty()) {
                Set<Map.Entry<Object, List<DynamicObject>>> contractMapEntrySet = contractMap.entrySet();
                for (Map.Entry<Object, List<DynamicObject>> contractMapEntry : contractMapEntrySet) {
                    Object projectId = contractMapEntry.getKey();
                    List<DynamicObject> contracts = contractMapEntry.getValue();

                    List<DynamicObject> outContracts = contracts.stream().filter(contract ->
                            StringUtils.equals(contract.getString("paydirection"),
                                    PayDirectionEnum.OUT.getValue())).collect(Collectors.toList());
                    if (outContracts.size() > 0) {
                        List<DynamicObject> outContractList = proToOutContMap.get(projectId);
                        if (outContractList == null) {
                            outContractList = new ArrayList<>();
                        }
                        outContractList.addAll(outContracts);
                        proToOutContMap.put(projectId, outContractList);
                    }
                    List<DynamicObject> inContracts = contracts.stream().filter(contract ->
                            StringUtils.equals(contract.getString("paydirection"),
                                    PayDirectionEnum.IN.getValue())).collect(Collectors.toList());
                    if (inContracts.size() > 0) {
                        List<DynamicObject> inContractList = proToInContMap.get(projectId);
                        if (inContractList == null) {
                            inContractList = new ArrayList<>();
                        }
                        inContractList.addAll(inContracts);
                        proToInContMap.put(projectId, inContractList);
                    }
                }
            }

            // Reuses startTime to time the row loop alone.
            startTime = System.currentTimeMillis();
            for (DynamicObject dyn : rowData) {
                // Precondition: every row carries an rbillname, because its primary key is read
                // without a null check.
                DynamicObject proApp = dyn.getDynamicObject("rbillname");
                Object proAppPkValue = proApp.getPkValue();
                // Rows with a project get the full set of figures. Rows without one get only the
                // stage and the approval amounts, in the else branch.
                DynamicObject pro = dyn.getDynamicObject("rpro");
                if (pro != null) {
                    Object proPkValue = pro.getPkValue();
                    // After a failed warning task the map is empty, and the cell is set to null.
                    dyn.set("warnlevel", proIdToWarnLevelMap.get(proPkValue));
                    // The first element is the highest-serial stage, because of the stage task's
                    // sort order.
                    List<DynamicObject> curStageStatusList = proAppIdToStageMap.get(proAppPkValue);
                    if (curStageStatusList != null && !curStageStatusList.isEmpty()) {
                        dyn.set("projectstage", curStageStatusList.get(0).get("projectstage"));
                    }
                    dyn.set("proposalamount", proAppIdToProposalMap.get(proAppPkValue));
                    List<DynamicObject> proAppObjList = proAppIdToAppObjMap.get(proAppPkValue);
                    if (proAppObjList != null && !proAppObjList.isEmpty()) {
                        DynamicObject proAppObj = proAppObjList.get(0);
                        BigDecimal outBudgetAmt;
                        // Expense budget. If the project has non-IN budgets, only those whose
                        // source type fits the approval's control mode are summed:
                        // CTRL_SUMYEARBUDGET picks OUT, every other mode picks TOTAL. For example,
                        // budgets of TOTAL 100 and OUT 30 give 100 under a total mode and 30 under
                        // CTRL_SUMYEARBUDGET. When budgets exist but none match, the sum is zero,
                        // not the fallback. With no budgets at all, the approval's outamount is
                        // used.
                        List<DynamicObject> outBudgets = proToOutBudgetMap.get(proPkValue);
                        if(outBudgets != null && !outBudgets.isEmpty()){
                            String proBudgetCtrl = proAppObj.getString("probudgetctrl");
                            String sourceType;
                            if(StringUtils.equals(proBudgetCtrl,ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())){
                                sourceType = BudgetSourceTypeEnum.OUT.getValue();
                            }else{
                                sourceType = BudgetSourceTypeEnum.TOTAL.getValue();
                            }
                            outBudgetAmt = outBudgets.stream().filter(it -> StringUtils.equals(it.get("sourcetype").toString(), sourceType))
                                    .map(it -> it.getBigDecimal("totalamount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                        } else {
                            outBudgetAmt = proAppObj.getBigDecimal("outamount");
                        }
                        dyn.set("outbudgetamount", outBudgetAmt);
                        // Income budget: the sum of the project's IN budgets, or the approval's
                        // inamount when there are none. For example, IN budgets of 40 and 60 give
                        // 100.
                        List<DynamicObject> inBudgets = proToInBudgetMap.get(proPkValue);
                        BigDecimal inBudgetAmt = BigDecimal.ZERO;
                        if(inBudgets != null && !inBudgets.isEmpty()){
                            for (DynamicObject inBudget: inBudgets) {
                                inBudgetAmt = inBudgetAmt.add(inBudget.getBigDecimal("totalamount"));
                            }
                        } else {
                            inBudgetAmt = proAppObj.getBigDecimal("inamount");
                        }
                        dyn.set("inbudgetamount", inBudgetAmt);
                        // Expected income is the income budget minus the expense budget. The
                        // profit rate divides that by the expense budget to 10 decimal places,
                        // using RoundingMode.HALF_UP, then multiplies by
                        // 100. For example, income 120 and expense 100 give 20 and a rate of
                        // 20.0000000000. A zero or null expense budget leaves profitrate unset.
                        BigDecimal expIncomeAmount = inBudgetAmt.subtract(outBudgetAmt);
                        dyn.set("expincomeamount", expIncomeAmount);
                        if (outBudgetAmt != null && outBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                            dyn.set("profitrate", expIncomeAmount.divide(outBudgetAmt, 10, RoundingMode.HALF_UP)
                                    .multiply(BigDecimal.valueOf(100)));
                        }
                    }
                    // 支出合同
                    List<DynamicObject> outContractList = proToOutContMap.get(proPkValue);
                    if (outContractList != null && !outContractList.isEmpty()) {
                        // Sums four amounts over the project's expense contracts in one pass:
                        // total with tax, settled, applied for payment and actually paid. The
                        // count written below is the number of contracts in the list.
                        BigDecimal outContAmount = BigDecimal.ZERO;
                        BigDecimal settleOfTaxAmount = BigDecimal.ZERO;
                        BigDecimal applyoftaxamount = BigDecimal.ZERO;
                        BigDecimal paymentOfTaxAmount = BigDecimal.ZERO;
                        for (DynamicObject contract : outContractList) {
                            // 合同含税总金额
                            BigDecimal totaloftaxamount = contract.getBigDecimal("totaloftaxamount");
                            outContAmount = outContAmount.add(totaloftaxamount);
                            // 合同结算金额
                            BigDecimal totalsettleoftaxamount = contract.getBigDecimal("totalsettleoftaxamount");
                            settleOfTaxAmount = settleOfTaxAmount.add(totalsettleoftaxamount);
                            // 合同应付
                            BigDecimal totalapplyoftaxamount = contract.getBigDecimal("totalapplyoftaxamount");
                            applyoftaxamount = applyoftaxamount.add(totalapplyoftaxamount);
                            // 合同实付
                            BigDecimal totalrealoftaxamount = contract.getBigDecimal("totalrealoftaxamount");
                            paymentOfTaxAmount = paymentOfTaxAmount.add(totalrealoftaxamount);
                        }
                        // 合同总金额
                        dyn.set("outcontamount", outContAmount);
                        // 合同数量
                        dyn.set("routcontractcount", outContractList.size());
                        // 支出合同结算
                        dyn.set("outcontsettleamt", settleOfTaxAmount);
                        // 合同应付
                        dyn.set("payapplyamt", applyoftaxamount);
                        // 合同实付
                        dyn.set("payregistamt", paymentOfTaxAmount);
                    }
                    // 收益合同集合
                    List<DynamicObject> inContractList = proToInContMap.get(proPkValue);
                    if (inContractList != null && !inContractList.isEmpty()) {
                        // Income contracts: total with tax, count and settled amount. Unlike the
                        // expense side, each amount is summed by its own stream.
                        BigDecimal totalOfTaxAmount = inContractList.stream()
                                .map(it -> it.getBigDecimal("totaloftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incontamount", totalOfTaxAmount);
                        dyn.set("rincontractcount", inContractList.size());
                        // 收入合同结算
                        BigDecimal settleOfTaxAmount = inContractList.stream().map(it -> it.getBigDecimal("totalsettleoftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incontsettleamt", settleOfTaxAmount);
                    }

                    // Both income figures come from the income application entries grouped to this
                    // project. applyoftaxamount gives the receivable and entryrecamount the amount
                    // received, each summed over those entries.
                    List<DynamicObject> incomeApplyList = proToIncomeApplyMap.get(proPkValue);
                    // 收入合同付款
                    if (incomeApplyList != null && !incomeApplyList.isEmpty()) {
                        // 合同应收
                        BigDecimal applyOfTaxAmount = incomeApplyList.stream()
                                .map(it -> it.getBigDecimal("applyoftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incomeapplyamt", applyOfTaxAmount);
                    }
                    // 合同实收
                    if (incomeApplyList != null && !incomeApplyList.isEmpty()) {
                        BigDecimal incomeApplyPayAmount = incomeApplyList.stream()
                                .map(it -> it.getBigDecimal("entryrecamount"))
                               .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incomeregistamt", incomeApplyPayAmount);
                    }
                    // 已发生费用金额
                    BigDecimal totalCostAmt = BigDecimal.ZERO;
                    // Cost incurred adds the single-project header totals and the multi-project
                    // entry amounts. For example, one single-project split of 50 plus entries of
                    // 20 and 30 on other bills gives 100. A project with neither gets 0 rather
                    // than null.
                    List<DynamicObject> proCostSplitList = proToCostSplitMap.get(proPkValue);
                    if (proCostSplitList != null && !proCostSplitList.isEmpty()) {
                        totalCostAmt = totalCostAmt.add(
                                proCostSplitList.stream()
                                        .map(it -> it.getBigDecimal("totalcostamt"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                    List<DynamicObject> proCostSplitEntryList = proToCostSplitEntryMap.get(proPkValue);
                    if (proCostSplitEntryList != null && !proCostSplitEntryList.isEmpty()) {
                        totalCostAmt = totalCostAmt.add(
                                proCostSplitEntryList.stream()
                                        .map(it -> it.getBigDecimal("costamt"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                    dyn.set("costamount", totalCostAmt);
                    // The leader and phone come from the first team member returned. The leader
                    // query requests no order, so this code does not fix which member is chosen
                    // when there are several.
                    List<DynamicObject> nowTeamList = proIdToNowTeamMap.get(proPkValue);
                    if (nowTeamList != null && !nowTeamList.isEmpty()) {
                        DynamicObject nowTeamObj = nowTeamList.get(0);
                        dyn.set("proleader", nowTeamObj.getDynamicObject("member"));
                        dyn.set("leaderconttype", nowTeamObj.getString("telno"));
                    }
                    // 总预算支出独立项目
                    List<DynamicObject> tBudgetDetailList = proToTBudgetDetailMap.get(proPkValue);
                    // When a total budget control record exists, its tbudgetamt overwrites the
                    // outbudgetamount set above. The record also supplies the cumulative annual
                    // budget, the occupied amount and the remainder after occupation. For example,
                    // tbudgetamt 500, tpreoccupyamt 50 and toccupyamt 150 give occupyamt 200 and
                    // outbudgetremain 300.
                    if(tBudgetDetailList != null && !tBudgetDetailList.isEmpty()){
                        DynamicObject detail = tBudgetDetailList.get(0);
                        BigDecimal budgetAmt = detail.getBigDecimal("tbudgetamt");
                        dyn.set("outbudgetamount",detail.get("tbudgetamt"));
                        // 年累计预算
                        dyn.set("rsumbudoriamt",detail.get("tsumbudamt"));
                        //总占用=预占用金额+占用金额
                        BigDecimal occupyamt = detail.getBigDecimal("tpreoccupyamt").add(detail.getBigDecimal("toccupyamt"));
                        dyn.set("occupyamt",occupyamt);
                        //总占用金额余额=总预算金额-总占用金额合计值
                        dyn.set("outbudgetremain",budgetAmt.subtract(occupyamt));
                    }

                    // The switch uses the row's own probudgetctrl value, not the approval's.
                    // Switching on a null String throws NullPointerException, and an unlisted
                    // value sets no usage figures.
                    String probudgetctrl = dyn.getString("probudgetctrl");
                    switch (probudgetctrl){
                        // Overall control: usage is the pre-occupied usage plus the usage, and its
                        // remainder is taken against the total budget. For example, tbudgetamt
                        // 500, tpreoccupyusageamt 20 and tusageamt 80 give useamt 100 and
                        // useamtremain 400.
                        case "CTRL_OVERALLBUDGET":
                            //总预算控制
                            if(tBudgetDetailList != null && !tBudgetDetailList.isEmpty()){
                                DynamicObject detail = tBudgetDetailList.get(0);
                                BigDecimal budgetAmt = detail.getBigDecimal("tbudgetamt");
                                //总使用-使用金额+预占用使用金额
                                BigDecimal useamt = detail.getBigDecimal("tpreoccupyusageamt").add(detail.getBigDecimal("tusageamt"));
                                //总使用
                                dyn.set("useamt",useamt);
                                //总使用金额余额
                                dyn.set("useamtremain",budgetAmt.subtract(useamt));
                            }
                            break;
                        // Cumulative annual control: the usage sum comes from the same total
                        // control record, but the remainder is taken against tsumbudamt instead of
                        // tbudgetamt. For example, tsumbudamt 300 and a usage of 100 give 200.
                        case "CTRL_SUMYEARBUDGET":
                            //年度累计控制
                            if(tBudgetDetailList != null && !tBudgetDetailList.isEmpty()){
                                DynamicObject detail = tBudgetDetailList.get(0);
                                BigDecimal budgetAmt = detail.getBigDecimal("tsumbudamt");
                                //设置总使用
                                BigDecimal useamt = detail.getBigDecimal("tpreoccupyusageamt").add(detail.getBigDecimal("tusageamt"));
                                dyn.set("useamt",useamt);
                                //总使用金额余额
                                dyn.set("useamtremain",budgetAmt.subtract(useamt));
                            }
                            break;
                        // Annual control: usage and remainder come from this year's control
                        // record, read by the year-budget task. For example, ybudgetamt 200,
                        // ypreoccupyusageamt 10 and yusageamt 40 give useamt 50 and useamtremain
                        // 150.
                        case "CTRL_YEARBUDGET":
                            //年度预算控制
                            List<DynamicObject> yBudgetDetailList = proToYBudgetDetailMap.get(proPkValue);
                            if(yBudgetDetailList != null && !yBudgetDetailList.isEmpty()){
                                DynamicObject detail = yBudgetDetailList.get(0);
                                BigDecimal budgetAmt = detail.getBigDecimal("ybudgetamt");
                                BigDecimal useamt = detail.getBigDecimal("ypreoccupyusageamt").add(detail.getBigDecimal("yusageamt"));
                                dyn.set("useamt",useamt);
                                dyn.set("useamtremain",budgetAmt.subtract(useamt));
                            }
                            break;
                        default:
                            break;
                    }

                    // 收入确认本次金额
                    List<DynamicObject> inRegReBillList = proToInRegReMap.get(proPkValue);
                    if(inRegReBillList != null && !inRegReBillList.isEmpty()){
                        // Total of the amounts confirmed by all of the project's audited income
                        // recognition bills.
                        BigDecimal sumThisConfirmAmt = inRegReBillList.stream()
                                .map(it -> it.getBigDecimal("thisconfirmamt"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("rinrebillthisamt",sumThisConfirmAmt);
                    }

                    // 设置上级项目字段
                    DynamicObject parent = pro.getDynamicObject("parent");
                    // The parent project is copied so proRptAfterQuery can build the tree from
                    // rproparent. A project without a parent becomes a root there.
                    if(parent != null) {
                        dyn.set("rproparent",parent);
                    }
                }else{
                    // Rows without a project get only the stage and the approval's in and out
                    // amounts, with income and rate derived by the same formula as above. Every
                    // project-keyed column stays empty.
                    List<DynamicObject> curStageStatusList = proAppIdToStageMap.get(proAppPkValue);
                    if (curStageStatusList != null && !curStageStatusList.isEmpty()) {
                        dyn.set("projectstage", curStageStatusList.get(0).get("projectstage"));
                    }
                    List<DynamicObject> proAppObjList = proAppIdToAppObjMap.get(proAppPkValue);
                    if (proAppObjList != null && !proAppObjList.isEmpty()) {
                        DynamicObject proAppObj = proAppObjList.get(0);
                        BigDecimal outBudgetAmt = proAppObj.getBigDecimal("outamount");
                        dyn.set("outbudgetamount", outBudgetAmt);
                        BigDecimal inBudgetAmt = proAppObj.getBigDecimal("inamount");
                        dyn.set("inbudgetamount", inBudgetAmt);
                        BigDecimal expIncomeAmount = inBudgetAmt.subtract(outBudgetAmt);
                        dyn.set("expincomeamount", expIncomeAmount);
                        if (outBudgetAmt != null && outBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                            dyn.set("profitrate", expIncomeAmount.divide(outBudgetAmt, 10, RoundingMode.HALF_UP)
                                    .multiply(BigDecimal.valueOf(100)));
                        }
                    }
                }

            }
            logger.info("----handle data time {}---", System.currentTimeMillis() - startTime);
        }
    }



    /**
     * Enriches rows for forms other than the project report, with the same load, parallel lookup,
     * join and row loop as proRptProcessRowdata. The differences: it shows the flat grid, and the
     * budget filter accepts only org.id items. The remaining expense budget comes from project
     * budget records. Contract counts, budget-control usage, income recognition and the parent
     * project are not computed.
     */
    private void otherProcessRowdata(DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Undoes the hiding done in afterCreateNewData, now that rows are being filled.
        this.getView().setVisible(true, "entryentity");
        Set<Object> proIdSet = rowData.stream()
                .filter(row -> row.getDynamicObject("rpro") != null)
                .map(row -> row.getDynamicObject("rpro").getPkValue()).collect(Collectors.toSet());
        Set<Object> proAppIdSet = rowData.stream()
                .map(row -> row.get("rbillname_id")).collect(Collectors.toSet());
        if (!rowData.isEmpty()) {
            long startTime = System.currentTimeMillis();
            DynamicObject[] proAppObjs = QueryDataServiceUtils.loadDyn("pmas_pro_approval",
                    "probudgetctrl,outamount,inamount,proproposal,proproposal.proinvestbudappamt,bugproname,pro",
                    // 项目立项id
                    new QFilter[]{new QFilter("id", "in", proAppIdSet)});
            logger.info("----search projectApproval DynamicObject time {}---", System.currentTimeMillis() - startTime);

            Map<Object, BigDecimal> proAppIdToProposalMap = Arrays.stream(proAppObjs)
                    .filter(obj -> (obj.getDynamicObject("proproposal") != null))
                    .collect(Collectors.toMap(obj -> obj.get("id"), obj -> obj.getBigDecimal("proproposal.proinvestbudappamt")));
            Map<Object, List<DynamicObject>> proAppIdToAppObjMap = Arrays.stream(proAppObjs)
                    .collect(Collectors.groupingBy(obj -> obj.get("id")));


            // 异步读取预算控制集合
            Future<Map<String, Map<Object,List<DynamicObject>>>> proToBudgetFuture = ThreadService.submit(() -> {
                Map<String, Map<Object,List<DynamicObject>>> proToBudgetMap = new HashMap<>(1);
                if(proIdSet.size() == 0){
                    return proToBudgetMap;
                }
                FilterInfo filterInfo = queryParam.getFilter();
                List<FilterItemInfo> filterItemInfoList = filterInfo.getFilterItems();
                QFilter filter = null;
                // Only org.id items build the filter, and the last one wins. With no org.id item
                // in the query, filter stays null and no budgets are read, so rows with a project
                // fall back to the approval's amounts.
                for (FilterItemInfo item : filterItemInfoList) {
                    String propName = item.getPropName();
                    Object value = item.getValue();
                    if("org.id".equals(propName) && (value instanceof Long)){
                        filter = new QFilter("org", "=", value);
                    } else if("org.id".equals(propName) && (value instanceof List)){
                        filter = new QFilter("org", "in", value);
                    }
                }
                if(filter == null){
                    return proToBudgetMap;
                }
                long beforeTime = System.currentTimeMillis();
                DynamicObjectCollection budgets = QueryServiceHelper.query(this.getClass().getName(),"pmas_budget",
                        "totalamount,sourcetype,project,isvalid", filter.toArray(),
                        "auditdate desc");
                logger.info("----search budget DynamicObject time {}---", System.currentTimeMillis()-beforeTime);
                beforeTime = System.currentTimeMillis();
                List<DynamicObject> budgetLists = budgets.stream()
                        .filter(budget -> proIdSet.contains(budget.get("project")) && budget.getBoolean("isvalid"))
                        .collect(Collectors.toList());

                logger.info("----for budget DynamicObject time {}---", System.currentTimeMillis()-beforeTime);
                Map<Object,List<DynamicObject>> proToOutBudgetMap = new HashMap<>();
                Map<Object,List<DynamicObject>> proToInBudgetMap = new HashMap<>();
                for (DynamicObject budget:budgetLists) {
                    Object project = budget.get("project");
                    String sourceType = budget.getString("sourcetype");
                    if(StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(),sourceType)){
                        List<DynamicObject> inBudgetList = proToInBudgetMap.get(project);
                        if(inBudgetList == null){
                            inBudgetList = new ArrayList<>();
                        }
                        inBudgetList.add(budget);
                        proToInBudgetMap.put(project,inBudgetList);
                    } else {
                        List<DynamicObject> outBudgetList = proToOutBudgetMap.get(project);
                        if(outBudgetList == null){
                            outBudgetList = new ArrayList<>();
                        }
                        outBudgetList.add(budget);
                        proToOutBudgetMap.put(project,outBudgetList);
                    }
                }
                if(!proToOutBudgetMap.isEmpty()){
                    proToBudgetMap.put("OUT",proToOutBudgetMap);
                }
                if(!proToInBudgetMap.isEmpty()){
                    proToBudgetMap.put("IN",proToInBudgetMap);
                }
                return proToBudgetMap;
            }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 异步读取项目预警
            Future<Map<Object, String>> proIdToWarnLevelFuture = ThreadService.submit(
                    () -> {
                        QFilter projectFilter = new QFilter("project", "in", proIdSet);
                        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                        long beforeTime = System.currentTimeMillis();
                        DynamicObject[] warnMessageObjs = QueryDataServiceUtils.loadDyn("pmbs_warnmessage",
                                "project,warnlevel", new QFilter[]{projectFilter, enableFilter});
                        logger.info("----search WarnMessage DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        Map<Object, List<DynamicObject>> projectToWarnMap = Arrays.stream(warnMessageObjs)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                        Map<Object, String> projectToWarnLevelMap = new HashMap<>(projectToWarnMap.size());
                        //只需要取最大预警，集合中没有的，则为无预警
                        for (Object proId : proIdSet) {
                            List<DynamicObject> warnValueList = projectToWarnMap.get(proId);
                            if (warnValueList != null && !warnValueList.isEmpty()) {
                                int maxLevel = Integer.parseInt(COLOR_GREEN);
                                for (DynamicObject warnObj : warnValueList) {
                                    String warnlevel = warnObj.getString("warnlevel");
                                    int curLevel = Integer.parseInt(warnlevel);
                                    if (curLevel > maxLevel) {
                                        maxLevel = curLevel;
                                    }
                                }
                                projectToWarnLevelMap.put(proId, String.valueOf(maxLevel));
                            } else {
                                projectToWarnLevelMap.put(proId, COLOR_GREEN);
                            }
                        }
                        return projectToWarnLevelMap;
                    },
                    TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 异步读取项目负责人集合
            Future<Map<Object, List<DynamicObject>>> proIdToNowTeamFuture = ThreadService.submit(() -> {
                        // Same leader lookup as in the project report path: a role record loaded
                        // from the cache by number, then that role's team members grouped by
                        // project.
                        long beforeTime = System.currentTimeMillis();
                        DynamicObject proLeaderRoleObj = BusinessDataServiceHelper
                                .loadSingleFromCache("117VXH+9X6P2", "perm_role");
                        QFilter proFilter = new QFilter("project", "in", proIdSet);
                        QFilter roleFilter = new QFilter("role", QCP.equals, proLeaderRoleObj.getPkValue());
                        DynamicObject[] nowTeamObjs = QueryDataServiceUtils.loadDyn("pmas_nowteam",
                                "member,telno,project", new QFilter[]{proFilter, roleFilter});
                        logger.info("----search NowTeam DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(nowTeamObjs)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                    },
                    TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 异步读取项目状态集合
            Future<Map<Object, List<DynamicObject>>> stageStatusFuture = ThreadService.submit(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter proAppFilter = new QFilter("proapproval", "in", proAppIdSet);
                QFilter statusPercentFilter = new QFilter("statuspercent", ">", 0);
                DynamicObject[] stageStatusObjs = QueryDataServiceUtils.loadDyn("pmas_prostatus",
                        "projectstage,project,proapproval", new QFilter[]{proAppFilter, statusPercentFilter},
                        "projectstage.serial desc");
                logger.info("----search ProStatus DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(stageStatusObjs)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("proapproval").getPkValue()));
            }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 查询合同集合
            Set<String> contStatusNumSet = new HashSet<>(3);
            contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
            contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
            contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());
            Future<Map<Object, List<DynamicObject>>> contractFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        QFilter contractQFilter = new QFilter("project", QCP.in, proIdSet);
                        contractQFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                        contractQFilter.and("contractstatus.number", QCP.not_in, contStatusNumSet);
                        DynamicObject[] contracts = QueryDataServiceUtils.loadDyn("pmct_contracttpl",
                                "paydirection,totaloftaxamount,stdcurrency,project,totalrealoftaxamount,totalrealoftaxamount," +
                                        "totalsettleoftaxamount,totalapplyoftaxamount",
                                new QFilter[]{contractQFilter});
                        logger.info("----search Contract DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(contracts)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                    },
                    TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 查询收益申请单
            Future<Map<Object, List<DynamicObject>>> incomeApplyFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        QFilter entryProFilter = new QFilter("entryentity.contpro", "in", proIdSet);
                        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                        DynamicObject[] incomeApplys = QueryDataServiceUtils.loadDyn("pmct_incomeapply",
                                "entryentity,applyoftaxamount,contpro,entryentity.entrycontract,entryentity.entryrecamount",
                                new QFilter[]{billStatusFilter, entryProFilter});
                        logger.info("----search IncomeApply DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(incomeApplys)
                                .map(it -> it.getDynamicObjectCollection("entryentity"))
                                .flatMap(Collection::stream)
                                .filter(entry -> entry.getDynamicObject("contpro") != null)
                                .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("contpro").getPkValue()));
                    },
                    TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 查询单项目的项目费用拆分集合
            Future<Map<Object, List<DynamicObject>>> proCostSplitFuture = ThreadService.submit(
                    () -> {
                        // Same single-project cost split query as in the project report path;
                        // header totals are summed per project later.
                        long beforeTime = System.currentTimeMillis();
                        QFilter proFilter = new QFilter("project", QCP.in, proIdSet);
                        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                        QFilter enableMultiProFilter = new QFilter("enablemultipro",QCP.equals, DefaultEnum.NO.getValue());
                        DynamicObject[] proCostSplits = QueryDataServiceUtils.loadDyn("pmco_procostsplit",
                                "totalcostamt,project",
                                new QFilter[]{billStatusFilter, proFilter, enableMultiProFilter});
                        logger.info("----search ProCostSplitNoMultiPro DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(proCostSplits)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                    }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);

            // 查询多项目的项目费用拆分集合
            Future<Map<Object, List<DynamicObject>>> proCostSplitEntryFuture = ThreadService.submit(
                    () -> {
                        long beforeTime = System.currentTimeMillis();
                        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                        QFilter enableMultiProFilter = new QFilter("enablemultipro",QCP.equals, DefaultEnum.YES.getValue());
                        QFilter proCostQFilter = new QFilter("procostsplitentry.entryproject", QCP.in, proIdSet);
                        DynamicObject[] proCostSplitEntrys = QueryDataServiceUtils.loadDyn("pmco_procostsplit",
                                "procostsplitentry, procostsplitentry.entryproject, procostsplitentry.costamt",
                                new QFilter[]{billStatusFilter, proCostQFilter, enableMultiProFilter});
                        logger.info("----search ProCostSplitMultiPro DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(proCostSplitEntrys)
                                .map(it -> it.getDynamicObjectCollection("procostsplitentry"))
                                .flatMap(Collection::stream)
                                .filter(entry -> entry.getDynamicObject("entryproject") != null)
                                .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("entryproject").getPkValue()));
                    }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);


            // 项目剩余金额
            Future<Map<Object, List<DynamicObject>>> outBudgetRemindAmtFuture = ThreadService.submit(
                    () -> {
                        // Remaining-budget task: OUT-source project budget records whose parent is
                        // 0, that is, records without a parent row, grouped by project. Their
                        // remainamt values are summed per project in the row loop.
                        long beforeTime = System.currentTimeMillis();
                        QFilter sourceFilter = new QFilter("sourcetype", QCP.equals, BudgetSourceTypeEnum.OUT.getValue());
                        QFilter parentFilter = new QFilter("parent", QCP.equals, 0L);
                        QFilter proFilter = new QFilter("project", QCP.in, proIdSet);
                        DynamicObject[] projectBudgets = QueryDataServiceUtils.loadDyn("pmas_projectbudget",
                                String.join(",", "project", "remainamt"),
                                new QFilter[]{sourceFilter, parentFilter, proFilter});
                        logger.info("----search ProjectBudget DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                        return Arrays.stream(projectBudgets)
                                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                    }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);


            Map<Object, String> proIdToWarnLevelMap = null;
            Map<Object, List<DynamicObject>> proIdToNowTeamMap = null;
            Map<Object, List<DynamicObject>> proAppIdToStageMap = null;
            Map<Object, List<DynamicObject>> contractMap = null;
            Map<Object, List<DynamicObject>> proToIncomeApplyMap = null;
            Map<Object, List<DynamicObject>> proToCostSplitMap = null;
            Map<Object, List<DynamicObject>> proToCostSplitEntryMap = null;
            Map<Object, List<DynamicObject>> proBudgetMap = null;
            Map<String, Map<Object,List<DynamicObject>>> proToBudgetMap = null;
            // Joined in the same fixed order as the project report path, with
            // outBudgetRemindAmtFuture in place of the budget-control and recognition tasks. A
            // failure skips every assignment after it.
            try {
                proIdToNowTeamMap = proIdToNowTeamFuture.get();
                proAppIdToStageMap = stageStatusFuture.get();
                contractMap = contractFuture.get();
                proToIncomeApplyMap = incomeApplyFuture.get();

                proToCostSplitMap = proCostSplitFuture.get();
                proToCostSplitEntryMap = proCostSplitEntryFuture.get();
                proIdToWarnLevelMap = proIdToWarnLevelFuture.get();
                proBudgetMap = outBudgetRemindAmtFuture.get();
                proToBudgetMap = proToBudgetFuture.get();
            } catch (InterruptedException e) {
                logger.error("ProjectBookReportFormTplPlugin.InterruptedException",e);
                this.getView().showMessage(
                        ResManager.loadKDStringExt("查询数据时中断，请联系管理员查看日志报错信息。",
                                "ProjectBookReportFormTplPlugin_4", "pmgt-pmbs-report"));
            } catch (ExecutionException e) {
                logger.error("ProjectBookReportFormTplPlugin.getMapError-ExecutionException",e);
                this.getView().showMessage(
                        ResManager.loadKDStringExt("获取数据时报异常，请联系管理员查看日志报错信息。",
                                "ProjectBookReportFormTplPlugin_5", "pmgt-pmbs-report"));
            } finally {
                proIdToWarnLevelMap = (proIdToWarnLevelMap == null) ? new HashMap<>(0) : proIdToWarnLevelMap;
                proIdToNowTeamMap = (proIdToNowTeamMap == null) ? new HashMap<>(0) : proIdToNowTeamMap;
                proAppIdToStageMap = (proAppIdToStageMap == null) ? new HashMap<>(0) : proAppIdToStageMap;
                contractMap = (contractMap == null) ? new HashMap<>(0) : contractMap;
                proToIncomeApplyMap = (proToIncomeApplyMap == null) ? new HashMap<>(0) : proToIncomeApplyMap;
                proToCostSplitMap = (proToCostSplitMap == null) ? new HashMap<>(0) : proToCostSplitMap;
                proToCostSplitEntryMap = (proToCostSplitEntryMap == null) ? new HashMap<>(0) : proToCostSplitEntryMap;
                // Missing results become empty maps here too, so the row loop needs no null
                // checks.
                proBudgetMap = (proBudgetMap == null) ? new HashMap<>(0) : proBudgetMap;
                proToBudgetMap = (proToBudgetMap == null) ? new HashMap<>(0) : proToBudgetMap;
            }


            Map<Object, List<DynamicObject>> proToOutBudgetMap = new HashMap<>();
            Map<Object, List<DynamicObject>>  proToInBudgetMap = new HashMap<>();
            if (proToBudgetMap.get("OUT") != null) {
                proToOutBudgetMap = proToBudgetMap.get("OUT");
            }
            if (proToBudgetMap.get("IN") != null) {
                proToInBudgetMap = proToBudgetMap.get("IN");
            }

            Map<Object, List<DynamicObject>> proToOutContMap = new HashMap<>();
            Map<Object, List<DynamicObject>> proToInContMap = new HashMap<>();
            if (!contractMap.isEmpty()) {
                Set<Map.Entry<Object, List<DynamicObject>>> contractMapEntrySet = contractMap.entrySet();
                for (Map.Entry<Object, List<DynamicObject>> contractMapEntry : contractMapEntrySet) {
                    Object projectId = contractMapEntry.getKey();
                    List<DynamicObject> contracts = contractMapEntry.getValue();

                    List<DynamicObject> outContracts = contracts.stream().filter(contract ->
                            StringUtils.equals(contract.getString("paydirection"),
                                    PayDirectionEnum.OUT.getValue())).collect(Collectors.toList());
                    if (outContracts.size() > 0) {
                        List<DynamicObject> outContractList = proToOutContMap.get(projectId);
                        if (outContractList == null) {
                            outContractList = new ArrayList<>();
                        }
                        outContractList.addAll(outContracts);
                        proToOutContMap.put(projectId, outContractList);
                    }
                    List<DynamicObject> inContracts = contracts.stream().filter(contract ->
                            StringUtils.equals(contract.getString("paydirection"),
                                    PayDirectionEnum.IN.getValue())).collect(Collectors.toList());
                    if (inContracts.size() > 0) {
                        List<DynamicObject> inContractList = proToInContMap.get(projectId);
                        if (inContractList == null) {
                            inContractList = new ArrayList<>();
                        }
                        inContractList.addAll(inContracts);
                        proToInContMap.put(projectId, inContractList);
                    }
                }
            }

            startTime = System.currentTimeMillis();
            for (DynamicObject dyn : rowData) {
                DynamicObject proApp = dyn.getDynamicObject("rbillname");
                Object proAppPkValue = proApp.getPkValue();
                DynamicObject pro = dyn.getDynamicObject("rpro");
                if (pro != null) {
                    Object proPkValue = pro.getPkValue();
                    dyn.set("warnlevel", proIdToWarnLevelMap.get(proPkValue));
                    List<DynamicObject> curStageStatusList = proAppIdToStageMap.get(proAppPkValue);
                    if (curStageStatusList != null && !curStageStatusList.isEmpty()) {
                        dyn.set("projectstage", curStageStatusList.get(0).get("projectstage"));
                    }
                    dyn.set("proposalamount", proAppIdToProposalMap.get(proAppPkValue));
                    List<DynamicObject> proAppObjList = proAppIdToAppObjMap.get(proAppPkValue);
                    if (proAppObjList != null && !proAppObjList.isEmpty()) {
                        DynamicObject proAppObj = proAppObjList.get(0);
                        BigDecimal outBudgetAmt;
                        List<DynamicObject> outBudgets = proToOutBudgetMap.get(proPkValue);
                        if(outBudgets != null && !outBudgets.isEmpty()){
                            String proBudgetCtrl = proAppObj.getString("probudgetctrl");
                            String sourceType;
                            if(StringUtils.equals(proBudgetCtrl,ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())){
                                sourceType = BudgetSourceTypeEnum.OUT.getValue();
                            }else{
                                sourceType = BudgetSourceTypeEnum.TOTAL.getValue();
                            }
                            outBudgetAmt = outBudgets.stream().filter(it -> StringUtils.equals(it.get("sourcetype").toString(), sourceType))
                                    .map(it -> it.getBigDecimal("totalamount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                        } else {
                            outBudgetAmt = proAppObj.getBigDecimal("outamount");
                        }
                        dyn.set("outbudgetamount", outBudgetAmt);
                        List<DynamicObject> inBudgets = proToInBudgetMap.get(proPkValue);
                        BigDecimal inBudgetAmt = BigDecimal.ZERO;
                        if(inBudgets != null && !inBudgets.isEmpty()){
                            for (DynamicObject inBudget: inBudgets) {
                                inBudgetAmt = inBudgetAmt.add(inBudget.getBigDecimal("totalamount"));
                            }
                        } else {
                            inBudgetAmt = proAppObj.getBigDecimal("inamount");
                        }
                        dyn.set("inbudgetamount", inBudgetAmt);

                        BigDecimal expIncomeAmount = inBudgetAmt.subtract(outBudgetAmt);
                        dyn.set("expincomeamount", expIncomeAmount);
                        if (outBudgetAmt != null && outBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                            dyn.set("profitrate", expIncomeAmount.divide(outBudgetAmt, 10, RoundingMode.HALF_UP)
                                    .multiply(BigDecimal.valueOf(100)));
                        }
                    }
                    // 支出合同
                    List<DynamicObject> outContractList = proToOutContMap.get(proPkValue);
                    if (outContractList != null && !outContractList.isEmpty()) {
                        BigDecimal outContAmount = BigDecimal.ZERO;
                        BigDecimal settleOfTaxAmount = BigDecimal.ZERO;
                        BigDecimal applyoftaxamount = BigDecimal.ZERO;
                        BigDecimal paymentOfTaxAmount = BigDecimal.ZERO;
                        for (DynamicObject contract : outContractList) {
                            // 合同含税总金额
                            BigDecimal totaloftaxamount = contract.getBigDecimal("totaloftaxamount");
                            outContAmount = outContAmount.add(totaloftaxamount);
                            // 合同结算金额
                            BigDecimal totalsettleoftaxamount = contract.getBigDecimal("totalsettleoftaxamount");
                            settleOfTaxAmount = settleOfTaxAmount.add(totalsettleoftaxamount);
                            // 合同应付
                            BigDecimal totalapplyoftaxamount = contract.getBigDecimal("totalapplyoftaxamount");
                            applyoftaxamount = applyoftaxamount.add(totalapplyoftaxamount);
                            // 合同实付
                            BigDecimal totalrealoftaxamount = contract.getBigDecimal("totalrealoftaxamount");
                            paymentOfTaxAmount = paymentOfTaxAmount.add(totalrealoftaxamount);
                        }
                        // Unlike the project report path, no contract count is written here.
                        dyn.set("outcontamount", outContAmount);
                        // 支出合同结算
                        dyn.set("outcontsettleamt", settleOfTaxAmount);
                        // 合同应付
                        dyn.set("payapplyamt", applyoftaxamount);
                        // 合同实付
                        dyn.set("payregistamt", paymentOfTaxAmount);
                    }
                    // 收益合同集合
                    List<DynamicObject> inContractList = proToInContMap.get(proPkValue);
                    if (inContractList != null && !inContractList.isEmpty()) {
                        BigDecimal totalOfTaxAmount = inContractList.stream()
                                .map(it -> it.getBigDecimal("totaloftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incontamount", totalOfTaxAmount);
                        // 收入合同结算
                        BigDecimal settleOfTaxAmount = inContractList.stream().map(it -> it.getBigDecimal("totalsettleoftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incontsettleamt", settleOfTaxAmount);
                    }

                    List<DynamicObject> incomeApplyList = proToIncomeApplyMap.get(proPkValue);
                    // 收入合同付款
                    if (incomeApplyList != null && !incomeApplyList.isEmpty()) {
                        // 合同应收
                        BigDecimal applyOfTaxAmount = incomeApplyList.stream()
                                .map(it -> it.getBigDecimal("applyoftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incomeapplyamt", applyOfTaxAmount);
                    }
                    // 合同实收
                    if (incomeApplyList != null && !incomeApplyList.isEmpty()) {
                        BigDecimal incomeApplyPayAmount = incomeApplyList.stream()
                                .map(it -> it.getBigDecimal("entryrecamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incomeregistamt", incomeApplyPayAmount);
                    }
                    // 已发生费用金额
                    BigDecimal totalCostAmt = BigDecimal.ZERO;
                    List<DynamicObject> proCostSplitList = proToCostSplitMap.get(proPkValue);
                    if (proCostSplitList != null && !proCostSplitList.isEmpty()) {
                        totalCostAmt = totalCostAmt.add(
                                proCostSplitList.stream()
                                        .map(it -> it.getBigDecimal("totalcostamt"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                    List<DynamicObject> proCostSplitEntryList = proToCostSplitEntryMap.get(proPkValue);
                    if (proCostSplitEntryList != null && !proCostSplitEntryList.isEmpty()) {
                        totalCostAmt = totalCostAmt.add(
                                proCostSplitEntryList.stream()
                                        .map(it -> it.getBigDecimal("costamt"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                    dyn.set("costamount", totalCostAmt);
                    // Remaining expense budget is the sum of remainamt over the project's
                    // top-level OUT budget records. For example, 120 and 80 give 200. With no
                    // records the column stays unset.
                    List<DynamicObject> proBudgetList = proBudgetMap.get(proPkValue);
                    if (proBudgetList != null && !proBudgetList.isEmpty()) {
                        BigDecimal outBudgetRemainAmt = proBudgetList.stream().map(it -> it.getBigDecimal("remainamt"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("outbudgetremain", outBudgetRemainAmt);
                    }
                    List<DynamicObject> nowTeamList = proIdToNowTeamMap.get(proPkValue);
                    if (nowTeamList != null && !nowTeamList.isEmpty()) {
                        DynamicObject nowTeamObj = nowTeamList.get(0);
                        dyn.set("proleader", nowTeamObj.getDynamicObject("member"));
                        dyn.set("leaderconttype", nowTeamObj.getString("telno"));
                    }
                }else{
                    // As in the project report path, project-less rows get only the stage and the
                    // approval-based amounts and rate.
                    List<DynamicObject> curStageStatusList = proAppIdToStageMap.get(proAppPkValue);
                    if (curStageStatusList != null && !curStageStatusList.isEmpty()) {
                        dyn.set("projectstage", curStageStatusList.get(0).get("projectstage"));
                    }
                    List<DynamicObject> proAppObjList = proAppIdToAppObjMap.get(proAppPkValue);
                    if (proAppObjList != null && !proAppObjList.isEmpty()) {
                        DynamicObject proAppObj = proAppObjList.get(0);
                        BigDecimal outBudgetAmt = proAppObj.getBigDecimal("outamount");
                        dyn.set("outbudgetamount", outBudgetAmt);
                        BigDecimal inBudgetAmt = proAppObj.getBigDecimal("inamount");
                        dyn.set("inbudgetamount", inBudgetAmt);
                        BigDecimal expIncomeAmount = inBudgetAmt.subtract(outBudgetAmt);
                        dyn.set("expincomeamount", expIncomeAmount);
                        if (outBudgetAmt != null && outBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                            dyn.set("profitrate", expIncomeAmount.divide(outBudgetAmt, 10, RoundingMode.HALF_UP)
                                    .multiply(BigDecimal.valueOf(100)));
                        }
                    }
                }
            }
            logger.info("----handle data time {}---", System.currentTimeMillis() - startTime);
        }
    }


    /**
     * Routes a hyperlink click to the handler for the current mode: the tree grid for the project
     * report, the flat grid otherwise. The clicked field name then selects which source documents
     * open.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        boolean isProjectRpt = isProjectRpt();
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (isProjectRpt) {
            proRptHyperLinkClick(fieldName, rowIndex);
        } else {
            otherHyperLinkClick(fieldName, rowIndex);
        }
    }




    /**
     * Drills into the documents behind a flat-grid cell. The row's approval is reloaded first. The
     * name column opens the approval itself; every other column needs a project on the row and
     * opens a list of the bills behind that column, filtered to that single project.
     */
    private void otherHyperLinkClick(String fieldName, int rowIndex) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject entryProApp = entryRowEntity.getDynamicObject("ebillname");
        // 立项单
        Object proAppPkValue = entryProApp.getPkValue();
        // Loaded on every click: the name case needs its key, and the budget cases need its
        // control mode or use it as the fallback.
        DynamicObject proAppObj = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "probudgetctrl,outamount,inamount,proproposal,bugproname",
                new QFilter[]{new QFilter("id", "=", proAppPkValue)});
        // Opens the approval bill in a new main tab by form id and primary key.
        if(fieldName.equals("ebillnametxt")){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("formId", "pmas_pro_approval");
            map.put("pkId", proAppObj.getPkValue().toString());
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else {

            DynamicObject entryPro = entryRowEntity.getDynamicObject("epro");
            // A row without a project has no drill-down other than the name column.
            if(entryPro == null){
                return;
            }
            Object proPkValue = entryPro.getPkValue();
            switch (fieldName){
                case "ewarnlevel":
                    QFilter projectFilter = new QFilter("project", "=", proPkValue);
                    QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                    // hyperlinkSearch reads only the primary keys of the result, so no extra
                    // properties are requested.
                    DynamicObject[] warnMessageObjs = QueryDataServiceUtils.loadDyn("pmbs_warnmessage",
                            "", new QFilter[]{projectFilter, enableFilter});
                    hyperlinkSearch("pmbs_warnmessage", warnMessageObjs);
                    break;
                case "eproposalamount":
                    // The proposal is reloaded by key from pmim_projectproposal and its key passed
                    // on. Nothing opens when the approval has no proposal.
                    DynamicObject proproposal = proAppObj.getDynamicObject("proproposal");
                    if(proproposal != null){
                        proproposal = BusinessDataServiceHelper.loadSingle(proproposal.getPkValue(),"pmim_projectproposal");
                        hyperlinkSearch("pmim_projectproposal", new DynamicObject[]{proproposal});
                    }
                    break;
                case "einbudgetamount":
                    // Valid IN budgets of the project. The approval opens instead only when
                    // loadDyn returns null. An empty array goes to hyperlinkSearch, which then
                    // opens nothing.
                    QFilter qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                    qFilter.and("sourcetype","=","IN");
                    qFilter.and("project","=",proPkValue);
                    DynamicObject[] inBudgets = QueryDataServiceUtils.loadDyn("pmas_inbudget", "totalamount",
                            new QFilter[]{qFilter});
                    if(inBudgets != null){
                        hyperlinkSearch("pmas_inbudget", inBudgets);
                    }else{
                        hyperlinkSearch("pmas_pro_approval", new DynamicObject[]{proAppObj});
                    }
                    break;
                case "eoutbudgetamount":
                    // Follows the amount logic: CTRL_SUMYEARBUDGET lists OUT-source budgets in
                    // pmas_outbudget, and every other mode lists TOTAL-source budgets in
                    // pmas_totalbudget.
                    String proBudgetCtrl = proAppObj.getString("probudgetctrl");
                    String sourceType = StringUtils.equals(proBudgetCtrl,ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())?
                            BudgetSourceTypeEnum.OUT.getValue() :
                            BudgetSourceTypeEnum.TOTAL.getValue();
                    String formBillId = StringUtils.equals(sourceType,BudgetSourceTypeEnum.OUT.getValue()) ?
                            "pmas_outbudget" :
                            "pmas_totalbudget";

                    qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                    qFilter.and("sourcetype", "=", sourceType);
                    qFilter.and("project", "=", proPkValue);
                    DynamicObject[] outBudgets = QueryDataServiceUtils.loadDyn(formBillId,
                            "totalamount",new QFilter[]{qFilter});
                    if(outBudgets != null){
                        hyperlinkSearch(formBillId, outBudgets);
                    }else{
                        hyperlinkSearch("pmas_pro_approval", new DynamicObject[]{proAppObj});
                    }
                    break;
                case "eincontamount":
                    // getContStatusIdSet turns the excluded status numbers into the ids of all
                    // other statuses. This in-filter therefore keeps the same contracts as the
                    // not_in filter on numbers used when the amount was computed.
                    Set<Object> contStatusIdSet = getContStatusIdSet();
                    qFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
                    qFilter.and("project", "=", proPkValue);
                    qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                    qFilter.and("contractstatus", "in", contStatusIdSet);
                    DynamicObject[] inContracts = QueryDataServiceUtils.loadDyn("pmct_incontract",
                            "totaloftaxamount,stdcurrency", new QFilter[]{qFilter});
                    hyperlinkSearch("pmct_incontract", inContracts);
                    break;
                case "eoutcontamount":
                    qFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
                    qFilter.and("project", "=", proPkValue);
                    qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                    contStatusIdSet = getContStatusIdSet();
                    qFilter.and("contractstatus", "in", contStatusIdSet);
                    DynamicObject[] outContracts = QueryDataServiceUtils.loadDyn("pmct_outcontract",
                            "totaloftaxamount,stdcurrency", new QFilter[]{qFilter});
                    hyperlinkSearch("pmct_outcontract", outContracts);
                    break;
                // Settlement bills are filtered only by direction, project and audit status; there
                // is no contract-status condition here.
                case "eincontsettleamt":
                    QFilter inFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
                    QFilter proFilter = new QFilter("project", "=", proPkValue);
                    QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                    DynamicObject[] inSettleConts = QueryDataServiceUtils.loadDyn("pmct_incontract_settle",
                            "settleoftaxamount", new QFilter[]{inFilter, proFilter, billStatusFilter});
                    hyperlinkSearch("pmct_incontract_settle", inSettleConts);
                    break;
                // Income application bills match when any entry's contpro is the project, so the
                // list can include bills that also carry other projects.
                case "eincomeapplyamt":
                    billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    qFilter = new QFilter("entryentity.contpro", "=", proPkValue);
                    DynamicObject[] incomeApplys = QueryDataServiceUtils.loadDyn("pmct_incomeapply",
                            "entrycontract, applyoftaxamount",
                            new QFilter[]{billStatusFilter, qFilter});
                    hyperlinkSearch("pmct_incomeapply", incomeApplys);
                    break;
                case "eincomeregistamt":
                    billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    qFilter = new QFilter("entryentity.contpro", "=", proPkValue);
                    DynamicObject[] incomeRegists = QueryDataServiceUtils.loadDyn("pmct_incomeregister",
                            "entrycontract,entryentity.receiptoftaxamount",
                            new QFilter[]{billStatusFilter, qFilter});
                    hyperlinkSearch("pmct_incomeregister", incomeRegists);
                    break;
                case "eoutcontsettleamt":
                    QFilter outFilter = new QFilter("paydirection", QCP.equals, PayDirectionEnum.OUT.getValue());
                    proFilter = new QFilter("project", QCP.equals, proPkValue);
                    billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    DynamicObject[] outSettleConts = QueryDataServiceUtils.loadDyn("pmct_outcontract_settle",
                            "settleoftaxamount", new QFilter[]{outFilter, billStatusFilter, proFilter});
                    this.hyperlinkSearch("pmct_outcontract_settle", outSettleConts);
                    break;
                // Payment drill-down opens two lists in turn: entry-based payment applications,
                // then single payment applications matched on the header project. Each opens only
                // if bills were found.
                case "epayapplyamt":
                    billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    qFilter = new QFilter("entryentity.contpro", "=", proPkValue);
                    DynamicObject[] payApplys = QueryDataServiceUtils.loadDyn("pmct_paymentapply",
                            "entrycontract, entryentity.applyoftaxamount", new QFilter[]{billStatusFilter, qFilter});
                    this.hyperlinkSearch("pmct_paymentapply", payApplys);

                    // 以项目Id查询所有单次付款申请
                    proFilter = new QFilter("project", QCP.equals, proPkValue);
                    DynamicObject[] singlePayApplys = QueryDataServiceUtils.loadDyn("pmct_applymentpay",
                            "curpaytotal", new QFilter[]{billStatusFilter, proFilter});
                    this.hyperlinkSearch("pmct_applymentpay", singlePayApplys);
                    break;
                case "epayregistamt":
                    billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    qFilter = new QFilter("entryentity.contpro", "=", proPkValue);
                    DynamicObject[] payRegists = QueryDataServiceUtils.loadDyn("pmct_paymentregister",
                            "entrycontract, entryentity.thispaymentoftaxamount",
                            new QFilter[]{billStatusFilter, qFilter});
                    this.hyperlinkSearch("pmct_paymentregister", payRegists);
                    break;
                // Audited splits whose header project or any entry project is this project. This
                // covers both the single- and the multi-project bills summed into costamount.
                case "ecostamount":
                    billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    qFilter = new QFilter("procostsplitentry.entryproject", "=", proPkValue);
                    proFilter = new QFilter("project", "=", proPkValue);
                    DynamicObject[] proCostSplits = QueryDataServiceUtils.loadDyn("pmco_procostsplit",
                            "totalcostamt,procostsplitentry, procostsplitentry.entryproject",
                            new QFilter[]{billStatusFilter, proFilter.or(qFilter)});
                    this.hyperlinkSearch("pmco_procostsplit", proCostSplits);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drills into the documents behind a tree-grid cell. The approval query runs before the
     * project check, so a project-less row costs one query and then does nothing. In tree view the
     * project set holds the clicked project and every descendant present in the grid, matching the
     * subtotals built in proRptAfterQuery. In flat view it holds the clicked project alone.
     */
    private void proRptHyperLinkClick(String fieldName, int rowIndex) {
        DynamicObject treeRowEntity = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        DynamicObject treePro = treeRowEntity.getDynamicObject("tpro");
        DynamicObject treeProApp = treeRowEntity.getDynamicObject("tbillname");
        // 立项单
        Object treeProAppPkValue = treeProApp.getPkValue();
        DynamicObject treeProAppObj = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "probudgetctrl,outamount,inamount,proproposal,bugproname",
                new QFilter[]{new QFilter("id", "=", treeProAppPkValue)});
        if(treePro == null){
            return;
        }
        Map<Long, List<DynamicObject>> idToChildrenList = new HashMap<>();
        boolean isShowTree = isShowTreeView();
        Set<Long> proIdSet = null;
        if(isShowTree){
            // Indexes grid rows by project id so the ancestor walk can step from a parent id to
            // that parent's row.
            Map<Long, DynamicObject> proIdToTreeEntry = new HashMap<>();
            DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("treeentryentity");
            for (DynamicObject treeEntry : treeEntryEntity) {
                DynamicObject pro = treeEntry.getDynamicObject("tpro");
                if(pro != null){
                    long id = pro.getLong("id");
                    proIdToTreeEntry.put(id,treeEntry);
                }
            }
            // For each row, walks up its ancestors and appends the row to every ancestor's list.
            // The walk stops at a project already visited, which guards against parent cycles, or
            // at a parent whose row is not in the grid. For example, with A the parent of B and B
            // the parent of C, A's list gets B and C, and B's list gets C.
            for (DynamicObject treeEntry : treeEntryEntity) {
                Set<Long> hasVis = new HashSet<>();
                for (DynamicObject parentPro = treeEntry.getDynamicObject("tproparent");parentPro != null;) {
                    Long parentProId = parentPro.getLong("id");
                    if(hasVis.contains(parentProId)){
                        break;
                    }
                    hasVis.add(parentProId);
                    idToChildrenList.computeIfAbsent(parentProId, k -> new ArrayList<>()).add(treeEntry);
                    if(!proIdToTreeEntry.containsKey(parentProId)){
                        break;
                    }
                    DynamicObject parentTreeEntry = proIdToTreeEntry.get(parentProId);
                   parentPro = parentTreeEntry.getDynamicObject("tproparent");
                }
            }
            // Clicking A in that example yields the set {A, B, C}, because the clicked id is added
            // after either branch.
            List<DynamicObject> childTreeEntryList = idToChildrenList.getOrDefault(treePro.getLong("id"), new ArrayList<>());
            proIdSet = childTreeEntryList.stream().filter(treeEntry -> treeEntry.getDynamicObject("tpro") != null)
                    .map(treeEntry -> treeEntry.getDynamicObject("tpro"))
                    .map(pro -> pro.getLong("id"))
                    .collect(Collectors.toSet());
        } else {
            proIdSet = new HashSet<>(1);
        }
        proIdSet.add(treePro.getLong("id"));

        // The name column opens the project kanban in a new tab, passing the approval id as a
        // custom parameter, instead of opening the approval.
        if(fieldName.equals("tbillnametxt")){
            Map<Object, Object> customMap = new HashMap<>();
            customMap.put("proAppId",treeProAppObj.getPkValue().toString());
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmba_projectkanban");
            map.put("customParams", customMap);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        } else {
            Object proPkValue = treePro.getPkValue();
            switch (fieldName) {
                // Warnings are listed for the clicked project only, even in tree view.
                case "twarnlevel":
                    QFilter projectFilter = new QFilter("project", "=", proPkValue);
                    QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                    DynamicObject[] warnMessageObjs = QueryDataServiceUtils.loadDyn("pmbs_warnmessage",
                            "", new QFilter[]{projectFilter, enableFilter});
                    hyperlinkSearch("pmbs_warnmessage", warnMessageObjs);
                    break;
                case "tpayapplyamt":
                    QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    QFilter qFilter = new QFilter("entryentity.contpro", "in", proIdSet);
                    DynamicObject[] payApplys = QueryDataServiceUtils.loadDyn("pmct_paymentapply",
                            "entrycontract, entryentity.applyoftaxamount", new QFilter[]{billStatusFilter, qFilter});
                    this.hyperlinkSearch("pmct_paymentapply", payApplys);

                    // 以项目Id查询所有单次付款申请
                    QFilter proFilter = new QFilter("project", QCP.in, proIdSet);
                    DynamicObject[] singlePayApplys = QueryDataServiceUtils.loadDyn("pmct_applymentpay",
                            "curpaytotal", new QFilter[]{billStatusFilter, proFilter});
                    this.hyperlinkSearch("pmct_applymentpay", singlePayApplys);
                    break;
                // The count and amount columns open the same contract list over the whole project
                // set.
                case "toutcontractcount":
                case "toutcontamount":
                    qFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
                    qFilter.and("project", "in", proIdSet);
                    qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                    Set<Object> contStatusIdSet = getContStatusIdSet();
                    qFilter.and("contractstatus", "in", contStatusIdSet);
                    DynamicObject[] outContracts = QueryDataServiceUtils.loadDyn("pmct_outcontract",
                            "totaloftaxamount,stdcurrency", new QFilter[]{qFilter});
                    hyperlinkSearch("pmct_outcontract", outContracts);
                    break;
                case "tincontractcount":
                case "tincontamount":
                    contStatusIdSet = getContStatusIdSet();
                    qFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
                    qFilter.and("project", "in", proIdSet);
                    qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                    qFilter.and("contractstatus", "in", contStatusIdSet);
                    DynamicObject[] inContracts = QueryDataServiceUtils.loadDyn("pmct_incontract",
                            "totaloftaxamount,stdcurrency", new QFilter[]{qFilter});
                    hyperlinkSearch("pmct_incontract", inContracts);
                    break;
                // Every budget column opens the budget-perform list inside the
                // BUDGETPERFORM_PANELAP panel rather than a linked list of bills. It passes the
                // clicked project only, with OUT as the pay direction.
                case "toutbudgetamount":
                case "toccupyamt":
                case "tuseamt":
                case "tuseamtremain":
                case "toutbudgetremain":
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId("pmas_projectbudgetperform");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.getOpenStyle().setTargetKey(BUDGETPERFORM_PANELAP);
                    listShowParameter.setCustomParam("projectId",proPkValue);
                    listShowParameter.setCustomParam("paydirection",BudgetSourceTypeEnum.OUT.getValue());
                    this.getView().showForm(listShowParameter);
                    break;
                case "toutcontsettleamt":
                    QFilter outFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
                    proFilter = new QFilter("project", QCP.in, proIdSet);
                    billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                    DynamicObject[] outSettleConts = QueryDataServiceUtils.loadDyn("pmct_outcontract_settle",
                            "settleoftaxamount", new QFilter[]{outFilter, billStatusFilter, proFilter});
                    hyperlinkSearch("pmct_outcontract_settle", outSettleConts);
                    break;
                case "tpayregistamt":
                    billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    qFilter = new QFilter("entryentity.contpro", QCP.in, proIdSet);
                    DynamicObject[] payRegists = QueryDataServiceUtils.loadDyn("pmct_paymentregister",
                            "entrycontract, entryentity.thispaymentoftaxamount",
                            new QFilter[]{billStatusFilter, qFilter});
                    this.hyperlinkSearch("pmct_paymentregister", payRegists);
                    break;
                // Same cost-split condition as the flat grid, widened from one project to the
                // whole project set.
                case "tcostamount":
                    billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
                    qFilter = new QFilter("procostsplitentry.entryproject", QCP.in, proIdSet);
                    proFilter = new QFilter("project", QCP.in, proIdSet);
                    DynamicObject[] proCostSplits = QueryDataServiceUtils.loadDyn("pmco_procostsplit",
                            "totalcostamt,procostsplitentry, procostsplitentry.entryproject",
                            new QFilter[]{billStatusFilter, proFilter.or(qFilter)});
                    this.hyperlinkSearch("pmco_procostsplit", proCostSplits);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * After the report query finishes, reads the row count from the report list's model and copies
     * the rows into the grid for the current mode.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        ReportList list = this.getControl("reportlistap");
        ReportListModel reportModel = list.getReportModel();
        int rowCount = reportModel.getRowCount();
        boolean isProjectRpt = isProjectRpt();
        if (isProjectRpt) {
            proRptAfterQuery(reportModel, rowCount);
        } else {
            otherAfterQuery(reportModel, rowCount);
        }
    }

    /**
     * Rebuilds the flat grid from the report model. Old rows are cleared and PROCESS_DATA is set
     * to "false" while rows are read, so processRowData enriches them. The flag is then set to
     * "true", each row's report fields are mapped onto the e-prefixed grid fields, and the result
     * is pushed to the cache and the view.
     */
    private void otherAfterQuery(ReportListModel reportModel, int rowCount) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        //清除行数据，防止重复加载
        entryentity.clear();
        this.getPageCache().put(PROCESS_DATA, "false");
        // With no rows, the cleared grid is still pushed to the cache and the view so earlier
        // results disappear, and the flag stays "false".
        if (rowCount == 0) {
            this.getModel().updateEntryCache(entryentity);
            this.getView().updateView("entryentity");
            return;
        }
        // Page size for reading rows: the orm.opt.in.maxsize system property when it is set,
        // otherwise all rows in one call. For example, 2500 rows with a size of 1000 are read from
        // offsets 0, 1000 and 2000.
        String maxsize = System.getProperty("orm.opt.in.maxsize");
        int length = StringUtils.isEmpty(maxsize) ? rowCount : Integer.parseInt(maxsize);
        DynamicObjectCollection allProcessedData = new DynamicObjectCollection();
        for (int begin = 0; begin < rowCount; ) {
            DynamicObjectCollection rowDataCol = reportModel.getRowData(begin, length);
            allProcessedData.addAll(rowDataCol);
            begin += length;
        }

        MainEntityType dataEntityType = getModel().getDataEntityType();
        Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
        // createorg is copied only when this form's entity declares that field, since the forms
        // sharing this plugin can differ.
        boolean hasCreateOrg = fields.containsKey("createorg");
        // From here on, processRowData leaves rows untouched.
        this.getPageCache().put(PROCESS_DATA, "true");
        for (DynamicObject rowData : allProcessedData) {
            DynamicObject entryRow = entryentity.addNew();
            entryRow.set("ebusinessorg",rowData.get("businessorg"));
            if(hasCreateOrg){
                entryRow.set("ecreateorg",rowData.get("createorg"));
            }
            entryRow.set("eprokind",rowData.get("prokind"));
            entryRow.set("epronum",rowData.get("pronum"));
            entryRow.set("epro",rowData.get("rpro"));
            entryRow.set("ebillname",rowData.get("rbillname"));
            entryRow.set("ebillnametxt",rowData.get("billnametxt"));
            entryRow.set("eprojectstage",rowData.get("projectstage"));
            entryRow.set("eprojectstatus",rowData.get("projectstatus"));
            entryRow.set("eproposalamount",rowData.get("proposalamount"));
            entryRow.set("eoutbudgetamount",rowData.get("outbudgetamount"));
            entryRow.set("einbudgetamount",rowData.get("inbudgetamount"));
            entryRow.set("eexpincomeamount",rowData.get("expincomeamount"));
            entryRow.set("eprofitrate",rowData.get("profitrate"));
            entryRow.set("eincontamount",rowData.get("incontamount"));
            entryRow.set("eoutcontamount",rowData.get("outcontamount"));
            entryRow.set("eincontsettleamt",rowData.get("incontsettleamt"));
            entryRow.set("eincomeapplyamt",rowData.get("incomeapplyamt"));
            entryRow.set("eincomeregistamt",rowData.get("incomeregistamt"));
            entryRow.set("eoutcontsettleamt",rowData.get("outcontsettleamt"));
            entryRow.set("epayapplyamt",rowData.get("payapplyamt"));
            entryRow.set("epayregistamt",rowData.get("payregistamt"));
            entryRow.set("ecostamount",rowData.get("costamount"));
            entryRow.set("eoutbudgetremain",rowData.get("outbudgetremain"));
            entryRow.set("eproleader",rowData.get("proleader"));
            entryRow.set("eleaderconttype",rowData.get("leaderconttype"));

            entryRow.set("ebuildnature",rowData.get("buildnature"));
            entryRow.set("eindustrytype",rowData.get("industrytype"));
            entryRow.set("eindustry",rowData.get("industry"));
            entryRow.set("eoverseapro",rowData.get("roverseapro"));
            entryRow.set("eprojectarea",rowData.get("rprojectarea"));
            entryRow.set("einvestdirection",rowData.get("rinvestdirection"));
            entryRow.set("einvestkind",rowData.get("rinvestkind"));

            entryRow.set("ewarnlevel",rowData.get("warnlevel"));
        }
        this.getModel().updateEntryCache(entryentity);
        this.getView().updateView("entryentity");
        this.getPageCache().put(PROCESS_DATA, "true");
    }

    /**
     * Rebuilds the tree grid from the report model. Rows are read in pages and turned into tree
     * entries with pre-generated ids. In tree view they are then linked to parents, given levels,
     * rolled up with their descendants' totals and ordered depth-first. Finally the grid is
     * expanded and pushed to the cache and the view.
     */
    private void proRptAfterQuery(ReportListModel reportModel, int rowCount) {
        DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity("treeentryentity");
        //清除行数据，防止重复加载
        treeEntryColl.clear();
        // Unlike otherAfterQuery, this method does not set the flag back to "true" after reading.
        this.getPageCache().put(PROCESS_DATA, "false");
        if (rowCount == 0) {
            this.getModel().updateEntryCache(treeEntryColl);
            this.getView().updateView("treeentryentity");
            return;
        }
        // Same paging rule as otherAfterQuery.
        String maxsize = System.getProperty("orm.opt.in.maxsize");
        int length = StringUtils.isEmpty(maxsize) ? rowCount : Integer.parseInt(maxsize);
        DynamicObjectCollection allProcessedData = new DynamicObjectCollection();
        for (int begin = 0; begin < rowCount; ) {
            DynamicObjectCollection rowDataCol = reportModel.getRowData(begin, length);
            allProcessedData.addAll(rowDataCol);
            begin += length;
        }
        // Ids for all entries are generated in one call up front, so a child can point to its
        // parent's id before the parent's row has been handled.
        DynamicObjectType dt = treeEntryColl.getDynamicObjectType();
        long[] ids = ORM.create().genLongIds(dt, allProcessedData.size());
        Map<Long, Long> proIdToTreeId = new HashMap<>();
        Map<Long, DynamicObject> idToRowData = new HashMap<>();
        for (int i = 0; i < allProcessedData.size(); i++) {
            DynamicObject rowData = allProcessedData.get(i);
            DynamicObject treeEntryObj = new DynamicObject(dt);
            DynamicObject pro = (DynamicObject)rowData.get("rpro");
            // Maps each project to its entry id and its report row. Rows without a project are
            // still added to the grid, but they can never be a parent.
            if(pro != null){
                Long proId = pro.getLong("id");
                proIdToTreeId.put(proId,ids[i]);
                idToRowData.put(proId,rowData);
            }
            treeEntryObj.set("id",ids[i]);
            treeEntryObj.set("tbillnametxt",rowData.get("billnametxt"));
            treeEntryObj.set("twarnlevel",rowData.get("warnlevel"));
            treeEntryObj.set("tbusinessorg",rowData.get("businessorg"));
            treeEntryObj.set("tprokind",rowData.get("prokind"));
            treeEntryObj.set("tprojectstatus",rowData.get("projectstatus"));
            treeEntryObj.set("tprojectset",rowData.get("rprojectset"));
            treeEntryObj.set("tapprovalamount",rowData.get("rapprovalamount"));
            treeEntryObj.set("toutbudgetamount",rowData.get("outbudgetamount"));
            treeEntryObj.set("tinbudgetamount",rowData.get("inbudgetamount"));
            treeEntryObj.set("tincontractcount",rowData.get("rincontractcount"));
            treeEntryObj.set("tincontamount",rowData.get("incontamount"));
            treeEntryObj.set("tsumbudoriamt",rowData.get("rsumbudoriamt"));
            treeEntryObj.set("toccupyamt",rowData.get("occupyamt"));
            treeEntryObj.set("tuseamt",rowData.get("useamt"));
            treeEntryObj.set("tuseamtremain",rowData.get("useamtremain"));
            treeEntryObj.set("tinrebillthisamt",rowData.get("rinrebillthisamt"));

            treeEntryObj.set("toutcontractcount",rowData.get("routcontractcount"));
            treeEntryObj.set("toutcontamount",rowData.get("outcontamount"));
            treeEntryObj.set("toutcontsettleamt",rowData.get("outcontsettleamt"));
            treeEntryObj.set("tpayapplyamt",rowData.get("payapplyamt"));
            treeEntryObj.set("tpayregistamt",rowData.get("payregistamt"));
            treeEntryObj.set("tcostamount",rowData.get("costamount"));

            treeEntryObj.set("toutbudgetremain",rowData.get("outbudgetremain"));
            treeEntryObj.set("tprojectstage",rowData.get("projectstage"));

            treeEntryObj.set("tproparent",rowData.get("rproparent"));
            treeEntryObj.set("tpro",rowData.get("rpro"));
            treeEntryObj.set("tbillname",rowData.get("rbillname"));

            treeEntryObj.set("tproleader",rowData.get("proleader"));
            treeEntryObj.set("tleaderconttype",rowData.get("leaderconttype"));

            treeEntryObj.set("tindustrytype",rowData.get("industrytype"));
            treeEntryObj.set("tprojectarea",rowData.get("rprojectarea"));
            treeEntryObj.set("tprocurrency",rowData.get("procurrency"));
            treeEntryObj.set("tprobudgetctrl",rowData.get("probudgetctrl"));

            treeEntryColl.add(treeEntryObj);
        }

        Map<Long, List<DynamicObject>>  idToChildrenList = new HashMap<>();
        Map<Long, List<DynamicObject>> idToTreeChildList = new HashMap<>();
        boolean isShowTree = isShowTreeView();
        // Runs only in tree view; otherwise rows keep report order with no pid, level or rollup.
        if(isShowTree){
            for (int i = 0; i < allProcessedData.size(); i++) {
                DynamicObject rowData = allProcessedData.get(i);
                DynamicObject currTreeEntryObj = treeEntryColl.get(i);
                DynamicObject parentPro = (DynamicObject)rowData.get("rproparent");
                // pid is set only when the parent project is itself in the result; otherwise the
                // row shows as a top-level node.
                if(parentPro != null){
                    Long parentProId = parentPro.getLong("id");
                    if(proIdToTreeId.containsKey(parentProId)){
                        Long parentTreeId = proIdToTreeId.get(parentProId);
                        currTreeEntryObj.set("pid",parentTreeId);
                    }
                }
            }

            // Walks up each row's ancestor chain, counting the steps into tlevel. The row is added
            // to every ancestor's lists, as a report row for the sums and as a grid entry for the
            // ordering. The visited set stops a cycle, and the walk ends at the first ancestor
            // missing from the result. For example, C under B under A gets level 2 and joins the
            // lists of both B and A.
            for (int i = 0; i < allProcessedData.size(); i++) {
                DynamicObject rowData = allProcessedData.get(i);
                DynamicObject parentPro = (DynamicObject)rowData.get("rproparent");
                int level = 0;
                DynamicObject treeEntryRow = treeEntryColl.get(i);
                Set<Long> hasVis = new HashSet<>();
                for (;parentPro != null;) {
                    Long parentProId = parentPro.getLong("id");
                    if(hasVis.contains(parentProId)){
                        break;
                    }
                    hasVis.add(parentProId);
                    if(proIdToTreeId.containsKey(parentProId)){
                        Long parentTreeId = proIdToTreeId.get(parentProId);
                        idToChildrenList.computeIfAbsent(parentTreeId, k -> new ArrayList<>()).add(rowData);
                        idToTreeChildList.computeIfAbsent(parentTreeId, k -> new ArrayList<>()).add(treeEntryRow);
                    }
                    if(!idToRowData.containsKey(parentProId)){
                        break;
                    }
                    DynamicObject parentRowData = idToRowData.get(parentProId);
                    parentPro = (DynamicObject)parentRowData.get("rproparent");
                    level ++;
                }
                treeEntryRow.set("tlevel",level);
            }
            // 构建分录层次汇总
            List<DynamicObject> rootRowSet = new ArrayList<>();
            // Rolls up each node. Each entry starts with its own count and amounts and adds the
            // raw report values of every descendant in its list. The lists hold all descendants,
            // and the added values come from report rows rather than rolled-up entries, so nothing
            // is counted twice. For example, own income contract counts of A 1, B 2 and C 3 give A
            // 6, B 5 and C 3.
            for (int i = 0; i < allProcessedData.size(); i++) {
                DynamicObject parentTreeEntryRow = treeEntryColl.get(i);
                Long id = parentTreeEntryRow.getLong("id");
                // 节点汇总
                List<DynamicObject> childList = idToChildrenList.getOrDefault(id, new ArrayList<>());
                // 初始父级各项数据为自身的数据
                int parentInContractCount = parentTreeEntryRow.getInt("tincontractcount");
                BigDecimal parentInContAmt = parentTreeEntryRow.getBigDecimal("tincontamount");

                int parentOutContractCount = parentTreeEntryRow.getInt("toutcontractcount");
                BigDecimal parentOutContAmt = parentTreeEntryRow.getBigDecimal("toutcontamount");
                BigDecimal parentOutContSettleAmt = parentTreeEntryRow.getBigDecimal("toutcontsettleamt");
                BigDecimal parentPayApplyAmt = parentTreeEntryRow.getBigDecimal("tpayapplyamt");
                BigDecimal parentPayRegistAmt = parentTreeEntryRow.getBigDecimal("tpayregistamt");

                BigDecimal parentCostAmount = parentTreeEntryRow.getBigDecimal("tcostamount");
                BigDecimal parentInReBillThisAmount = parentTreeEntryRow.getBigDecimal("tinrebillthisamt");

                // 子级各项数据汇总向父级聚集
                for (DynamicObject rowData : childList) {
                    int childInContractCount = rowData.getInt("rincontractcount");
                    parentInContractCount += childInContractCount;
                    BigDecimal childInContAmt = rowData.getBigDecimal("incontamount");
                    parentInContAmt = parentInContAmt.add(childInContAmt);

                    int childOutContractCount = rowData.getInt("routcontractcount");
                    parentOutContractCount += childOutContractCount;
                    BigDecimal childOutContAmt = rowData.getBigDecimal("outcontamount");
                    parentOutContAmt = parentOutContAmt.add(childOutContAmt);
                    BigDecimal childOutContSettleAmt = rowData.getBigDecimal("outcontsettleamt");
                    parentOutContSettleAmt  = parentOutContSettleAmt .add(childOutContSettleAmt);
                    BigDecimal childPayApplyAmt = rowData.getBigDecimal("payapplyamt");
                    parentPayApplyAmt = parentPayApplyAmt.add(childPayApplyAmt);
                    BigDecimal childPayRegistAmt = rowData.getBigDecimal("payregistamt");
                    parentPayRegistAmt = parentPayRegistAmt.add(childPayRegistAmt);

                    BigDecimal childCostAmount = rowData.getBigDecimal("costamount");
                    parentCostAmount = parentCostAmount.add(childCostAmount);
                    BigDecimal childInReBillThisAmount = rowData.getBigDecimal("rinrebillthisamt");
                    parentInReBillThisAmount = parentInReBillThisAmount.add(childInReBillThisAmount);
                }
                parentTreeEntryRow.set("tincontractcount",parentInContractCount);
                parentTreeEntryRow.set("tincontamount",parentInContAmt);
                parentTreeEntryRow.set("toutcontractcount",parentOutContractCount);
                parentTreeEntryRow.set("toutcontamount",parentOutContAmt);
                parentTreeEntryRow.set("toutcontsettleamt",parentOutContSettleAmt);
                parentTreeEntryRow.set("tpayapplyamt",parentPayApplyAmt);
                parentTreeEntryRow.set("tpayregistamt",parentPayRegistAmt);
                parentTreeEntryRow.set("tcostamount",parentCostAmount);
                parentTreeEntryRow.set("tinrebillthisamt",parentInReBillThisAmount);
                // Level-0 entries, whose parent is not in the result, are the roots that the
                // ordering starts from; they keep report order.
                if(parentTreeEntryRow.getInt("tlevel") == 0){
                    rootRowSet.add(parentTreeEntryRow);
                }
            }
            // Each root gets a seq one past the last seq handed out under the previous root.
            // Entries are then sorted by seq, so each root is followed by its subtree.
            int seq = 0;
            for (DynamicObject root: rootRowSet) {
                root.set("seq",seq);
                seq = setEntrySeqByDfs(root,idToTreeChildList) + 1;
            }
            sortEntryRows(treeEntryColl);
        }

        // setCollapse(false) shows the tree fully expanded.
        TreeEntryGrid treeEntryGrid = this.getView().getControl("treeentryentity");
        // 树形展开全部
        treeEntryGrid.setCollapse(false);
        this.getModel().updateEntryCache(treeEntryColl);
        this.getView().updateView("treeentryentity");
    }

    /**
     * Returns the ids of all contract status records whose number is not one of the three excluded
     * values, for an in-filter on contractstatus. It runs a query on every call, and an empty
     * result gives an empty set.
     */
    @NotNull
    protected Set<Object> getContStatusIdSet() {
        Set<Object> contStatusIdSet = new HashSet<>(3);
        Set<String> contStatusNumSet = new HashSet<>(3);
        contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
        contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
        contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());
        QFilter contStatusFilter = new QFilter("number", QCP.not_in, contStatusNumSet);
        DynamicObject[] contStatusObjs = QueryDataServiceUtils.loadDyn("pmct_contractstatus",
                "id", new QFilter[]{contStatusFilter});
        for (DynamicObject contStatusObj : contStatusObjs) {
            contStatusIdSet.add(contStatusObj.getPkValue());
        }
        return contStatusIdSet;
    }


    /**
     * Opens a list of formId in a new main tab showing exactly the given records, by primary key.
     * A null or empty array opens nothing, so callers need not check for emptiness.
     */
    protected void hyperlinkSearch(String formId, DynamicObject[] list) {
        if (list != null && list.length > 0) {
            LinkQueryPkIdCollection pkIdCollection = new LinkQueryPkIdCollection();
            for (DynamicObject obj : list) {
                pkIdCollection.add(new LinkQueryPkId(obj.getPkValue()));
            }
            ListShowParameter showListForm = new ListShowParameter();
            showListForm.setBillFormId(formId);
            showListForm.setLinkQueryPkIdCollection(pkIdCollection);
            showListForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showListForm);
        }
    }

    /**
     * Reports whether the "showchild" control filter is on. It returns true only when the first
     * value of the first filter, as text, is "1"; a missing filter or an empty value list gives
     * false.
     */
    public boolean isShowTreeView(){
        boolean isShowTree = false;
        ControlFilters filters = this.getView().getControlFilters();
        Map<String, List<ControlFilter>> filtersListMap = filters.getFiltersListMap();
        List<ControlFilter> filterList = filtersListMap.getOrDefault("showchild", Collections.emptyList());
        if (!filterList.isEmpty()) {
            // 是否树
            if (filterList.get(0).getValue().stream().map(Object::toString)
                    .findFirst()
                    .filter(value -> "1".equals(value)).isPresent()) {
                isShowTree = true;
            }
        }
        return isShowTree;
    }

    /**
     * Identifies the project report by the shown form id containing "pmba_projectrpt". Every mode
     * switch in this class depends on this check.
     */
    public boolean isProjectRpt(){
        boolean isProjectRptValue = false;
        String formId = this.getView().getFormShowParameter().getFormId();
        if(formId.contains("pmba_projectrpt")){
            isProjectRptValue = true;
        }
        return isProjectRptValue;
    }

    /**
     * Column titles for the tree-grid export, position for position with getColumnKeys. Both
     * arrays hold 27 entries and must change together, or titles land on the wrong columns.
     */
    public String[] getExportHeads(){
        return new String[]{
                ResManager.loadKDString("立项名称", "ProjectBookReportFormTplPlugin_7",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("预警", "ProjectBookReportFormTplPlugin_10",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("业务组织", "ProjectBookReportFormTplPlugin_11",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("项目分类", "ProjectBookReportFormTplPlugin_35",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("项目状态", "ProjectBookReportFormTplPlugin_12",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("收入预算总金额", "ProjectBookReportFormTplPlugin_14",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("收入合同数量", "ProjectBookReportFormTplPlugin_15",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("收入合同金额", "ProjectBookReportFormTplPlugin_16",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("立项金额", "ProjectBookReportFormTplPlugin_17",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("支出预算总金额", "ProjectBookReportFormTplPlugin_18",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("年度累计预算金额", "ProjectBookReportFormTplPlugin_19",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("支出合同数量", "ProjectBookReportFormTplPlugin_20",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("支出合同金额", "ProjectBookReportFormTplPlugin_21",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("支出合同结算", "ProjectBookReportFormTplPlugin_22",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("合同应付", "ProjectBookReportFormTplPlugin_23",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("合同实付", "ProjectBookReportFormTplPlugin_24",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("费用发生额", "ProjectBookReportFormTplPlugin_25",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("预算占用额", "ProjectBookReportFormTplPlugin_36",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("预算使用额", "ProjectBookReportFormTplPlugin_37",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("支出预算占用余额", "ProjectBookReportFormTplPlugin_26",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("支出预算使用余额", "ProjectBookReportFormTplPlugin_38",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("项目阶段", "ProjectBookReportFormTplPlugin_27",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("上级项目", "ProjectBookReportFormTplPlugin_28",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("项目负责人", "ProjectBookReportFormTplPlugin_29",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("负责人电话", "ProjectBookReportFormTplPlugin_30",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("产业类别", "ProjectBookReportFormTplPlugin_31",
                        "pmgt-pmbs-report"),
                ResManager.loadKDString("项目地域", "ProjectBookReportFormTplPlugin_32",
                        "pmgt-pmbs-report")};
    }

    /**
     * Tree-grid field keys to export, in the same order as getExportHeads.
     */
    protected String[] getColumnKeys() {
        return new String[]{"tbillnametxt", "twarnlevel", "tbusinessorg", "tprokind", "tprojectstatus",
                "tinbudgetamount", "tincontractcount", "tincontamount",
                "tapprovalamount",  "toutbudgetamount", "tsumbudoriamt",
                "toutcontractcount",  "toutcontamount", "toutcontsettleamt",
                "tpayapplyamt", "tpayregistamt", "tcostamount",
                "toccupyamt","tuseamt",
               "toutbudgetremain","tuseamtremain",
               "tprojectstage", "tproparent",
               "tproleader", "tleaderconttype", "tindustrytype", "tprojectarea"};
    }

    /**
     * Orders rows by ascending seq, as assigned by setEntrySeqByDfs. It compares by subtraction,
     * which orders correctly as long as seq values stay far from integer overflow.
     */
    private void sortEntryRows(DynamicObjectCollection rows) {
        rows.sort((row1, row2) -> {
            int field1 = row1.getInt("seq");
            int field2 = row2.getInt("seq");
            return field1 - field2;
        });
    }

    /**
     * Assigns seq values depth-first. Each entry in a node's list gets one more than the last seq
     * returned so far, and the call returns the largest seq used under the node. The lists hold
     * all descendants, not only direct children, so a deeper row can be visited again and keep the
     * later value. For example, A at 0 with list [B, C], where B's list is [C]: B gets 1, C gets 2
     * under B and then 3 under A, and A returns 3.
     */
    private int setEntrySeqByDfs(DynamicObject parent, Map<Long, List<DynamicObject>> idToTreeChildList) {
        Long id = parent.getLong("id");
        int seq = parent.getInt("seq");
        List<DynamicObject> childList = idToTreeChildList.getOrDefault(id, new ArrayList<>());
        for (DynamicObject child: childList) {
            child.set("seq", seq + 1);
            seq = setEntrySeqByDfs(child,idToTreeChildList );
        }
        return seq;
    }

}
