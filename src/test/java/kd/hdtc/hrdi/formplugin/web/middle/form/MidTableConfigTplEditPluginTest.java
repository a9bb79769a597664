/*
 * Tests the mid-table config template form on the tree entry built for demo_person. Before each
 * test, setUp saves an app, the entity object and a scene rule that requires demo_person.number,
 * then opens the template and picks the entity, which builds the rows indexed in the class
 * comment. Helpers set a flag on one row through the view, read it back, and run toolbar moves on
 * selected rows. Tests then check parent-child flag cascades, scene-field protection, default
 * source mappings, move guards, and what reopening and closing change.
 */
package kd.hdtc.hrdi.formplugin.web.middle.form;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.joining;
import static kd.hdtc.hrdi.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;

// Tree rows of demo_person: 0 root, 1 billhead, 2 id, 3 number*, 4 name, 5 gender, 6 org, 7 note, 8 entryentity, 9 title, 10 startdate
class MidTableConfigTplEditPluginTest {
    /**
     * Short keys for the tree entry, the integration flag, the query-default flag and the form id.
     */
    static final String E = "treeentryentity", I = "isintegrationfield", Q = "querydefaultvalue", TPL = "hrdi_midtableconfigtpl";
    /**
     * Entity object from setUp, reused as entityobj by records that some tests save.
     */
    DynamicObject eo;
    FormView v;

    @BeforeEach
    void setUp() {
        save("bos_devportal_bizapp", "id", "t_app", "number", "t_app");
        eo = entityObject("demo_person", "Person", "t_app");
        // Makes number required for integration, which is why clearing the flag on row 3 is later
        // refused.
        save("hrdi_intscenerule", "entityobj", eo, "field", "demo_person.number");
        v = open(TPL);
        v.edit("entityobj", "demo_person");
    }

    void set(String k, boolean val, int r) {
        // Edits through the view so the form's change handling runs.
        v.edit(k, val, r);
    }

    boolean b(String k, int r) {
        // Unboxes the value, so a null flag would throw rather than read as false.
        return (Boolean) v.getModel().getValue(k, r);
    }

    void move(String item, int... rows) {
        v.selectRows(E, rows);
        // Rows are selected first because the move items act on the current selection.
        v.itemClick("advcontoolbarap", item);
    }

    @Test
    void choosingEntityBuildsTreeAndNamesMidTable() {
        IDataModel m = v.getModel();
        // Row 0 carries the entity number itself, then billhead, then head fields, with the entry
        // and its fields last.
        assertEquals("demo_person,billhead,id,number,name,gender,org,note,entryentity,title,startdate",
            m.getEntryEntity(E).stream().map(r -> r.getString("entitynumber")).collect(joining(",")));
        // The template's bizapp is expected to come from the chosen entity object's app.
        assertEquals("t_app", m.getDataEntity().getString("bizapp.id"));
        // The mid-table entity number is expected to be a fixed prefix followed by the entity
        // number.
        assertEquals("hrdi_mid_demo_person", m.getValue("midentitynumber"));
        // Clearing the entity empties the tree and the mid-table number.
        v.edit("entityobj", null);
        assertEquals(0, m.getEntryRowCount(E));
        assertNull(m.getValue("midentitynumber"));
    }

    @Test
    void tickCascadesDownAndSceneFieldCannotBeCleared() {
        set(I, true, 8);
        // Ticking entryentity (row 8) should tick both of its children, title and startdate (rows
        // 9 and 10).
        assertTrue(b(I, 9) && b(I, 10));
        set(I, false, 3); // found as demo_person.number past the billhead row; the "*" is dropped
        // The refusal names the field and entity, and row 3's flag is set back to true.
        assertEquals(asList("Number为实体对象“Person”集成必须的字段。"), v.errors);
        assertTrue(b(I, 3));
    }

    @Test // after an entity switch: the new entity's scene rules hold (the tree rows are read anew on each request)
    void sceneFieldOfSwitchedEntityCannotBeCleared() {
        save("hrdi_intscenerule", "entityobj", entityObject("demo_job", "Job", "t_app"), "field", "demo_job.title");
        set(I, true, 4);
        set(I, false, 4);
        // After the switch, row 3 belongs to demo_job's tree, so the title rule is checked rather
        // than demo_person.number.
        v.edit("entityobj", "demo_job");
        set(I, true, 3);
        set(I, false, 3);
        assertEquals(asList("Title为实体对象“Job”集成必须的字段。"), v.errors);
        assertTrue(b(I, 3));
    }

    @Test
    void queryDefaultFillsSavedMappingButNotOnBoundFields() {
        // Mappings are found by a number made of entity and field, for example demo_person and
        // note give demo_person_note for row 7.
        save("hrdi_intfieldsourceentityrel", "number", "demo_person_note", "entityobj", eo);
        save("hrdi_intfieldsourceentityrel", "number", "demo_person_title", "entityobj", eo);
        set(Q, true, 7);
        assertEquals("demo_person_note", ((DynamicObject) v.getModel().getValue("sourceentityref", 7)).getString("number"));
        set(Q, true, 8);
        assertTrue(b(Q, 9) && b(Q, 10));
        // Row 9 gets no mapping even though demo_person_title exists, because it was ticked by
        // cascade from row 8.
        assertNull(v.getModel().getValue("sourceentityref", 9));
    }

