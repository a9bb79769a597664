// Stand-in for the host platform: a property of the referenced record that a basedata field carries.
package kd.bos.entity.property;

public class RefProp {
    private final String name;

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
