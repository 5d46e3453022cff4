/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: an open report form that
 * runs its plug-in's events in the host's order.
 */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportView extends FormView {
    private static final String REPORT_LIST = "reportlistap";

    private final String dataSourceEntity;
    private final List<ReportColumn> columns = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private AbstractReportFormPlugin plugin;

    /**
     * A report form whose rows are the records of the data-source entity, listed in the given
     * columns.
     */
    public ReportView(FormShowParameter formShowParameter, String dataSourceEntity, String... columnKeys) {
        super(formShowParameter, new DynamicObject(EntityMetadataCache.getDataEntityType(formShowParameter.getFormId())));
        this.dataSourceEntity = dataSourceEntity;
        for (String columnKey : columnKeys) {
            columns.add(new ReportColumn(columnKey));
        }
        addControl(new ReportList(REPORT_LIST));
    }

    public String getFormId() {
        return getFormShowParameter().getFormId();
    }

    /** The columns of the filter panel's common filter. */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The conditions the user set in the filter panel. */
    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** Binds the plug-in and fires registerListener, afterCreateNewData and filterContainerInit. */
    public void open(AbstractReportFormPlugin plugin) {
        this.plugin = plugin;
        plugin.setView(this);
        EventObject event = new EventObject(this);
        plugin.registerListener(event);
        plugin.afterCreateNewData(event);
        plugin.filterContainerInit(new FilterContainerInitEvent(this, commonFilterColumns));
    }

    /**
     * Fires beforeDoOperation; "refresh" then queries and renders the list. A business error of the
     * plug-in is shown as a message.
     */
    public void invokeOperation(String operateKey) {
        try {
            plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate(operateKey)));
            if ("refresh".equals(operateKey)) {
                refresh();
            }
        } catch (KDBizException e) {
            showMessage(e.getMessage());
        }
    }

    private void refresh() {
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getFilter().getFilterItems().addAll(filterItems);
        if (!plugin.verifyQuery(queryParam)) {
            return;
        }
        plugin.beforeQuery(queryParam);
        List<QFilter> customFilter = queryParam.getCustomFilter() == null ? new ArrayList<>() : queryParam.getCustomFilter();
        DynamicObject[] rows = BusinessDataServiceHelper.load(dataSourceEntity, "", customFilter.toArray(new QFilter[0]));
        ReportList list = getControl(REPORT_LIST);
        list.setReportModel(new ReportListModel(plugin, queryParam, REPORT_LIST,
                EntityMetadataCache.getDataEntityType(dataSourceEntity), rows));
        plugin.afterQuery(queryParam);
        list.render(plugin, columns);
    }
}
