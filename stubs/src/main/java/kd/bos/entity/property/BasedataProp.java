// Stand-in for the host platform: a basedata property; its value is the referenced record.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final List<String> refProps = new ArrayList<>();

    public BasedataProp(String name, String type, String baseEntityId) {
        super(name, type);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public List<String> getRefProps() {
        return refProps;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
