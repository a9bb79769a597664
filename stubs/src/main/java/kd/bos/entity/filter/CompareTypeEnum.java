// Stand-in for the host platform: the compare types of a filter condition.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    IN, NOTIN;

    public String getId() {
        return name();
    }
}
