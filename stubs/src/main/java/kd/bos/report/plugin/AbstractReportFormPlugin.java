/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the base of a report form
 * plug-in, whose event methods do nothing until overridden.
 */
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * Gives a report plug-in the model, page cache and controls of its view, so setView must come
 * first; verifyQuery accepts every query, filterContainerInit passes on a new ReportQueryParam,
 * and the other event hooks do nothing.
 */
public abstract class AbstractReportFormPlugin {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void filterContainerInit(FilterContainerInitEvent e) {
        filterContainerInit(e, new ReportQueryParam());
    }

    protected void filterContainerInit(FilterContainerInitEvent e, ReportQueryParam queryParam) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void setMergeColums(List<String> columns) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }
}
