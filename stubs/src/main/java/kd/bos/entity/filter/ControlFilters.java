/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the control filters a
 * form was opened with, by field name.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<ControlFilter>> filtersListMap = new HashMap<>();

    public Map<String, List<ControlFilter>> getFiltersListMap() {
        return filtersListMap;
    }

    public void addFilter(String fieldName, Object... values) {
        filtersListMap.computeIfAbsent(fieldName, name -> new ArrayList<>())
                .add(new ControlFilter(Arrays.asList(values)));
    }
}
