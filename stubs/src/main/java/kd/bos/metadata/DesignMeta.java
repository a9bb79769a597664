// Stand-in for the host platform: an entity's design metadata (model type, number, app).
package kd.bos.metadata;

import kd.bos.entity.MainEntityType;

public class DesignMeta {
    private final MainEntityType type;

    public DesignMeta(MainEntityType type) {
        this.type = type;
    }

    public String getModelType() {
        return type.getMetadata().getString("modelType");
    }

    public String getNumber() {
        return type.getName();
    }

    public String getBizappId() {
        return type.getAppId();
    }
}
