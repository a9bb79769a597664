/*
 * Plain holder for an entity's number and display name. It is filled either by the two-argument
 * constructor, or by the no-argument constructor followed by the setters, as bean-style tools
 * need.
 */
package kd.hdtc.hrdi.common.queryapi.model;

/**
 * 查询实体信息
 */
public class QueryEntityModel {

    private String entityNumber;

    private String entityName;

    public QueryEntityModel() {
    }

    public QueryEntityModel(String entityNumber, String entityName) {
        this.entityNumber = entityNumber;
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
