// Stand-in for the host platform: a multi-select basedata property.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata", baseEntityId);
    }
}
