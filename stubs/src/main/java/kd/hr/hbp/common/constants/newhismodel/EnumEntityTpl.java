// Stand-in for the host platform's HR library: the entity templates.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    COMMON_TPL("hrcs_commontpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
