/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the primary key of a
 * record a list shows.
 */
package kd.bos.list;

public class LinkQueryPkId {
    private final Object pkValue;

    public LinkQueryPkId(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
