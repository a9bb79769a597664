// Stand-in for the host platform: an item of an entity's design metadata.
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
