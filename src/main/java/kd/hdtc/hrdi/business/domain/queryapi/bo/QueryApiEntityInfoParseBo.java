/*
 * Turns a query interface configuration into entity and field models. When the main entity
 * resolves to a QueryEntityType, the entity list comes from its joins; otherwise it comes from the
 * main entity and each join row's right entity. The first call to any field getter runs parse
 * once, which walks each entity's properties recursively and fills the shared field list, the head
 * and entry lists and the per-entity tree node maps. Later calls return the same collections.
 */
package kd.hdtc.hrdi.business.domain.queryapi.bo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdi.common.queryapi.model.QueryEntityModel;
import kd.hdtc.hrdi.common.queryapi.model.QueryFieldModel;

/**
 * 解析查询接口配置的实体及字段信息
 */
public class QueryApiEntityInfoParseBo {

    private final DynamicObject config;

    /**
     * Holds the main entity object's id value, not its number, and the rest of the class passes it
     * to EntityMetadataCache as an entity number. It is null when no main entity is set.
     */
    private final String mainEntityNumber;

    /**
     * Null until the first parse, and being non-null marks parsing as done.
     */
    private List<QueryFieldModel> fieldList;

    private final List<QueryFieldModel> headFieldList = new ArrayList<>(16);

    private final List<QueryFieldModel> entryFieldList = new ArrayList<>(16);

    private final Map<String, List<TreeNode>> treeNodeMap = new LinkedHashMap<>(16);

    private final Map<String, List<TreeNode>> headTreeNodeMap = new LinkedHashMap<>(16);

    public QueryApiEntityInfoParseBo(DynamicObject config) {
        this.config = config;
        DynamicObject mainEntityObj = config.getDynamicObject("mainentityobj");
        this.mainEntityNumber = mainEntityObj == null ? null : mainEntityObj.getString("id");
    }

