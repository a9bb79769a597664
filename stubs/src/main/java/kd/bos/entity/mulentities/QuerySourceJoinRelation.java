// Stand-in for the host platform: one join of a query entity.
package kd.bos.entity.mulentities;

import java.util.ArrayList;
import java.util.List;

public class QuerySourceJoinRelation {
    private String entityNumber;
    private String relEntityNumber;
    private List<QSConditionRow> condition = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public List<QSConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<QSConditionRow> condition) {
        this.condition = condition;
    }
}
