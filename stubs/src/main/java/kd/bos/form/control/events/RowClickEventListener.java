// Stand-in for the host platform: listens to a grid's row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
