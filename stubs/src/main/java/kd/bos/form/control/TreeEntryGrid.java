/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: an entry grid shown as a
 * tree.
 */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public TreeEntryGrid(String key) {
        super(key);
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
