/*
 * Shows one project's budget figures for the bill that opened this report, which arrives as custom
 * parameters on the form. beforeQuery rebuilds the bill and gets its budget registration from
 * ProjectBudgetServiceImpl. It picks the project from the selected entry or sub-entry rows of the
 * parent view, then sets the project and budget filters and fills the header fields. It also
 * stores the project id in the page cache, and processRowData reads it back, so beforeQuery must
 * run first. packageData keeps the previous budget cell value in the page cache to control
 * vertical cell merging.
 */
package kd.pmgt.pmbs.report.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegModel;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;
import kd.pmgt.pmbs.mservice.impl.budget.ProjectBudgetServiceImpl;
import kd.pmgt.pmbs.report.AbstractPmbsReportFormPlugin;

/**
 * 项目预算视图
 */
public class ProjectBudgetViewReportFormPlugin extends AbstractPmbsReportFormPlugin {
    /**
     * 金额字段
     */
    private static final String[] MERGE_COLUMN = new String[]{"budgetamt", "sumbudamt", "occupyamt",
            "occupybalance", "usageamt", "usagebalance", "yeartotalusagebalance"};
    /**
     * 预算字段
     */
    private static final String CONDITION_COLUMN = "budget";

    /**
     * Builds the report's custom filters from the opening bill; when either custom parameter is
     * blank it adds the filter "1 != 1", so the query returns no rows.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam("entityNumber");
        String dataEntity = (String) formShowParameter.getCustomParam("dataEntity");
        DynamicObject project = null;
        DynamicObject selectProject = null;
        BudgetSourceTypeEnum budgetSourceType = null;
        List<QFilter> qFilterList = new ArrayList<QFilter>();
        if (StringUtils.isNotBlank(entityNumber) && StringUtils.isNotBlank(dataEntity)) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
            // deserialize returns an array, and only its first element is used as the bill.
            DynamicObject bill = (DynamicObject) DynamicObjectSerializeUtil.deserialize(dataEntity, dt)[0];
            //查找预算注册配置及返回值
            ProjectBudgetService projectBudgetService = new ProjectBudgetServiceImpl();
            // A null result means the bill type has no budget registration for
            // "queryProjectBudget", and the user gets a business error instead of the report.
            BudgetParam budgetParam = projectBudgetService.initBudgetParam(bill, "queryProjectBudget");
            if (budgetParam == null) {
                throw new KDBizException(ResManager.loadKDString("此单据未进行预算注册配置，无法进行预算查看。请联系系统管理员进行配置。", "ProjectBudgetViewReportFormPlugin_0", "pmgt-pmbs-report",
                        new Object[0]));
            }

            List<BudgetRegModel> budgetRegModels = budgetParam.getBudgetRegModels();
            if (budgetRegModels.size() > 0) {
                // Only the first registration model whose field type number is "PROJECT" is used;
                // if there is none, the method returns here without setting custom filters or
                // calling super.beforeQuery.
                Optional<BudgetRegModel> projectRegModel = budgetRegModels.stream()
                        .filter(o -> StringUtils.equals("PROJECT", o.getFieldType().getNumber())).findFirst();
                if (!projectRegModel.isPresent())
                    return;
                String fieldRegKey = projectRegModel.get().getFieldRegKey();
                if (StringUtils.isNotEmpty(fieldRegKey)) {
                    IFormView parentView = this.getView().getParentView();
                    // The registration key is a dotted path: two parts give entry key and project
                    // field (for example "entry.project" reads grid "entry", field "project"), and
                    // three parts give a sub-entry key in the middle and the field last.
                    String[] splits = fieldRegKey.split("\\.");
                    Set<Long> projectIds = new HashSet<>();
                    if (splits.length == 2) {
                        String entriesType = splits[0];
                        EntryGrid entryGrid = parentView.getControl(entriesType);
                        int[] selectRows = entryGrid.getSelectRows();
                        if (selectRows.length == 0) {
                            throw new KDBizException(ResManager.loadKDString("请选择含有项目信息的具体分录行。", "ProjectBudgetViewReportFormPlugin_1", "pmgt-pmbs-report",
                                    new Object[0]));
                        }
                        // Distinct project primary keys go into a set, and a second distinct
                        // project raises an error; rows with no project add nothing and leave
                        // selectProject as it was.
                        for (int selectRow : selectRows) {
                            DynamicObject rowEntity = parentView.getModel().getEntryRowEntity(entriesType, selectRow);
                            DynamicObject rowProject = rowEntity.getDynamicObject(splits[1]);
                            if (rowProject != null) {
                                selectProject = rowProject;
                                projectIds.add(Long.parseLong(selectProject.getPkValue().toString()));
                            }
                            if (projectIds.size() > 1) {
                                throw new KDBizException(ResManager.loadKDString("选择的分录行中包含多个项目信息，请修改为只包含一个项目。", "ProjectBudgetViewReportFormPlugin_2", "pmgt-pmbs-report",
                                        new Object[0]));
                            }
                        }
                    }
                    // For three-part keys, splits[0] is not read; the sub-entry grid and its rows
                    // come from splits[1] through the grid's own view model, and rows returned as
                    // null are skipped.
                    if (splits.length == 3) {
                        EntryGrid subEntryGrid = parentView.getControl(splits[1]);
                        int[] selectSubRows = subEntryGrid.getSelectRows();
                        if (selectSubRows.length == 0) {
                            throw new KDBizException(ResManager.loadKDString("请选择含有项目信息的具体子分录行。", "ProjectBudgetViewReportFormPlugin_3", "pmgt-pmbs-report",
                                    new Object[0]));
                        }
                        for (int selectRow : selectSubRows) {
                            DynamicObject subRowEntity = subEntryGrid.getView().getModel().getEntryRowEntity(splits[1], selectRow);
                            if (subRowEntity != null) {
                                DynamicObject rowProject = subRowEntity.getDynamicObject(splits[2]);
                                if (rowProject != null) {
                                    selectProject = rowProject;
                                    projectIds.add(Long.parseLong(selectProject.getPkValue().toString()));
                                }
                                if (projectIds.size() > 1) {
                                    throw new KDBizException(ResManager.loadKDString("选择的分录行中包含多个项目信息，请修改为只包含一个项目。", "ProjectBudgetViewReportFormPlugin_2", "pmgt-pmbs-report",
                                            new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
            List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();

            List<Object> budgetList = new ArrayList<Object>();
            // Values without a project are skipped, and when a project was selected only matching
            // values are kept; project and budget source type end up as those of the last kept
            // value, while every non-null budget key is collected.
            for (BudgetRegValue item : budgetRegValues) {
                if (item.getProjectValue() == null)
                    continue;
                DynamicObject projectObj = item.getProjectValue();
                if (selectProject != null && !StringUtils.equals(projectObj.getPkValue().toString(), selectProject.getPkValue().toString())) {
                    continue;
                }
                project = item.getProjectValue();
                if (item.getBudgetValue() != null) {
                    budgetList.add(item.getBudgetValue().getPkValue());
                }
                budgetSourceType = item.getBudgetTypeValue();
            }
            if (project != null)
                this.getView().getPageCache().put("projectId", project.getPkValue().toString());
            // With no matching project the filter compares project with 0, and with no collected
            // budgets every budget of the project is included.
            QFilter projectFilter = new QFilter("project", "=", project == null ? Long.valueOf(0L) : project.getPkValue());
            qFilterList.add(projectFilter);
            if (!budgetList.isEmpty()) {
                QFilter budgetFilter = new QFilter("budget", "in", budgetList);
                qFilterList.add(budgetFilter);
            }
        } else {
            qFilterList.add(new QFilter("1", "!=", "1"));
        }
        queryParam.setCustomFilter(qFilterList);
        if (project != null) {
            QFilter filter = new QFilter("pro", "=", project.getPkValue());
            // Header fields come from the first approval record of the project, if any, and from
            // the total budget control record that matches both project and budget source type.
            DynamicObject[] projectApproval = QueryDataServiceUtils.loadDyn("pmas_pro_approval", String.join(",", "projectapplydate","projcetbugamt","proyearbudgetamt"), new QFilter[]{filter});
            filter = new QFilter("tproject", "=", project.getPkValue());
            filter.and("tbudgettype", "=", budgetSourceType.getValue());
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", String.join(",", "tbudgetamt", "tsumbudamt"), new QFilter[]{filter});
            this.getModel().setValue("projectnum", project.getString("number"));
            this.getModel().setValue("projectname", project.getLocaleString("name").getLocaleValue());
            if(projectApproval.length != 0){
                this.getModel().setValue("proyear", projectApproval[0].getDate("projectapplydate"));
                this.getModel().setValue("proamt", projectApproval[0].getBigDecimal("projcetbugamt"));
                this.getModel().setValue("proyearbudgetamt", projectApproval[0].getBigDecimal("proyearbudgetamt"));
            }
            if(totalBudgetCtrl != null) {
                this.getModel().setValue("probudgetamt", totalBudgetCtrl.getBigDecimal("tbudgetamt"));
                this.getModel().setValue("proyeartotalbudgetamt", totalBudgetCtrl.getBigDecimal("tsumbudamt"));
            }
        }
        super.beforeQuery(queryParam);
    }

    /**
     * Registers the amount columns and the budget column as merge candidates before handing the
     * list to the base class.
     */
    @Override
    public void setMergeColums(List<String> columns) {
        Collections.addAll(columns, MERGE_COLUMN);
        columns.add(CONDITION_COLUMN);
        super.setMergeColums(columns);
    }

