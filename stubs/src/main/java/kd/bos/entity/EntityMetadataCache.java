// Stand-in for the host platform: the one metadata loader; reads classpath metadata/<number>.json once.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.field.ComboItem;

/**
 * Builds each entity type only from a classpath file metadata/<number>.json and keeps it in a
 * static map that nothing clears, so a number with no such file throws IllegalArgumentException
 * from getDataEntityType; the platform's own cache reads the deployed design metadata instead.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, EntityMetadataCache::load);
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    private static MainEntityType load(String number) {
        URL url = EntityMetadataCache.class.getClassLoader().getResource("metadata/" + number + ".json");
        if (url == null) {
            throw new IllegalArgumentException("no metadata for " + number);
        }
        JSONObject meta;
        try {
            meta = JSON.parseObject(Resources.toString(url, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String kind = meta.getString("type");
        MainEntityType type = "basedata".equals(kind) ? new BasedataEntityType()
            : "query".equals(kind) ? new QueryEntityType() : new MainEntityType();
        type.setName(number);
        type.setDisplayName(new LocaleString(meta.getString("name")));
        type.setDBRouteKey(meta.getString("dbRouteKey"));
        type.setMetadata(meta);
        DynamicProperty pk = "string".equals(meta.getString("pk")) ? new DynamicProperty("id", "text") : new LongProp("id", false);
        pk.setAlias("fid");
        type.addProperty(pk);
        addProperties(type, meta.getJSONArray("properties"));
        if (type instanceof QueryEntityType) {
            QueryEntityType query = (QueryEntityType) type;
            for (Object o : meta.getJSONArray("joinRelations")) {
                JSONObject join = (JSONObject) o;
                QuerySourceJoinRelation relation = new QuerySourceJoinRelation();
                relation.setEntityNumber(join.getString("entity"));
                relation.setRelEntityNumber(join.getString("relEntity"));
                for (Object c : join.getJSONArray("conditions")) {
                    relation.getCondition().add(new QSConditionRow(((JSONObject) c).getString("left"), ((JSONObject) c).getString("right")));
                }
                query.getJoinRelations().add(relation);
            }
            for (String alias : meta.getJSONArray("selectFields").toJavaList(String.class)) {
                query.getSelectFields().add(new QuerySelectField(alias));
            }
        }
        return type;
    }

    private static void addProperties(DynamicObjectType type, JSONArray properties) {
        if (properties == null) {
            return;
        }
        for (Object o : properties) {
            JSONObject meta = (JSONObject) o;
            String name = meta.getString("name");
            String kind = meta.getString("type");
            DynamicProperty prop;
            if ("basedata".equals(kind) || "mulbasedata".equals(kind)) {
                BasedataProp basedata = "basedata".equals(kind) ? new BasedataProp(name, kind, meta.getString("ref"))
                    : new MulBasedataProp(name, meta.getString("ref"));
                if (meta.containsKey("refProps")) {
                    basedata.getRefProps().addAll(meta.getJSONArray("refProps").toJavaList(String.class));
                }
                prop = basedata;
            } else if ("entry".equals(kind) || "treeentry".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new LongProp("id", false));
                rowType.addProperty(new DynamicProperty("seq", "int"));
                if ("treeentry".equals(kind)) {
                    rowType.addProperty(new LongProp("pid", false));
                }
                addProperties(rowType, meta.getJSONArray("properties"));
                prop = "entry".equals(kind) ? new EntryProp(name, kind, rowType) : new TreeEntryProp(name, rowType);
            } else if ("long".equals(kind)) {
                prop = new LongProp(name, false);
            } else if ("combo".equals(kind)) {
                ComboProp combo = new ComboProp(name);
                if (meta.containsKey("items")) {
                    for (Object itemJson : meta.getJSONArray("items")) {
                        ComboItem item = new ComboItem();
                        item.setValue(((JSONObject) itemJson).getString("value"));
                        item.setCaption(new LocaleString(((JSONObject) itemJson).getString("caption")));
                        combo.getComboItems().add(item);
                    }
                }
                prop = combo;
            } else {
                prop = new DynamicProperty(name, kind);
            }
            prop.setAlias(meta.getString("alias"));
            prop.setMustInput(meta.getBooleanValue("mustInput"));
            if (meta.containsKey("caption")) {
                prop.setDisplayName(new LocaleString(meta.getString("caption")));
            }
            type.addProperty(prop);
            if (prop instanceof BasedataProp) {
                type.addProperty(new LongProp(name + "_id", true));
            }
        }
    }
}
