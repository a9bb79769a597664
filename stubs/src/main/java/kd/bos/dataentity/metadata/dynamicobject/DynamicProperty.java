// Stand-in for the host platform: a plain property built from the metadata (text, bigtext, mullang, boolean, numbers, date).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String type;
    protected String alias = "";
    protected LocaleString displayName;
    protected boolean mustInput;
    protected int ordinal;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public Class<?> getPropertyType() {
        switch (type) {
            case "mullang": return OrmLocaleValue.class;
            case "boolean": return Boolean.class;
            case "int": return Integer.class;
            case "decimal": return BigDecimal.class;
            case "date": return Date.class;
            default: return String.class;
        }
    }

    public Object getDefaultValue() {
        return "boolean".equals(type) ? Boolean.FALSE : null;
    }
}