    /**
     * Runs per cell; for the budget column it compares the formatted value with the one stored
     * from the previous cell, and on a change it puts all amount columns into the no-merge keys.
     * For budgets A, A, B, the third row's amounts stay separate from the rows above while the
     * first two can merge.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        //竖向合并单元格就是附近的单元格值，全部一样才合并所以把条件和其他数据区分开即可
        ReportColumn reportColumn = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = reportColumn.getFieldKey();
        if (fieldKey.equals(CONDITION_COLUMN)) {
            String formatValue = packageDataEvent.getFormatValue().toString();
            //不能随便用字段，需要用竖向相邻的固定字段
            String conditionPreValue = getPageCache().get("srstatusa_prevalue");
            // The first budget cell finds no stored value, so it only records its value.
            if (conditionPreValue != null && !conditionPreValue.isEmpty()) {
                if (!conditionPreValue.equals(formatValue)) {
                    Collections.addAll(packageDataEvent.getNoMergeKey(), MERGE_COLUMN);
                }
            }
            getPageCache().put("srstatusa_prevalue", formatValue);
        }
        super.packageData(packageDataEvent);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Without a cached project id the control type defaults to CTRL_SUMYEARBUDGET, which
        // selects the cumulative-budget formulas below.
        String projectId = this.getView().getPageCache().get("projectId");
        ProBudgetCtrlEnums proBudgetCtrl  = ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET;
        if(StringUtils.isNotEmpty(projectId)) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
            proBudgetCtrl = ProBudgetControlHelper.getProjectBudgetControlType(project);
        }
        for (DynamicObject item : rowData) {
            //占用余额重新计算
            BigDecimal budgetAmt = item.getBigDecimal("budgetamt");
            BigDecimal sumBudAmt = item.getBigDecimal("sumbudamt");
            BigDecimal occupyAmt = item.getBigDecimal("occupyamt");
            BigDecimal preOccupyAmt = item.getBigDecimal("preoccupyamt");
            // The balance subtracts both occupied and pre-occupied amounts, from budgetamt or,
            // under CTRL_SUMYEARBUDGET, from sumbudamt. Example: budget 100, sum 150, occupy 30,
            // pre 10 gives 60 or 110, and the shown occupyamt becomes 40.
            BigDecimal occupyBalance = budgetAmt.subtract(occupyAmt).subtract(preOccupyAmt);
            if(proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())) {
                occupyBalance = sumBudAmt.subtract(occupyAmt).subtract(preOccupyAmt);
            }

            item.set("occupyamt", occupyAmt.add(preOccupyAmt));
            item.set("occupybalance", occupyBalance);

            //项目总使用余额重新计算
            BigDecimal usageAmt = item.getBigDecimal("usageamt");
            BigDecimal preUsageAmt = item.getBigDecimal("preusageamt");
            // Usage follows the same pattern, and the shown usageamt becomes usage plus pre-usage;
            // the local usageAmt keeps the unsummed value for the next step.
            BigDecimal usageBalance =  budgetAmt.subtract(usageAmt).subtract(preUsageAmt);
            if(proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())) {
                usageBalance = sumBudAmt.subtract(usageAmt).subtract(preUsageAmt);
            }
            item.set("usageamt", usageAmt.add(preUsageAmt));
            item.set("usagebalance", usageBalance);

            // Without CTRL_SUMYEARBUDGET this column simply shows sumbudamt; with it, it equals
            // sumbudamt minus usage and pre-usage, the same as usageBalance under that control.
            BigDecimal yearTotalUsageBalance = item.getBigDecimal("sumbudamt");
            if(proBudgetCtrl.getValue().equalsIgnoreCase(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())) {
                yearTotalUsageBalance = sumBudAmt.subtract(usageAmt).subtract(preUsageAmt);
            }
            item.set("yeartotalusagebalance",yearTotalUsageBalance);

            //项目年度使用余额重新计算
            BigDecimal yearBudgetAmt = item.getBigDecimal("yearbudgetamt");
            BigDecimal yearUsageAmt = item.getBigDecimal("yearusageamt");
            BigDecimal yearPreUsageAmt = item.getBigDecimal("yearpreusageamt");
            item.set("yearusageamt", yearUsageAmt.add(yearPreUsageAmt));

            BigDecimal yearUsageBalance = yearBudgetAmt.subtract(yearUsageAmt).subtract(yearPreUsageAmt);
            item.set("yearusagebalance", yearUsageBalance);
        }
        super.processRowData(gridPK, rowData, queryParam);
    }

}
