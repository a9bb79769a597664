/*
 * Saves a query interface configuration and, unless its type is "2", first registers a query
 * entity built from it. saveQuerySchema fills a missing queryconfignumber. It then builds the
 * schema from the main entity's route key, the grouped join rows and the selected fields, and
 * registers it in the metadata cache before saving the config. buildJoinRelations turns
 * relentryentity rows into one join per ordered left/right entity pair.
 */
package kd.hdtc.hrdi.business.application.external.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdi.business.application.external.IHRQueryConfigDomainService;

public class HRQueryConfigDomainServiceImpl implements IHRQueryConfigDomainService {

    @Override
    public void saveQuerySchema(DynamicObject config) {
        DynamicObject mainEntityObj = config.getDynamicObject("mainentityobj");
        // 类型"2"以主实体（查询实体）为方案，只补编码不注册；其余类型以配置编码注册方案
        boolean queryEntity = "2".equals(config.getString("queryconfigtype"));
        // A queryconfignumber that is already set is kept. When it is empty and a main entity is
        // set, type "2" takes the main entity's number and any other type takes the config's own
        // number.
        if (StringUtils.isEmpty(config.getString("queryconfignumber")) && mainEntityObj != null) {
            config.set("queryconfignumber", queryEntity ? mainEntityObj.getString("number") : config.getString("number"));
        }
        // A config without a main entity registers nothing but is still saved below.
        if (!queryEntity && mainEntityObj != null) {
            QueryEntityType queryEntityType = new QueryEntityType();
            queryEntityType.setName(config.getString("queryconfignumber"));
            queryEntityType.setDBRouteKey(EntityMetadataCache.getDataEntityType(mainEntityObj.getString("id")).getDBRouteKey());
            queryEntityType.setJoinRelations(buildJoinRelations(config));
            // One select field per queryentryentity row, in row order, named by its fieldnumber.
            queryEntityType.setSelectFields(config.getDynamicObjectCollection("queryentryentity").stream()
                    .map(row -> new QuerySelectField(row.getString("fieldnumber"))).collect(Collectors.toList()));
            EntityMetadataCache.register(queryEntityType);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /**
     * 按左右实体分组生成关联关系
     */
    private List<QuerySourceJoinRelation> buildJoinRelations(DynamicObject config) {
        Map<String, QuerySourceJoinRelation> relationMap = new LinkedHashMap<>(16);
        for (DynamicObject row : config.getDynamicObjectCollection("relentryentity")) {
            DynamicObject left = row.getDynamicObject("leftentityobj");
            DynamicObject right = row.getDynamicObject("rightentityobj");
            // Rows missing either entity are dropped together with their field pair.
            if (left == null || right == null) {
                continue;
            }
            String leftNumber = left.getString("number");
            String rightNumber = right.getString("number");
            // The key is ordered, so rows (A,B,f1,g1), (A,C,f3,g3), (A,B,f2,g2) give two joins in
            // first-seen order: A-B with conditions (f1,g1) and (f2,g2), then A-C. A (B,A) row
            // would make a third join.
            QuerySourceJoinRelation relation = relationMap.computeIfAbsent(leftNumber + "," + rightNumber, key -> {
                QuerySourceJoinRelation joinRelation = new QuerySourceJoinRelation();
                joinRelation.setEntityNumber(leftNumber);
                joinRelation.setRelEntityNumber(rightNumber);
                joinRelation.setCondition(new ArrayList<>(4));
                return joinRelation;
            });
            relation.getCondition().add(new QSConditionRow(row.getString("leftentityfield"), row.getString("rightentityfield")));
        }
        return new ArrayList<>(relationMap.values());
    }
}
