/*
 * Drives the query-API configuration form through TestHost in form-level tests. Each test opens a
 * FormView, edits fields, clicks toolbar items or wizard buttons and answers confirm prompts. It
 * then checks model values, entry rows, page-cache strings, enabled flags and the collected tips,
 * errors and confirms. The static helpers wrap these view calls. data() runs once before the
 * tests: it saves an application record and registers five entity objects under it, and the tests
 * pick their main and related entities from these. Saved configurations are checked both in the
 * view and by reloading the record from the store.
 */
package kd.hdtc.hrdi.formplugin.web.queryapi.form;

import static java.util.Arrays.asList;
import static kd.bos.form.MessageBoxResult.Cancel;
import static kd.bos.form.MessageBoxResult.Yes;
import static kd.hdtc.hrdi.TestHost.entityObject;
import static kd.hdtc.hrdi.TestHost.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdi.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryApiConfigFormPluginTest {
    /**
     * Shared keys: F is the form id, QF and NEWQ are the query-field toolbar and its new button,
     * and ER, EQ and EO are the relation, query-field and order-field entries.
     */
    static final String F = "hrdi_queryapiconfig", QF = "queryfieldtoolbarap", NEWQ = "btn_queryfield_new", ER = "relentryentity",
        EQ = "queryentryentity", EO = "orderentryentity";

    @BeforeAll
    static void data() {
        // Application record that every entity below is attached to; the save test later expects
        // bizapp.id to point at it.
        save("bos_devportal_bizapp", "id", "q_app", "number", "q_app", "name", "Q app");
        for (String n : asList("demo_person", "demo_job", "demo_personjob", "demo_org", "q_longentity")) {
            // The second argument is the text after the first underscore, e.g. demo_personjob
            // gives personjob and q_longentity gives longentity.
            entityObject(n, n.substring(n.indexOf('_') + 1), "q_app");
        }
    }

    /**
     * Opens a fresh form; a null main leaves mainentityobj unset, which lets tests check behaviour
     * before any main entity is chosen.
     */
    static FormView open(String main) {
        FormView v = TestHost.open(F);
        if (main != null) {
            set(v, "mainentityobj", main);
        }
        return v;
    }

    /** main entity demo_person with one relation row to right */
    static FormView rel(String right) {
        // The main entity must be set first, because rel_newentry refuses to add a row without
        // one; a null right leaves row 0's right entity empty.
        FormView v = open("demo_person");
        assertTrue(v.invokeOperation("rel_newentry"));
        v.edit("rightentityobj", right, 0);
        return v;
    }

    static void set(FormView v, String k, Object val) {
        v.edit(k, val);
    }

    static Object val(FormView v, String k) {
        return v.getModel().getValue(k);
    }

    /**
     * Reads one field from every row of an entry, in row order; dotted paths such as
     * leftentityobj.id go through the referenced object and give null when it is unset.
     */
    static List<String> col(FormView v, String entry, String f) {
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.getString(f)).collect(Collectors.toList());
    }

    static String cache(FormView v, String k) {
        return v.getPageCache().get(k);
    }

    /**
     * Clicks a toolbar item and takes the last form it showed, which must be the field picker. It
     * then closes the picker with ret, a comma list of full field paths, so the plugin's close
     * callback fills the entry before the parameter is returned for inspection.
     */
    static FormShowParameter pick(FormView v, String toolbar, String item, String ret) {
        v.itemClick(toolbar, item);
        FormShowParameter p = v.shownForms.get(v.shownForms.size() - 1);
        assertEquals("hrdi_queryfieldf7", p.getFormId());
        v.closeChild(ret);
        return p;
    }

    /**
     * Reopens the record in edit status with the iscopy flag to imitate a copy; v must already be
     * saved so that its pk points at a stored record.
     */
    static FormView copy(FormView v) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(F);
        p.setPkId(v.getModel().getDataEntity().getPkValue());
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("iscopy", true);
        return new FormView(p, null);
    }

    @Test
    void openCopyResetsAndRechecks() {
        // The copy must reset number and publish flag and force ALGO, because the demo_job
        // relation rules out KSQL. It must also rebuild the entity cache and leave the model
        // unchanged, while the stored source keeps its own values.
        FormView v = rel("demo_job");
        set(v, "number", "q_open");
        set(v, "ispublishapi", "1");
        set(v, "queryschema", "KSQL");
        assertTrue(v.invokeOperation("save"));
        FormView c = copy(v);
        assertEquals("", val(c, "queryconfignumber"));
        assertEquals("0", val(c, "ispublishapi"));
        assertEquals("ALGO", val(c, "queryschema"));
        assertFalse(c.enabled.get("radioksql"));
        assertTrue(cache(c, "allQueryEntityInfoList").contains("demo_job"));
        assertFalse(c.getModel().getDataChanged());
        // Reloaded from the store to show that the reset touched only the copy.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(v.getModel().getDataEntity().getPkValue(), F);
        assertEquals("q_open", source.getString("queryconfignumber"));
        assertEquals("1", source.getString("ispublishapi"));
    }

    @Test
    void firstMainEntity() {
        // A plain entity as main gives type 1, an empty number and all six field caches. A query
        // entity such as demo_personjob gives type 2 and uses its own number. It also imports its
        // join and select fields as relation and query rows.
        FormView v = open("demo_person");
        assertEquals("1", val(v, "queryconfigtype"));
        assertEquals("", val(v, "queryconfignumber"));
        for (String k : asList("allQueryEntityInfoList", "allQueryFieldInfoList", "headQueryFieldInfoList",
            "entryQueryFieldInfoList", "allQueryFieldTreeNodeMap", "headQueryFieldTreeNodeMap")) {
            assertTrue(cache(v, k).contains("demo_person"), k);
        }
        v = open("demo_personjob");
        assertEquals("2", val(v, "queryconfigtype"));
        assertEquals("demo_personjob", val(v, "queryconfignumber"));
        assertEquals(asList("demo_person"), col(v, ER, "leftentityobj.id"));
        assertEquals(asList("demo_job"), col(v, ER, "rightentityobj.id"));
        assertEquals(asList("id"), col(v, ER, "leftentityfield"));
        assertEquals(asList("person"), col(v, ER, "rightentityfield"));
        assertEquals(asList("name", "number", "demo_job_title"), col(v, EQ, "fieldalias"));
    }

    @Test
    void replaceMainEntityAsks() {
        // Replacing the main entity while a condition exists asks first. Cancel keeps the old
        // entity and its three query rows. Yes clears both entries and the condition, and drops
        // demo_job from the cache.
        FormView v = open("demo_personjob");
        set(v, "conditionvalue", "[{\"index\":0,\"param\":\"name\"}]");
        set(v, "mainentityobj", "demo_person");
        assertEquals(1, v.confirms.size());
        v.answerConfirm(Cancel);
        assertEquals("demo_personjob", v.getModel().getDataEntity().getString("mainentityobj.id"));
        assertEquals(3, col(v, EQ, "fieldnumber").size());
        set(v, "mainentityobj", "demo_person");
        v.answerConfirm(Yes);
        assertEquals(0, col(v, ER, "seq").size() + col(v, EQ, "seq").size());
        assertEquals("", v.getModel().getDataEntity().getString("conditionvalue"));
        assertEquals("1", val(v, "queryconfigtype"));
        assertFalse(cache(v, "allQueryEntityInfoList").contains("demo_job"));
    }

    @Test
    void relationRows() {
        // The right-entity F7 filter excludes the main entity. Changing the right entity clears
        // the right field, and the field combo is built from the right entity. Deleting the last
        // row needs a confirm and then re-enables KSQL.
        FormView v = rel(null);
        assertEquals(asList("demo_person"), col(v, ER, "leftentityobj.id"));
        QFilter f = v.f7("rightentityobj").get(0);
        assertEquals("id not in", f.getProperty() + " " + f.getCp());
        assertTrue(f.getValue().toString().contains("demo_person"));
        v.edit("rightentityfield", "number", 0);
        v.edit("rightentityobj", "demo_job", 0);
        assertEquals("", col(v, ER, "rightentityfield").get(0));
        assertEquals("ALGO", val(v, "queryschema"));
        assertFalse(v.enabled.get("radioksql"));
        assertTrue(cache(v, "allQueryFieldInfoList").contains("demo_job.title"));
        v.cellClick(ER, 0, "rightentityfield");
        List<ComboItem> items = ((ComboEdit) v.getControl("rightentityfield")).getComboItems();
        assertEquals(asList("id", "title", "person.id", "person.number", "person.name", "iscurrentversion"),
            items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        v.selectRows(ER, 0);
        // Delete returns false here because it waits for the confirm answered on the next line.
        assertFalse(v.invokeOperation("rel_deleteentry"));
        v.answerConfirm(Yes);
        assertTrue(col(v, ER, "seq").isEmpty());
        assertTrue(v.enabled.get("radioksql"));
    }

    @Test
    void ksqlDropsEntryFields() {
        // Switching to KSQL while an entry-level field is selected asks first. Cancel restores
        // ALGO and keeps both rows. Yes drops the entryentity row and its condition item.
        FormView v = open("demo_person");
        pick(v, QF, NEWQ, "demo_person.name,demo_person.entryentity.title");
        set(v, "conditionvalue", "[{\"index\":0,\"param\":\"entryentity.title\"},{\"index\":1,\"param\":\"name\"}]");
        set(v, "queryschema", "KSQL");
        v.answerConfirm(Cancel);
        assertEquals("ALGO", val(v, "queryschema"));
        assertEquals(2, col(v, EQ, "seq").size());
        set(v, "queryschema", "KSQL");
        v.answerConfirm(Yes);
        // Two confirms in total: the one cancelled and the one accepted.
        assertEquals(2, v.confirms.size());
        assertEquals(asList("name"), col(v, EQ, "fieldnumber"));
        String cond = v.getModel().getDataEntity().getString("conditionvalue");
        assertTrue(cond.contains("name") && !cond.contains("entryentity"));
        // In a fresh view the picker still offers entry fields before KSQL. Setting KSQL there
        // raises no confirm and leaves only name. After that, the picker's list holds no entry
        // fields.
        v = open("demo_person");
        FormShowParameter p = pick(v, QF, NEWQ, "demo_person.name,demo_person.entryentity.title");
        assertTrue(p.getCustomParam("queryFieldList").toString().contains("entryentity.title"));
        set(v, "queryschema", "KSQL");
        assertTrue(v.confirms.isEmpty());
        assertEquals(asList("name"), col(v, EQ, "fieldnumber"));
        p = pick(v, QF, NEWQ, "demo_person.name");
        assertFalse(p.getCustomParam("queryFieldList").toString().contains("entryentity"));
    }

    @Test
    void getMethodMakesRequestRowsSingle() {
        FormView v = open(null);
        for (int i = 0; i < 2; i++) {
            v.getModel().createNewEntryRow("requestentryentity");
            v.edit("mulvalue", "1", i);
        }
        set(v, "requestmethod", "1");
        assertEquals(asList("1", "1"), col(v, "requestentryentity", "mulvalue"));
        set(v, "requestmethod", "0");
        assertEquals(asList("0", "0"), col(v, "requestentryentity", "mulvalue"));
    }

    @Test
    void stepZeroChecks() {
        // On step 0, Next gathers the missing number, name and relation fields into one tip and
        // stays on step 0. Once they are filled, Next moves to step 1 without adding a tip. Prev
        // twice stops at step 0 and goes no lower.
        FormView v = rel(null);
        assertEquals("0", cache(v, "wizardTabIndex"));
        v.click("btnnext");
        assertEquals(asList("请填写API编码。请填写API名称。请填写“多实体关系单据体”的【第1行：“实体字段”。第1行：“关联实体对象”。第1行：“关联实体字段”。】"), v.tips);
        assertEquals("0", cache(v, "wizardTabIndex"));
        set(v, "number", "q_s0");
        set(v, "name", "N");
        v.edit("rightentityobj", "demo_org", 0);
        v.edit("leftentityfield", "org.id", 0);
        v.edit("rightentityfield", "id", 0);
        v.click("btnnext");
        // Still one tip: the valid step added none.
        assertEquals(1, v.tips.size());
        assertEquals("1", cache(v, "wizardTabIndex"));
        v.click("btnprev");
        v.click("btnprev");
        assertEquals("0", cache(v, "wizardTabIndex"));
    }

    @Test
    void stepOneChecks() {
        // On step 1, Next reports an empty query entry, and an empty order entry while
        // addorderfield is set. Aliases are then checked per row: empty, holding a character such
        // as the dash in a-b, and duplicated. The duplicate tip names both fields.
        FormView v = open("demo_person");
        set(v, "number", "q_s1");
        set(v, "name", "N");
        v.click("btnnext");
        set(v, "addorderfield", true);
        v.click("btnnext");
        assertEquals(asList("请配置查询字段。", "当“添加排序字段”为“是”时，“排序字段”分录不能为空。"), v.tips);
        pick(v, QF, NEWQ, "demo_person.name,demo_person.number,demo_person.gender,demo_person.org.number");
        pick(v, "orderfieldtoolbarap", "btn_order_new", "demo_person.name");
        String[] aliases = {"", "a-b", "dup", "dup"};
        for (int i = 0; i < 4; i++) {
            v.edit("fieldalias", aliases[i], i);
        }
        v.click("btnnext");
        // The third tip holds all three alias errors, so a single Next reports them together.
        assertEquals(3, v.tips.size());
        String t = v.tips.get(2);
        assertTrue(t.contains("第1行：“参数别名”不能为空。") && t.contains("“a-b”不能包含") && t.contains("字段（Gender,Org.Number）的参数别名为“dup”"), t);
        assertEquals("1", cache(v, "wizardTabIndex"));
        // Rows 0 to 2 get valid aliases; row 3 keeps dup, which is now unique, so the wizard
        // reaches step 2.
        v.edit("fieldalias", "a", 0);
        v.edit("fieldalias", "b_1", 1);
        v.edit("fieldalias", "c", 2);
        v.click("btnnext");
        assertEquals(3, v.tips.size());
        assertEquals("2", cache(v, "wizardTabIndex"));
    }

    @Test
    void queryFieldPicker() {
        // The picker opens multi-select with the chosen fields' full paths as nodeids. Its
        // returned list replaces the query rows but skips the reference field org itself. Aliases
        // turn dots into underscores, and fields of related entities keep their entity prefix.
        FormView v = rel("demo_job");
        FormShowParameter p = pick(v, QF, NEWQ, "demo_person.name,demo_person.org,demo_person.org.number,demo_job.title");
        assertEquals("true", p.getCustomParam("ismulti"));
        assertEquals("", p.getCustomParam("nodeids"));
        assertTrue(p.getCustomParam("queryFieldList").toString().contains("demo_job.person.number"));
        assertEquals(asList("name", "org.number", "demo_job.title"), col(v, EQ, "fieldnumber"));
        assertEquals(asList("name", "org_number", "demo_job_title"), col(v, EQ, "fieldalias"));
        assertEquals("person.Name", col(v, EQ, "fielddescription").get(0));
        p = pick(v, QF, NEWQ, "demo_job.title,demo_person.number");
        // The second open lists the three rows then present, and its result replaces them in the
        // returned order.
        assertEquals("demo_person.name,demo_person.org.number,demo_job.title", p.getCustomParam("nodeids"));
        assertEquals(asList("demo_job.title", "number"), col(v, EQ, "fieldnumber"));
    }

    @Test
    void sortFieldPicker() {
        // The order picker has its own caption and keeps only name out of name and org. Each new
        // row gets asc and the full field path.
        FormView v = open("demo_person");
        FormShowParameter p = pick(v, "orderfieldtoolbarap", "btn_order_new", "demo_person.name,demo_person.org");
        assertEquals("排序字段选择", p.getCaption());
        assertEquals(asList("name"), col(v, EO, "orderfieldnumber"));
        assertEquals(asList("asc"), col(v, EO, "orderrule"));
        assertEquals(asList("demo_person.name"), col(v, EO, "orderfullfieldnumber"));
    }

    @Test
    void savePersistsQuerySchema() {
        // Saving with a relation stores the number, attaches the application, sets type 1 and
        // fills the right field's display name. It also registers a query entity named by the
        // number, whose joins and select fields match the rows.
        FormView v = rel("demo_job");
        set(v, "number", "q_api11");
        v.edit("leftentityfield", "id", 0);
        v.edit("rightentityfield", "person", 0);
        pick(v, QF, NEWQ, "demo_person.name,demo_job.title");
        assertTrue(v.invokeOperation("save"));
        assertEquals("q_app", v.getModel().getDataEntity().getString("bizapp.id"));
        assertEquals("1", val(v, "queryconfigtype"));
        assertEquals(asList("Person"), col(v, ER, "rightentityfieldname"));
        Object pk = v.getModel().getDataEntity().getPkValue();
        assertEquals("q_api11", BusinessDataServiceHelper.loadSingle(pk, F).getString("queryconfignumber"));
        // The saved number is read back from the metadata cache as a QueryEntityType.
        QueryEntityType t = (QueryEntityType) EntityMetadataCache.getDataEntityType("q_api11");
        QuerySourceJoinRelation r = t.getJoinRelations().get(0);
        QSConditionRow c = r.getCondition().get(0);
        assertEquals(asList("demo_person", "demo_job", "id", "person", 1),
            asList(r.getEntityNumber(), r.getRelEntityNumber(), c.getLeftItem(), c.getRightItem(), t.getJoinRelations().size()));
        assertEquals(asList("name", "demo_job.title"), t.getSelectFields().stream().map(QuerySelectField::getAlias).collect(Collectors.toList()));
        v = open("demo_person");
        assertFalse(v.invokeOperation("save")); // no number: the save fails, and nothing is stored
        // The pk stays at its unsaved value of 0 after the failed save.
        assertEquals(0L, v.getModel().getDataEntity().getPkValue());
        set(v, "number", "q_api11b");
        v.invokeOperation("save");
        // Without relation rows the saved config gets type 0.
        assertEquals("0", val(v, "queryconfigtype"));
    }

    @Test // a query-entity config, copied and saved, keeps that entity as its schema
    void savedCopyOfQueryEntityConfigKeepsSchemaNumber() {
        // The number saved for a query-entity main stays demo_personjob for both the source and
        // its saved copy.
        FormView v = open("demo_personjob");
        set(v, "number", "q_qe");
        assertTrue(v.invokeOperation("save"));
        FormView c = copy(v);
        set(c, "number", "q_qe2");
        assertTrue(c.invokeOperation("save"));
        assertEquals("demo_personjob", BusinessDataServiceHelper.loadSingle(c.getModel().getDataEntity().getPkValue(), F).getString("queryconfignumber"));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(v.getModel().getDataEntity().getPkValue(), F);
        assertEquals(asList("q_qe", "demo_personjob"), asList(source.getString("number"), source.getString("queryconfignumber")));
    }

    @Test
    void relRowsNeedMainEntityAndStopAtTen() {
        FormView v = open(null);
        assertFalse(v.invokeOperation("rel_newentry"));
        assertEquals(asList("请填写主实体对象。"), v.errors);
        set(v, "mainentityobj", "demo_person");
        for (int i = 0; i < 10; i++) {
            assertTrue(v.invokeOperation("rel_newentry"));
        }
        assertFalse(v.invokeOperation("rel_newentry"));
        assertEquals(10, col(v, ER, "seq").size());
        assertEquals(2, v.errors.size());
    }

    @Test
    void crossDatabaseCheck() {
        // A relation to demo_org alone keeps KSQL enabled and leaves queryschema unset. Adding
        // demo_job forces ALGO and disables KSQL. Deleting that row needs no confirm and enables
        // KSQL again.
        FormView v = rel("demo_org");
        assertTrue(v.enabled.get("radioksql"));
        assertNull(val(v, "queryschema"));
        v.invokeOperation("rel_newentry");
        v.edit("rightentityobj", "demo_job", 1);
        assertEquals("ALGO", val(v, "queryschema"));
        assertFalse(v.enabled.get("radioksql"));
        v.selectRows(ER, 1);
        assertTrue(v.invokeOperation("rel_deleteentry"));
        assertTrue(v.confirms.isEmpty());
        assertTrue(v.enabled.get("radioksql"));
    }

    @Test
    void aliasOfLongFieldNumber() {
        FormView v = rel("q_longentity");
        pick(v, QF, NEWQ, "q_longentity.field_with_a_name_long_enough_for_the_alias_cut");
        // The expected alias is exactly 50 characters long: longentity_ (11) plus the first 39
        // characters of the field name.
        assertEquals(asList("longentity_field_with_a_name_long_enough_for_the_a"), col(v, EQ, "fieldalias"));
    }

    @Test
    void entityChangePrunesRows() {
        FormView v = rel("demo_job");
        pick(v, QF, NEWQ, "demo_person.name,demo_job.title");
        pick(v, "orderfieldtoolbarap", "btn_order_new", "demo_job.title,demo_person.name");
        v.edit("rightentityobj", null, 0);
        assertEquals(asList("name"), col(v, EQ, "fieldnumber"));
        assertEquals(asList("name"), col(v, EO, "orderfieldnumber"));
    }
}
