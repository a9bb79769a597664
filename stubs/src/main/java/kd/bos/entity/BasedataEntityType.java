// Stand-in for the host platform: a basedata entity type, numbered by its "number" property.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public String getNumberProperty() {
        return "number";
    }
}
