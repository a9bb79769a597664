/*
 * Wraps the conditionvalue JSON array of a record as a mutable list of QueryCondition objects,
 * parsed once in the constructor. Lookup, the entry-field check and removal all work on that one
 * list, and getConditionValueJsonData serializes its current state, so a caller can write a pruned
 * list back.
 */
package kd.hdtc.hrdi.business.domain.queryapi.bo;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdi.common.queryapi.model.condition.QueryCondition;

/**
 * 过滤条件值（conditionvalue 中的 JSON 数组）
 */
public class QueryConditionValueBo {

    private final List<QueryCondition> conditionList;

    public QueryConditionValueBo(DynamicObject dataEntity) {
        String json = dataEntity.getString("conditionvalue");
        // A null or blank string yields an empty list, so callers never get null; for example
        // "[{index:0}]" gives one condition with index 0.
        conditionList = StringUtils.isBlank(json) ? new ArrayList<>(10) : JSON.parseArray(json, QueryCondition.class);
    }

    public List<QueryCondition> getConditionList() {
        return conditionList;
    }

    public QueryCondition getConditionByIndex(int index) {
        // Returns null when no condition has the index; if indexes repeat, the earliest in list
        // order wins.
        return conditionList.stream().filter(condition -> condition.getIndex() == index).findFirst().orElse(null);
    }

    public boolean hasEntryFieldCondition(Set<String> entryFieldSet) {
        return conditionList.stream().anyMatch(condition -> entryFieldSet.contains(condition.getParam()));
    }

    public void clearEntryField(Set<String> entryFieldSet) {
        // Removes from the held list in place, so later getConditionList and JSON calls see the
        // removal.
        conditionList.removeIf(condition -> entryFieldSet.contains(condition.getParam()));
    }

    public String getConditionValueJsonData() {
        return JSON.toJSONString(conditionList);
    }
}
