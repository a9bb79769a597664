// Stand-in for the host platform: an entry in an entity's design metadata, with its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryEntity extends EntityItem<Object> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntryEntity(String key) {
        super(key);
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
