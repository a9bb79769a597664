/*
 * Maps each custom event of the condition control to the code string it travels under, read
 * through getCode.
 */
package kd.hdtc.hrdi.common.queryapi.enums;

/**
 * 条件控件的自定义事件
 */
public enum ConditionCustomEvent {

    SET_VALUE("setValue"),
    SET_DATE_FORMAT("setDateFormat"),
    OPEAN_PARAM_F7("openParamF7"),
    OPEAN_EXPRESS_VIEW("openExpressView");

    private final String code;

    ConditionCustomEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
