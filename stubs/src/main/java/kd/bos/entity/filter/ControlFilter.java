/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the values of one
 * control filter.
 */
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value;
    }

    public List<Object> getValue() {
        return value;
    }
}
