/*
 * Tests the field source-entity relation form. data() saves two entity objects and blacklists
 * om_item.name once before all tests. Each test edits entityobj, queryentity and the field combos
 * through the view, then reads back combo item values and model values. The first test also saves
 * and reopens the record in edit mode, so the combos must be rebuilt from stored data as well as
 * on change.
 */
package kd.hdtc.hrdi.formplugin.web.mapping.form;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static kd.hdtc.hrdi.TestHost.entityObject;
import static kd.hdtc.hrdi.TestHost.open;
import static kd.hdtc.hrdi.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class IntFieldSourceEntityRelEditPluginTest {
    static final String FORM = "hrdi_intfieldsourceentityrel";

    @BeforeAll
    static void data() {
        entityObject("om_item", "Item", null);
        entityObject("demo_person", "Person", "hr_app");
        // The expected lists show this entry removing name from intfield for om_item, while
        // queryfield still lists name for the same entity.
        save("hrdi_bizfieldblacklist", "entitynumber", "om_item", "fieldname", "name");
    }

    static List<String> items(FormView v, String key) {
        // Reads the item values of the combo control itself, in order, rather than the model
        // value.
        return ((ComboEdit) v.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(toList());
    }

    @Test // on change and again on reopening the saved record
    void combosFollowBothEntitiesAndNumberFollowsIntField() {
        FormView v = open(FORM);
        IDataModel m = v.getModel();
        v.edit("entityobj", "om_item");
        v.edit("queryentity", "demo_person");
        v.edit("intfield", "number");
        // number is expected to be the entity number and intfield joined by an underscore: om_item
        // and number give om_item_number.
        assertEquals("om_item_number", m.getValue("number"));
        v.invokeOperation("save");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setPkId(m.getDataEntity().getPkValue());
        p.setStatus(OperationStatus.EDIT);
        // Checks the same lists on the live view and on a fresh edit view of the saved pk,
        // covering both change handling and load handling.
        for (FormView x : asList(v, new FormView(p, null))) {
            // entry, mulbasedata tags, src_id, org_id/tags_id and blacklisted name left out; unbound memo kept
            assertEquals(asList("id", "number", "org", "memo"), items(x, "intfield"));
            assertEquals(asList("id", "number", "name", "gender", "org"), items(x, "queryfield"));
            // Only org is expected here, although id and number also appear in both lists above.
            assertEquals(asList("org"), items(x, "rel"));
        }
    }

    @Test
    void changingAnEntityClearsItsDependentsAndLeavesNumberWhileIntFieldEmpty() {
        FormView v = open(FORM);
        IDataModel m = v.getModel();
        v.edit("entityobj", "om_item");
        v.edit("intfield", "number");
        v.edit("queryentity", "demo_person");
        v.edit("queryfield", "name");
        v.edit("rel", "org");
        v.edit("queryentity", "om_item");
        // Changing queryentity blanks queryfield and rel, which read back as empty strings, while
        // intfield keeps its value.
        assertEquals(asList("", ""), asList(m.getValue("queryfield"), m.getValue("rel")));
        assertEquals(asList("id", "number", "name", "org"), items(v, "queryfield")); // no blacklist, memo unbound
        v.edit("entityobj", "demo_person");
        // Changing entityobj blanks intfield, yet number keeps om_item_number: it is only
        // recomputed when intfield has a value.
        assertEquals(asList("", "om_item_number"), asList(m.getValue("intfield"), m.getValue("number")));
        assertEquals(asList("id", "number", "name", "gender", "org", "note"), items(v, "intfield"));
    }
}
