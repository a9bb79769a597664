// Stand-in for the host platform: a data entity holding one value per property of its type.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Object[] values;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty p : type.getProperties()) {
            values[p.getOrdinal()] = p instanceof EntryProp
                ? new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this)
                : ((DynamicProperty) p).getDefaultValue();
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(path.substring(0, dot));
            return ref == null ? null : ref.get(path.substring(dot + 1));
        }
        IDataEntityProperty p = type.getProperty(path);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + path);
        }
        return values[p.getOrdinal()];
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (value instanceof String && "mullang".equals(((DynamicProperty) p).getType())) {
            value = new OrmLocaleValue((String) value);
        }
        values[p.getOrdinal()] = value;
        if (p instanceof BasedataProp && type.getProperty(name + "_id") != null) {
            values[type.getProperty(name + "_id").getOrdinal()] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : 0L;
        }
    }

    public String getString(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String path) {
        Object v = get(path);
        return v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String path) {
        Object v = get(path);
        return v == null || "".equals(v) ? 0 : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }
}
