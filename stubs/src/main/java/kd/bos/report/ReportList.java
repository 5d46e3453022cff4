/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the list of a report,
 * rendered cell by cell through the plug-in.
 */
package kd.bos.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportList extends Control {
    private final List<Map<String, String>> renderedRows = new ArrayList<>();
    private final List<Set<String>> mergedKeys = new ArrayList<>();
    private ReportListModel reportModel;

    public ReportList(String key) {
        super(key);
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(ReportListModel reportModel) {
        this.reportModel = reportModel;
    }

    /**
     * Renders every row: setMergeColums, the rows via getRowData, packageData for each cell. A merge
     * column's cell merges with the one above when the texts match and the key is not in that row's
     * no-merge keys.
     */
    public void render(AbstractReportFormPlugin plugin, List<ReportColumn> columns) {
        List<String> mergeColumns = new ArrayList<>();
        plugin.setMergeColums(mergeColumns);
        renderedRows.clear();
        mergedKeys.clear();
        Map<String, String> above = null;
        for (DynamicObject row : reportModel.getRowData(0, reportModel.getRowCount())) {
            Map<String, String> texts = new LinkedHashMap<>();
            Set<String> noMergeKeys = new HashSet<>();
            for (ReportColumn column : columns) {
                PackageDataEvent event = new PackageDataEvent(column, format(row.get(column.getFieldKey())));
                plugin.packageData(event);
                texts.put(column.getFieldKey(), String.valueOf(event.getFormatValue()));
                noMergeKeys.addAll(event.getNoMergeKey());
            }
            Set<String> merged = new HashSet<>();
            for (String key : mergeColumns) {
                if (above != null && texts.containsKey(key) && texts.get(key).equals(above.get(key))
                        && !noMergeKeys.contains(key)) {
                    merged.add(key);
                }
            }
            renderedRows.add(texts);
            mergedKeys.add(merged);
            above = texts;
        }
    }

    private static String format(Object value) {
        if (value instanceof DynamicObject) {
            Object name = ((DynamicObject) value).get("name");
            return String.valueOf(name == null ? ((DynamicObject) value).getPkValue() : name);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    /** The texts of the rendered rows, by column key. */
    public List<Map<String, String>> getRenderedRows() {
        return renderedRows;
    }

    /** For each rendered row, the keys of its cells merged with the cell above. */
    public List<Set<String>> getMergedKeys() {
        return mergedKeys;
    }
}
