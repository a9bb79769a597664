// Stand-in for the host platform: one condition of a join (left field = right field).
package kd.bos.entity.mulentities;

public class QSConditionRow {
    private final Object leftItem;
    private final Object rightItem;

    public QSConditionRow(Object leftItem, Object rightItem) {
        this.leftItem = leftItem;
        this.rightItem = rightItem;
    }

    public Object getLeftItem() {
        return leftItem;
    }

    public Object getRightItem() {
        return rightItem;
    }
}
