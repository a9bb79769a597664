// Stand-in for the host platform: a form's design metadata.
package kd.bos.metadata.form;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.DesignMeta;

public class DesignFormMeta extends DesignMeta {
    public DesignFormMeta(MainEntityType type) {
        super(type);
    }
}
