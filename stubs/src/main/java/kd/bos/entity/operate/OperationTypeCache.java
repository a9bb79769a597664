// Stand-in for the host platform: tells whether an operation type is an entity operation.
package kd.bos.entity.operate;

import kd.bos.metadata.entity.operation.OperationTypeLoader;

public class OperationTypeCache {
    public static boolean isEntityOperation(String id) {
        return OperationTypeLoader.definitions().stream()
            .anyMatch(d -> id.equals(d.getString("id")) && d.getBooleanValue("entityOperation"));
    }
}
