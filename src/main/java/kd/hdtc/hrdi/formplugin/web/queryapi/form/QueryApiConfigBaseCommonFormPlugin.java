/*
 * Base for the query-interface wizard forms. It reads state that the wizard steps stored in the
 * page cache as JSON strings and rebuilds typed collections on every call. Each reader returns an
 * empty, insertion-ordered collection when its key is missing or empty, so callers need no null
 * check. Two readers share the "allQueryFieldInfoList" key but index it differently:
 * getAllQueryFieldInfoMap by full field number, and getQueryFieldMap by query field number.
 */
package kd.hdtc.hrdi.formplugin.web.queryapi.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.hdtc.hrdi.common.queryapi.model.QueryEntityModel;
import kd.hdtc.hrdi.common.queryapi.model.QueryFieldModel;

/**
 * 查询接口新增、编辑界面-基础插件，抽象DataBase
 */
public abstract class QueryApiConfigBaseCommonFormPlugin extends HDTCDataBaseEdit {

    /**
     * 缓存中的已选择字段集合
     *
     * @return 缓存中的已选择字段集合
     */
    protected Set<String> getSelectFullFieldNumberSet(String selectFieldKey) {
        // The caller chooses the cache key, whose value is a JSON array of strings. A
        // LinkedHashSet keeps their order and drops duplicates.
        String selectQueryFieldSetStr = this.getPageCache().get(selectFieldKey);
        Set<String> selectQueryFieldSet = Sets.newLinkedHashSetWithExpectedSize(16);
        if (StringUtils.isNotEmpty(selectQueryFieldSetStr)) {
            selectQueryFieldSet.addAll(JSON.parseArray(selectQueryFieldSetStr, String.class));
        }
        return selectQueryFieldSet;
    }

    /**
     * 缓存中的字段字典
     *
     * @return Map<String, QueryFieldModel> 缓存中的字段字典
     */
    protected Map<String, QueryFieldModel> getAllQueryFieldInfoMap() {
        String allQueryFieldInfoStr = this.getPageCache().get("allQueryFieldInfoList");
        Map<String, QueryFieldModel> allQueryFieldInfoMap = Maps.newLinkedHashMapWithExpectedSize(16);
        if (StringUtils.isNotEmpty(allQueryFieldInfoStr)) {
            List<QueryFieldModel> queryFieldModels = JSONObject.parseArray(allQueryFieldInfoStr, QueryFieldModel.class);
            queryFieldModels.forEach(queryFieldModel -> {
                // When two models share a full field number, the later one replaces the earlier
                // one.
                allQueryFieldInfoMap.put(queryFieldModel.getFullFieldNumber(),queryFieldModel);
            });
        }
        return allQueryFieldInfoMap;
    }

    /**
     * 获取所有字段字典
     * @return Map<String, QueryFieldModel> 所有字段字典
     */
    protected Map<String, QueryFieldModel> getAllQueryFieldMap() {
        return getQueryFieldMap("allQueryFieldInfoList");
    }

    /**
     * 获取头分录字段字典
     * @return Map<String, QueryFieldModel> 头分录字段字典
     */
    protected Map<String, QueryFieldModel> getHeadQueryFieldMap() {
        return getQueryFieldMap("headQueryFieldInfoList");
    }

    protected Map<String, QueryFieldModel> getQueryFieldMap(String cacheKey) {
        String allQueryFieldInfoStr = this.getPageCache().get(cacheKey);
        Map<String, QueryFieldModel> allQueryFieldInfoMap = Maps.newLinkedHashMapWithExpectedSize(16);
        if (StringUtils.isNotEmpty(allQueryFieldInfoStr)) {
            List<QueryFieldModel> queryFieldModels = JSONObject.parseArray(allQueryFieldInfoStr, QueryFieldModel.class);
            queryFieldModels.forEach(queryFieldModel -> {
                // Indexed by query field number, with the last model winning on duplicate keys.
                // getAllQueryFieldMap and getHeadQueryFieldMap differ only in the cache key they
                // pass.
                allQueryFieldInfoMap.put(queryFieldModel.getQueryFieldNumber(),queryFieldModel);
            });
        }
        return allQueryFieldInfoMap;
    }

    /**
     * 判断当前查询模式是否为KSQL
     */
    protected boolean isKsqlQuerySchema() {
        IDataModel model = this.getModel();
        String querySchema = model.getDataEntity().getString("queryschema");
        // The comparison with "KSQL" is exact and case-sensitive; a null or any other schema gives
        // false.
        return StringUtils.equals(querySchema, "KSQL");
    }

    /**
     * 获取查询字段树结构
     *
     * @param cacheKey 缓存key
     * @return Map<String, List<TreeNode>> 按实体编码分组的查询字段树结构
     */
    protected Map<String, List<TreeNode>> getQueryFieldTreeNodeMap(String cacheKey) {
        String queryFieldTreeNodeStr = this.getPageCache().get(cacheKey);
        Map<String, List<TreeNode>> queryFieldTreeNodeMap = Maps.newLinkedHashMapWithExpectedSize(16);
        if (StringUtils.isNotEmpty(queryFieldTreeNodeStr)) {
            // The cached value is a JSON object that maps an entity number to an array of tree
            // nodes. Each array is turned back into a JSON string and parsed as a TreeNode list,
            // keeping the order of the entity keys.
            Map<String, JSONArray> queryFieldJsonMap = JSONObject.parseObject(queryFieldTreeNodeStr, LinkedHashMap.class);
            queryFieldJsonMap.forEach((entityNumber,json)->queryFieldTreeNodeMap.put(entityNumber,
                    JSONObject.parseArray(JSONObject.toJSONString(json),TreeNode.class)));
        }
        return queryFieldTreeNodeMap;
    }

    /**
     * 获取缓存中的所有实体信息
     * @return 所有实体信息
     */
    protected List<QueryEntityModel> getAllQueryEntityModelList() {
        String allQueryEntityInfoStr = this.getPageCache().get("allQueryEntityInfoList");
        List<QueryEntityModel> queryEntityModelList = Lists.newArrayListWithExpectedSize(16);
        if (StringUtils.isNotEmpty(allQueryEntityInfoStr)) {
            // When cached data exists, the parsed list is returned directly; the pre-sized empty
            // list is used only when the cache is empty.
            return JSONObject.parseArray(allQueryEntityInfoStr,QueryEntityModel.class);
        }
        return queryEntityModelList;
    }
}
