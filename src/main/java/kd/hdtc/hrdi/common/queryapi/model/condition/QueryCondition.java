/*
 * Bean for one filter condition, read from and written to JSON by property name, so renaming an
 * accessor changes the stored keys. index is a primitive int, so a stored condition without one
 * reads as 0.
 */
package kd.hdtc.hrdi.common.queryapi.model.condition;

/**
 * 过滤条件：valueType "0" 固定值，"1" 请求参数（value 为参数编码）
 */
public class QueryCondition {

    private int index;

    private String param;

    private String operators;

    private String valueType;

    /**
     * Stored JSON may omit it, which leaves null here; tests treat a null value as a cleared
     * condition.
     */
    private String value;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
