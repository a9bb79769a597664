/*
 * Tests the operation-type picker hrdi_intoptypeselect. The nested Host plugin on the parent
 * om_opsel form records what the picker returns, and apps() saves a two-level app chain once
 * before all tests. Each test opens the picker with an entity id and optionally a parent view,
 * then checks the listed rows, the returned map, which parent fields turn visible, and whether the
 * picker closed.
 */
package kd.hdtc.hrdi.formplugin.web.intgovern.form;

import static com.google.common.collect.ImmutableMap.of;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static kd.hdtc.hrdi.TestHost.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IntOperationTypeSelectEditPluginTest {
    /**
     * Parent fields the picker switches together: every one shown after an entity operation is
     * chosen, every one hidden otherwise.
     */
    static final String[] PARAMS = {"fvalidruledes", "fservice", "fserviceplugin", "fservicedesc"};

    /** Parent form plugin (om_opsel): pre-creates "pre" rows and keeps what a child returns. */
    public static class Host extends AbstractFormPlugin {
        /**
         * Stays null until a child form closes, which lets tests tell a refused choice from a
         * returned one.
         */
        Object returned;

        @Override
        public void afterCreateNewData(EventObject e) {
            // The pre custom param sets how many blank entry rows to create up front; null means
            // none are asked for.
            Integer n = (Integer) getView().getFormShowParameter().getCustomParam("pre");
            if (n != null) {
                getModel().batchCreateNewEntryRow("entryentity", n);
            }
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            returned = e.getReturnData();
        }
    }

    @BeforeAll
    static void apps() {
        // om_app (number om_child) points to om_root (number om_top), whose empty parent ends the
        // chain that the picker walks to collect app-level types.
        save("bos_devportal_bizapp", "id", "om_app", "number", "om_child", "parentid", "om_root");
        save("bos_devportal_bizapp", "id", "om_root", "number", "om_top", "parentid", "");
    }

    static FormView open(String formId, String entityId, FormView parent, Integer pre) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("entityid", entityId);
        p.setCustomParam("pre", pre);
        // Passing the parent view is what routes the picker's return data into that parent's
        // plugins.
        return new FormView(p, parent);
    }

    static FormView parent() {
        return open("om_opsel", null, null, null);
    }

    static Object returned(FormView parent) {
        // Relies on the Host being the first plugin of om_opsel.
        return ((Host) parent.plugins.get(0)).returned;
    }

    static List<Object> col(FormView v, String field) {
        // Reads one field from every entryentity row in row order, so blank rows show up as null.
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field)).collect(toList());
    }

    @Test // om_item sits in om_child, whose parent is om_top: both apps' types are listed
    void listsTypesOfModelTypeAndAppChainBySequence() {
        FormView v = open("hrdi_intoptypeselect", "om_item", null, null);
        // Rows follow ascending fid (1, 5, 10 … 35): the top app's type first, then the model-type
        // operations, then the entity's own app type last.
        assertEquals(asList("omtop", "close", "new", "save", "submit", "delete", "omown"), col(v, "ftype"));
        assertEquals(asList(1L, 5L, 10L, 20L, 25L, 30L, 35L), col(v, "fid"));
        assertEquals(asList("Top op", "Close the form", "Create a record", "Save the record", "Submit for approval", "Delete", "Own op"),
            col(v, "fcode"));
    }

    @Test
    void okReturnsFocusedRowToParentAndShowsEntityFields() {
        FormView parent = parent(), v = open("hrdi_intoptypeselect", "om_item", parent, null);
        // Row 2 is new, an entity operation, so every PARAMS field should become visible on the
        // parent.
        v.selectRows("entryentity", 2);
        v.click("btnok");
        assertEquals(of("FCode", "new", "FName", "New", "FType", "new"), returned(parent));
        for (String k : PARAMS) {
            assertTrue(parent.visible.get(k), k);
        }
        assertTrue(v.closed);
    }

    @Test // a new user double-clicks a non-entity operation
    void doubleClickReturnsChosenTypeAndHidesEntityFields() {
        FormView parent = parent(), v = open("hrdi_intoptypeselect", "om_item", parent, null);
        // Row 1 is close, which is not tied to the entity, so every PARAMS field should be hidden.
        v.rowDoubleClick("entryentity", 1);
        assertEquals(of("FCode", "close", "FName", "Close", "FType", "close"), returned(parent));
        for (String k : PARAMS) {
            assertFalse(parent.visible.get(k), k);
        }
        assertTrue(v.closed);
    }

    @Test // om_opsel's model type ParameterFormModelOm lists DynamicFormModel types; 3 rows stay for 2 types
    void parameterFormModelReadAsDynamicAndRowsOnlyAddedWhenTooFew() {
        FormView v = open("om_opsel", "om_opsel", null, 3);
        // With pre = 3 and two types found, the types fill rows 0 and 1 and row 2 stays blank, so
        // no extra rows are added.
        assertEquals(asList("close", "refresh", null), col(v, "ftype"));
    }

    @Test
    void noFocusedRowGivesTip() {
        FormView parent = parent(), v = open("hrdi_intoptypeselect", "om_item", parent, null);
        v.click("btnok");
        // With no focused row the picker only shows this tip: it stays open, returns nothing, and
        // leaves parent visibility untouched.
        assertEquals(asList("请先选择操作"), v.tips);
        assertFalse(v.closed);
        assertNull(returned(parent));
        assertTrue(parent.visible.isEmpty());
    }
}
