// Stand-in for the host platform: the type a class is stored as.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    public static DynamicObjectType getDataEntityType(Class<?> cls) {
        return new DynamicObjectType(cls.getSimpleName());
    }
}
