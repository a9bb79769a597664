// Stand-in for the host platform: a combo property with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.ComboItem;

public class ComboProp extends DynamicProperty {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo");
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
