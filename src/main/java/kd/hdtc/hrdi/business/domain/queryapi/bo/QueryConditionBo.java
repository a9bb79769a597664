/*
 * Holds a query form's data entity, its selectable fields and status, and the conditions corrected
 * on construction, and renders them for a custom condition control. The constructor reads the
 * saved conditions, keeps those on known fields and empties values that point at missing or
 * changed request parameters. getCustomApData and getConditionValueJsonData then both expose that
 * corrected list.
 */
package kd.hdtc.hrdi.business.domain.queryapi.bo;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdi.common.queryapi.model.QueryFieldModel;
import kd.hdtc.hrdi.common.queryapi.model.condition.QueryCondition;

/**
 * 条件控件数据：字段、请求参数及校正后的条件
 */
public class QueryConditionBo {

    private final DynamicObject dataEntity;

    private final Map<String, QueryFieldModel> fieldMap;

    private final OperationStatus status;

    private final List<QueryCondition> conditionList;

    public QueryConditionBo(DynamicObject dataEntity, Map<String, QueryFieldModel> fieldMap, OperationStatus status) {
        this(dataEntity, fieldMap, status, "");
    }

    public QueryConditionBo(DynamicObject dataEntity, Map<String, QueryFieldModel> fieldMap, OperationStatus status, String changedParam) {
        this.dataEntity = dataEntity;
        this.fieldMap = fieldMap;
        this.status = status;
        Set<String> paramNumbers = new HashSet<>(16);
        // Parameter numbers now on the request entry, used to check parameter-bound condition
        // values.
        dataEntity.getDynamicObjectCollection("requestentryentity").forEach(row -> paramNumbers.add(row.getString("paramnumber")));
        // Conditions whose param is not a key of fieldMap are dropped entirely rather than kept
        // with an empty value.
        conditionList = new QueryConditionValueBo(dataEntity).getConditionList().stream()
                .filter(condition -> fieldMap.containsKey(condition.getParam())).collect(Collectors.toList());
        // Only conditions with valueType "1" are checked, because their value holds a request
        // parameter number. A value empId is cleared when no request row has empId, or when
        // changedParam is empId even though the row still exists.
        for (QueryCondition condition : conditionList) {
            // 参数已删除或参数类型已改变时清空条件值
            if ("1".equals(condition.getValueType()) && (!paramNumbers.contains(condition.getValue())
                    || StringUtils.equals(condition.getValue(), changedParam))) {
                condition.setValue(null);
            }
        }
    }

    public Map<String, Object> getCustomApData(String initing) {
        Map<String, Object> data = new LinkedHashMap<>(8);
        data.put("initing", initing);
        data.put("status", status);
        // One entry per fieldMap value, in the map's iteration order. entityNumber carries the
        // model's referenced entity number, not its own entity.
        List<Map<String, Object>> fields = new ArrayList<>(fieldMap.size());
        fieldMap.values().forEach(model -> {
            Map<String, Object> field = new LinkedHashMap<>(8);
            field.put("number", model.getQueryFieldNumber());
            field.put("name", model.getFieldName());
            field.put("valueType", model.getValueType());
            field.put("fieldType", model.getFieldType());
            field.put("comboItems", model.getComboItemList());
            field.put("entityNumber", model.getRefEntityNumber());
            fields.add(field);
        });
        data.put("fields", fields);
        DynamicObjectCollection requestRows = dataEntity.getDynamicObjectCollection("requestentryentity");
        // Request parameters are listed in row order with their number, name, type and mulvalue.
        List<Map<String, Object>> params = new ArrayList<>(requestRows.size());
        requestRows.forEach(row -> {
            Map<String, Object> param = new LinkedHashMap<>(8);
            param.put("number", row.getString("paramnumber"));
            param.put("name", row.getString("paramname"));
            param.put("type", row.getString("paramtype"));
            param.put("mulValue", row.getString("mulvalue"));
            params.add(param);
        });
        data.put("params", params);
        // The corrected condition objects themselves go in, not copies.
        data.put("conditions", conditionList);
        return data;
    }

    public String getConditionValueJsonData() {
        // Serializes the same corrected list with fastjson, so both outputs agree on which
        // conditions and values remain.
        return JSON.toJSONString(conditionList);
    }
}
