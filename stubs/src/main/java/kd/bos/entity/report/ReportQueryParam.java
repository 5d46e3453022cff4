/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: what one report query
 * runs with.
 */
package kd.bos.entity.report;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private List<QFilter> customFilter;
    private Map<String, Object> customParam;

    public FilterInfo getFilter() {
        return filter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
