/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the rows of a report
 * query, handed out in slices.
 */
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportListModel {
    private final AbstractReportFormPlugin plugin;
    private final ReportQueryParam queryParam;
    private final String gridPK;
    private final DynamicObjectType rowType;
    private final DynamicObject[] rows;

    public ReportListModel(AbstractReportFormPlugin plugin, ReportQueryParam queryParam, String gridPK,
                           DynamicObjectType rowType, DynamicObject[] rows) {
        this.plugin = plugin;
        this.queryParam = queryParam;
        this.gridPK = gridPK;
        this.rowType = rowType;
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.length;
    }

    /** Fresh copies of the rows of that slice, handed to the plug-in's processRowData first. */
    public DynamicObjectCollection getRowData(int start, int length) {
        DynamicObjectCollection slice = new DynamicObjectCollection(rowType);
        for (int i = start; i < Math.min(rows.length, start + length); i++) {
            slice.add(rows[i].copy());
        }
        plugin.processRowData(gridPK, slice, queryParam);
        return slice;
    }
}
