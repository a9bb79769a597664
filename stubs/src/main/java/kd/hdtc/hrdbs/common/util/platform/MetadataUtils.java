// Stand-in for the host platform's HR library: an entity's runtime type and its design view (fields, entries).
package kd.hdtc.hrdbs.common.util.platform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public class MetadataUtils {
    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    public static List<EntityItem<?>> getAllEntityItems(String entityNumber) {
        List<EntityItem<?>> items = new ArrayList<>();
        addItems(getMainEntityType(entityNumber), items, null);
        return items;
    }

    private static void addItems(DynamicObjectType type, List<EntityItem<?>> items, EntryEntity entry) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (type.getPrimaryKey() == p || "seq".equals(p.getName()) && entry != null || "pid".equals(p.getName())
                || p instanceof LongProp && ((LongProp) p).isRefId()) {
                continue;
            }
            EntityItem<?> item;
            if (p instanceof EntryProp) {
                EntryEntity child = new EntryEntity(p.getName());
                items.add(child);
                addItems(((EntryProp) p).getDynamicCollectionItemPropertyType(), items, child);
                continue;
            } else if (p instanceof BasedataProp) {
                BasedataField field = new BasedataField(p.getName(), p.getAlias());
                ((BasedataProp) p).getRefProps().forEach(name -> field.getRefProps().add(new RefProp(name)));
                item = field;
            } else {
                item = new Field<Object>(p.getName(), p.getAlias());
            }
            items.add(item);
            if (entry != null) {
                entry.getItems().add(item);
            }
        }
    }
}