    public QueryEntityType getQueryEntityType() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        // Null when the main entity's metadata is not a QueryEntityType.
        return type instanceof QueryEntityType ? (QueryEntityType) type : null;
    }

    /**
     * 查询实体的关联实体，或主实体及各关联行的右实体，去重保序
     */
    public List<QueryEntityModel> getQueryEntityModelList(QueryEntityType queryEntityType) {
        Set<String> numbers = new LinkedHashSet<>(16);
        if (queryEntityType != null) {
            // Both sides of every join are added, so joins A-B and A-C give the set [A, B, C].
            queryEntityType.getJoinRelations().forEach(relation -> {
                numbers.add(relation.getEntityNumber());
                numbers.add(relation.getRelEntityNumber());
            });
        } else {
            numbers.add(mainEntityNumber);
            // Left entities of join rows are not added, and rows without a right entity are
            // skipped.
            config.getDynamicObjectCollection("relentryentity").stream().map(row -> row.getDynamicObject("rightentityobj"))
                    .filter(Objects::nonNull).forEach(entityObj -> numbers.add(entityObj.getString("id")));
        }
        Map<Object, DynamicObject> entityObjMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "id,name",
                new QFilter[]{new QFilter("id", "in", numbers)});
        // The list keeps set order, and parse treats its first element as the main entity.
        return numbers.stream().map(number -> {
            DynamicObject entityObj = entityObjMap.get(number);
            String name = entityObj == null ? null : entityObj.getString("name");
            // When there is no entity object record or no name, the display name from metadata is
            // used.
            if (name == null) {
                name = EntityMetadataCache.getDataEntityType(number).getDisplayName().getLocaleValue();
            }
            return new QueryEntityModel(number, name);
        }).collect(Collectors.toList());
    }

    /**
     * Each getter runs parse first, so the five getters share one parse and return the internal
     * collections themselves.
     */
    public List<QueryFieldModel> getQueryFieldModelList() {
        parse();
        return fieldList;
    }

    public List<QueryFieldModel> getHeadQueryFieldModelList() {
        parse();
        return headFieldList;
    }

    public List<QueryFieldModel> getEntryQueryFieldModelList() {
        parse();
        return entryFieldList;
    }

    public Map<String, List<TreeNode>> getEntityNumberAndFieldTreeNodeListMap() {
        parse();
        return treeNodeMap;
    }

    public Map<String, List<TreeNode>> getEntityAndHeadFieldTreeNodeListMap() {
        parse();
        return headTreeNodeMap;
    }

    private void parse() {
        if (fieldList != null) {
            return;
        }
        fieldList = new ArrayList<>(16);
        List<QueryEntityModel> entityList = getQueryEntityModelList(getQueryEntityType());
        // Only the entity at index 0 is parsed as main, which keeps its query field numbers free
        // of an entity prefix.
        for (int i = 0; i < entityList.size(); i++) {
            QueryEntityModel entity = entityList.get(i);
            // Both map entries must exist before parseProperties, because addField appends to them
            // with get(...).add.
            treeNodeMap.put(entity.getEntityNumber(), new ArrayList<>(16));
            headTreeNodeMap.put(entity.getEntityNumber(), new ArrayList<>(16));
            parseProperties(entity, i == 0, EntityMetadataCache.getDataEntityType(entity.getEntityNumber()), "", "", false);
        }
    }

    /**
     * Recurses into entries with a dotted path and name prefix and inEntry set, so entries nested
     * at any depth count as entry fields. A basedata field is expanded one level into id plus its
     * referenced properties, with no further recursion.
     */
    private void parseProperties(QueryEntityModel entity, boolean main, DynamicObjectType type, String pathPrefix,
                                 String namePrefix, boolean inEntry) {
        for (IDataEntityProperty prop : type.getProperties()) {
            // 跳过平台附加的基础资料id字段及分录序号
            if ((prop instanceof LongProp && ((LongProp) prop).isRefId()) || (inEntry && "seq".equals(prop.getName()))) {
                continue;
            }
            String path = pathPrefix + prop.getName();
            String name = namePrefix + getCaption(prop);
            if (prop instanceof EntryProp) {
                // The entry itself is recorded as an entry field, so it lands in the entry list,
                // not the head list.
                addField(entity, main, prop, path, name, entity.getEntityNumber(), true, null);
                parseProperties(entity, main, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), path + ".", name + ".", true);
            } else if (prop instanceof BasedataProp) {
                String refEntity = ((BasedataProp) prop).getBaseEntityId();
                QueryFieldModel basedataField = addField(entity, main, prop, path, name, entity.getEntityNumber(), inEntry, refEntity);
                // Replaces the false that addField set, marking the basedata field as complex.
                basedataField.setComplexType(true);
                MainEntityType refType = EntityMetadataCache.getDataEntityType(refEntity);
                Set<String> subNames = new LinkedHashSet<>(16);
                // id comes first and is not repeated if the referenced properties also list it.
                // Names missing on the referenced type are skipped.
                subNames.add("id");
                subNames.addAll(((BasedataProp) prop).getRefProps());
                for (String subName : subNames) {
                    IDataEntityProperty subProp = refType.findProperty(subName);
                    if (subProp != null) {
                        // Sub-fields hang under the basedata field's full number instead of the
                        // entity. For entity emp and field org, emp.org.number has parent emp.org,
                        // while emp.org has parent emp.
                        addField(entity, main, subProp, path + "." + subName, name + "." + getCaption(subProp),
                                basedataField.getFullFieldNumber(), inEntry, refEntity);
                    }
                }
            } else {
                addField(entity, main, prop, path, name, entity.getEntityNumber(), inEntry, null);
            }
        }
    }

    private QueryFieldModel addField(QueryEntityModel entity, boolean main, IDataEntityProperty prop, String path, String name,
                                     String parentId, boolean inEntry, String refEntity) {
        QueryFieldModel model = new QueryFieldModel();
        // For entity emp and path entryentity.org, the full number is emp.entryentity.org. The
        // query number drops the emp prefix only for the main entity.
        String fullFieldNumber = entity.getEntityNumber() + "." + path;
        model.setEntityNumber(entity.getEntityNumber());
        model.setEntityName(entity.getEntityName());
        model.setQueryFieldNumber(main ? path : fullFieldNumber);
        model.setFullFieldNumber(fullFieldNumber);
        model.setFieldName(name);
        model.setFullFieldName(entity.getEntityName() + "." + name);
        model.setValueType(prop.getPropertyType() == null ? "" : prop.getPropertyType().getSimpleName());
        // Every property passed in must be a DynamicProperty, or this cast throws
        // ClassCastException.
        model.setFieldType(((DynamicProperty) prop).getType());
        model.setComplexType(prop instanceof EntryProp);
        model.setRefEntityNumber(refEntity);
        if (prop instanceof ComboProp) {
            model.setComboItemList(((ComboProp) prop).getComboItems().stream().map(item -> {
                Map<String, String> comboItem = new LinkedHashMap<>(4);
                comboItem.put("value", item.getValue());
                // A combo item without a caption shows its value instead.
                comboItem.put("caption", item.getCaption() == null ? item.getValue() : item.getCaption().getLocaleValue());
                return comboItem;
            }).collect(Collectors.toList()));
        }
        // Every field goes into the full list and the entity's tree. Head fields also join the
        // head tree, while entry fields get no separate tree.
        fieldList.add(model);
        TreeNode node = new TreeNode(parentId, fullFieldNumber, name);
        treeNodeMap.get(entity.getEntityNumber()).add(node);
        if (inEntry) {
            entryFieldList.add(model);
        } else {
            headFieldList.add(model);
            headTreeNodeMap.get(entity.getEntityNumber()).add(node);
        }
        return model;
    }

    private String getCaption(IDataEntityProperty prop) {
        return prop.getDisplayName().getLocaleValue();
    }
}
