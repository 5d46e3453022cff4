/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the user's filter of a
 * report query.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }
}
