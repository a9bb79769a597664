/*
 * Mutable bean describing one queryable field: the owning entity, its short and full number and
 * name, value and field type, combo items, a complex-type flag and a referenced entity number.
 * Every property is a plain get/set with no checks, so any string stays null, and complexType
 * false, until set. Nothing derives the full number or full name from the parts, so callers must
 * keep them consistent.
 */
package kd.hdtc.hrdi.common.queryapi.model;

import java.util.List;
import java.util.Map;

/**
 * 查询字段信息
 */
public class QueryFieldModel {

    private String entityNumber;

    private String entityName;

    private String queryFieldNumber;

    private String fullFieldNumber;

    private String fieldName;

    private String fullFieldName;

    private String valueType;

    private String fieldType;

    /**
     * Each combo item is a string map; the setter stores the given list reference, so later
     * changes through either reference are shared.
     */
    private List<Map<String, String>> comboItemList;

    /**
     * Primitive, so a bean that never sets it reads as false rather than null.
     */
    private boolean complexType;

    private String refEntityNumber;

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

    public String getQueryFieldNumber() {
        return queryFieldNumber;
    }

    public void setQueryFieldNumber(String queryFieldNumber) {
        this.queryFieldNumber = queryFieldNumber;
    }

    public String getFullFieldNumber() {
        return fullFieldNumber;
    }

    public void setFullFieldNumber(String fullFieldNumber) {
        this.fullFieldNumber = fullFieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public List<Map<String, String>> getComboItemList() {
        return comboItemList;
    }

    public void setComboItemList(List<Map<String, String>> comboItemList) {
        this.comboItemList = comboItemList;
    }

    public boolean isComplexType() {
        return complexType;
    }

    public void setComplexType(boolean complexType) {
        this.complexType = complexType;
    }

    public String getRefEntityNumber() {
        return refEntityNumber;
    }

    public void setRefEntityNumber(String refEntityNumber) {
        this.refEntityNumber = refEntityNumber;
    }
}
