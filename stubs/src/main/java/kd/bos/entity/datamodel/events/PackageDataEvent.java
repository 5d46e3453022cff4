/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: one cell of a report list
 * as it is rendered.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.ReportColumn;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object formatValue;
    private final List<String> noMergeKey = new ArrayList<>();

    public PackageDataEvent(ReportColumn column, Object formatValue) {
        super(column);
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    /** Keys of the row's cells that must not merge with the cell above. */
    public List<String> getNoMergeKey() {
        return noMergeKey;
    }
}
