// Stand-in for the host platform: the one in-memory store, records kept by entity number and pk.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new LinkedHashMap<>();
    private static long nextId = 100000L;

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public static synchronized void store(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            obj.set("id", pk == null ? String.valueOf(++nextId) : ++nextId);
        }
        STORE.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
            .put(String.valueOf(obj.getPkValue()), obj);
    }

    public static synchronized DynamicObject loadSingle(Object pk, String entityNumber) {
        return STORE.getOrDefault(entityNumber, new LinkedHashMap<>()).get(String.valueOf(pk));
    }

    /**
     * The selectProperties argument is ignored and whole stored records come back, whereas the
     * platform loads only the listed properties from the database.
     */
    public static synchronized DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : STORE.getOrDefault(entityNumber, new LinkedHashMap<>()).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f.test(obj))) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityNumber, selectProperties, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
