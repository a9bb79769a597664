// Stand-in for the host platform: reads a record from the store, or an entity's design metadata.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static Object read(Object pk, DynamicObjectType type, boolean loadReferenceData) {
        if (DesignFormMeta.class.getSimpleName().equals(type.getName())) {
            return new DesignFormMeta(EntityMetadataCache.getDataEntityType(pk.toString()));
        }
        return BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }
}
