// Stand-in for the host platform: a tree entry's grid, collapsed or expanded.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
