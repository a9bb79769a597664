// Stand-in for the host platform: a query entity joining other entities.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;

public class QueryEntityType extends MainEntityType {
    private List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
    private List<QuerySelectField> selectFields = new ArrayList<>();

    public List<QuerySourceJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    public void setJoinRelations(List<QuerySourceJoinRelation> joinRelations) {
        this.joinRelations = joinRelations;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<QuerySelectField> selectFields) {
        this.selectFields = selectFields;
    }
}
