// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    int getOrdinal();

    LocaleString getDisplayName();

    boolean isMustInput();

    Class<?> getPropertyType();
}
