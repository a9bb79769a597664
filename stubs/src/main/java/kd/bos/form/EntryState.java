// Stand-in for the host platform: a grid's selected rows and focused row.
package kd.bos.form;

public class EntryState {
    private final int[] selectedRows;
    private final int focusRow;

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows;
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