    @Test
    void movingIdRowDownIsRefused() {
        move("entrydown", 2);
        // Row 2 is the id row, so moving it down is refused with this tip.
        assertEquals(asList("移动属性无法更改内码属性的位置。"), v.tips);
    }

    @Test
    void sourceF7LimitedToRowMapping() {
        v.selectRows(E, 7);
        // The F7 filter on sourceentityref is limited to the selected row's mapping number, here
        // demo_person_note for row 7; the root row gets no filter.
        assertEquals("[number = 'demo_person_note']", v.f7("sourceentityref").toString());
        v.selectRows(E, 0);
        assertTrue(v.f7("sourceentityref").isEmpty());
    }

    @Test
    void openCorrectsValidateExistAndCloseClearsBizappFlags() {
        set(I, true, 6);
        // Set on the row entity directly, so no change handling runs and the value is saved as is.
        v.getModel().getEntryRowEntity(E, 4).set("isvalidateexist", true);
        v.invokeOperation("save");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(TPL);
        p.setPkId(v.getModel().getDataEntity().getPkValue());
        p.setStatus(OperationStatus.EDIT);
        v = new FormView(p, null);
        // On reopening, isvalidateexist is recomputed: true on org (row 6, integrated) and false
        // on name (row 4).
        assertTrue(b("isvalidateexist", 6));
        assertFalse(b("isvalidateexist", 4));
        assertFalse(((TreeEntryGrid) v.getControl(E)).isCollapse());
        // numberalias is expected to be disabled when a saved template is opened for editing.
        assertEquals(false, v.enabled.get("numberalias"));
        DynamicObject d = v.getModel().getDataEntity();
        DataEntityState s = d.getDataEntityState();
        // The property ordinal is what DataEntityState uses to report a per-property change.
        int app = d.getDataEntityType().getProperty("bizapp").getOrdinal();
        v.edit("bizapp", null);
        assertTrue(s.isBizChanged(app));
        // Closing the view is expected to reset the changed state of both bizapp and bizapp_id.
        v.close();
        assertFalse(s.isBizChanged(app) || s.isBizChanged(d.getDataEntityType().getProperty("bizapp_id").getOrdinal()));
    }

    @Test
    void parentTickedOnlyWhenAllChildrenAreAndClearedWhenOneIs() {
        set(I, true, 9);
        // Only one of rows 9 and 10 is ticked, so parent row 8 stays clear.
        assertFalse(b(I, 8));
        set(I, true, 10);
        assertTrue(b(I, 8));
        // The last client action carries a map whose fieldstates list holds the cell updates
        // pushed to the client; the first should tick row 8.
        Map<?, ?> u = (Map<?, ?>) v.clientActions.get(v.clientActions.size() - 1)[1];
        assertEquals("{r=8, v=true, k=isintegrationfield}", ((List<?>) u.get("fieldstates")).get(0).toString());
        set(I, false, 9);
        // Clearing one child clears the parent again.
        assertFalse(b(I, 8));
    }

    @Test
    void clearingGroupKeepsTemplateMustFields() {
        // Marks title as required in the template and saves it, so clearing the group later keeps
        // title ticked.
        v.getModel().getEntryRowEntity(E, 9).set("ismustinput", true);
        v.invokeOperation("save");
        set(I, true, 8);
        set(I, false, 8);
        assertTrue(b(I, 9));
        assertFalse(b(I, 10));
    }

    @Test
    void requiredImpliesIntegratedAndValidateExistFollowsIntegrationOnBaseData() {
        set("ismustinput", true, 10);
        // Requiring a field ticks its integration flag, and clearing integration clears required.
        assertTrue(b(I, 10));
        set(I, false, 10);
        assertFalse(b("ismustinput", 10));
        set(I, true, 6);
        set(I, true, 4);
        // isvalidateexist follows integration on org (row 6) but stays false on name (row 4).
        assertTrue(b("isvalidateexist", 6));
        assertFalse(b("isvalidateexist", 4));
        set(I, false, 6);
        assertFalse(b("isvalidateexist", 6));
    }

    @Test
    void moveGuardRefusesUpOntoIdRowButNeverAtRowZero() {
        // None of these moves, including row 0 selected together with the id row, should draw a
        // tip.
        move("entryup", 4);
        move("entrydown", 3);
        move("entrydown", 0, 2);
        assertTrue(v.tips.isEmpty());
        move("entryup", 3);
        // Moving row 3 up onto the id row draws exactly one tip.
        assertEquals(1, v.tips.size());
    }
}
