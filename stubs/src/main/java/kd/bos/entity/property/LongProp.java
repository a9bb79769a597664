// Stand-in for the host platform: a long property; a basedata's <name>_id companion is a ref id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    private final boolean refId;

    public LongProp(String name, boolean refId) {
        super(name, "long");
        this.refId = refId;
    }

    public boolean isRefId() {
        return refId;
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
