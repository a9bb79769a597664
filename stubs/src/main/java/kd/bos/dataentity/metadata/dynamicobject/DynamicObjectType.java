// Stand-in for the host platform: the type of a data entity or an entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    protected String name;
    protected LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }
}
