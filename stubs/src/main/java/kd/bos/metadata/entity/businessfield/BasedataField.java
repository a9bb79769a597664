// Stand-in for the host platform: a basedata field in an entity's design metadata.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
    private final List<RefProp> refProps = new ArrayList<>();

    public BasedataField(String key, String fieldName) {
        super(key, fieldName);
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
