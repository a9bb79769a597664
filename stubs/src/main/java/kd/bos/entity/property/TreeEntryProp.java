// Stand-in for the host platform: a tree entry property (rows carry pid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TreeEntryProp extends EntryProp {
    public TreeEntryProp(String name, DynamicObjectType itemType) {
        super(name, "treeentry", itemType);
    }
}
