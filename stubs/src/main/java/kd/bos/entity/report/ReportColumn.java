/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: a column of a report
 * list.
 */
package kd.bos.entity.report;

public class ReportColumn {
    private final String fieldKey;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
