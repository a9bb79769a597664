// Stand-in for the host platform: a field in an entity's design metadata; its field name is the table column.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private final String fieldName;

    public Field(String key, String fieldName) {
        super(key);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
