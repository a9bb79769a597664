/*
 * Tests how the query API config form feeds its custom condition control and stores what the
 * control sends back. Each test opens hrdi_queryapiconfig, fires custom events by their codes or
 * edits fields, then reads one of three things: the last updateData push to customcontrolap, the
 * F7 list parameters that were shown, or conditionvalue decoded through QueryConditionValueBo.
 * data() pins the exact push count, so tests also assert when pushes happen.
 */
package kd.hdtc.hrdi.formplugin.web.queryapi.form;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;
import static kd.hdtc.hrdi.TestHost.entityObject;
import static kd.hdtc.hrdi.TestHost.open;
import static kd.hdtc.hrdi.TestHost.save;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.hdtc.hrdi.business.domain.queryapi.bo.QueryConditionValueBo;
import kd.hdtc.hrdi.common.queryapi.model.condition.QueryCondition;
import org.junit.jupiter.api.Test;

class QueryApiConditionFormPluginTest {
    /**
     * F is the form id and CC the custom control key that every push must target.
     */
    static final String F = "hrdi_queryapiconfig", CC = "customcontrolap";

    @Test
    void controlGetsDataOnOpenNextParamEditAndRowDelete() {
        // Index 1 names a field that demo_person lacks and has no value.
        String stored = "[{index:0,param:'name',operators:'=',valueType:'0',value:'x'},{index:1,param:'gone',operators:'=',valueType:'0'}]";
        DynamicObject cfg = save(F, "number", "c_api1", "name", "C1", "mainentityobj", entityObject("demo_person", "Person", null), "conditionvalue", stored);
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(F);
        sp.setPkId(cfg.getPkValue());
        sp.setStatus(OperationStatus.EDIT);
        FormView v = new FormView(sp, null);
        // The first push, on open, carries initing true, the edit status and a field dictionary
        // that includes org.id.
        Map<String, Object> d = data(v, 1);
        assertEquals("true", d.get("initing"));
        assertEquals(OperationStatus.EDIT, d.get("status"));
        assertTrue(nums(d, "fields").contains("org.id"));
        // Opening leaves conditionvalue exactly as stored, including the condition on the missing
        // field.
        assertEquals(stored, cv(v));
        param(v, "p1");
        d = data(v, 2);
        assertEquals(asList("p1"), nums(d, "params"));
        // Conditions are compared as parsed JSON, so key order and quoting don't matter.
        assertEquals(JSON.parse(JSON.toJSONString(d.get("conditions"))), JSON.parse(cv(v)));
        v.click("btnnext");
        v.click("btnnext");
        // The two next clicks together produce only one further push, now with initing false.
        assertEquals("false", data(v, 3).get("initing"));
        v.getModel().deleteEntryRows("requestentryentity", new int[] {0});
        // Deleting the only request row pushes again with an empty parameter list.
        assertEquals(emptyList(), nums(data(v, 4), "params"));
    }

    @Test
    void setValueStoresConditionJson() {
        FormView v = open(F);
        v.customEvent("setValue", "[{\"index\":0}]");
        // setValue stores the payload string verbatim.
        assertEquals("[{\"index\":0}]", cv(v));
    }

    @Test
    void dateFormatSetsMaskAndPreviewFollowsRuleDate() {
        FormView v = open(F);
        v.customEvent("setDateFormat", "{dateFormat:'yyyy/MM'}");
        // setDateFormat is expected to set ruledate's mask in control metadata and to push
        // showDate true.
        assertEquals("{item={mask=yyyy/MM}}", v.controlMetadata.get("ruledate").toString());
        assertEquals("{showDate=true}", last(v).toString());
        v.edit("ruledate", java.sql.Date.valueOf("2024-05-06"));
        // The preview pushes ruledate formatted with the mask; clearing ruledate pushes an empty
        // date.
        assertEquals("{date=2024/05}", last(v).toString());
        v.edit("ruledate", null);
        assertEquals("{date=}", last(v).toString());
    }

    @Test
    void f7OpensListWithFiltersAndPreselectionAndReturnSendsIds() {
        FormView v = open(F);
        v.customEvent("setValue", "[{index:2,param:'org.id',operators:'IN',valueType:'0'}]");
        ListShowParameter p = f7(v, "{index:2,entityNumber:'demo_org',operators:'IN',value:'7,8',filters:\"[{property:'code',cp:'=',value:'K'}]\"}");
        assertEquals("demo_org", p.getBillFormId());
        assertTrue(p.isMultiSelect());
        // The default enable and status filters come first, followed by those passed in the
        // filters argument.
        assertEquals("[enable = '1', status = 'C', code = 'K']", p.getListFilterParameter().getQFilters().toString());
        // The comma-separated value 7,8 is preselected as Long keys 7 and 8.
        assertArrayEquals(new Object[] {7L, 8L}, p.getSelectedRows());
        // Rows are built as pk, number, name triples.
        v.closeChild(rows(7L, "c_i1", "I1", 8L, "c_i2", "I2"));
        Map<?, ?> pv = pv(v);
        assertEquals("2", pv.get("index"));
        assertEquals(false, pv.get("valueIdIsString"));
        assertEquals(asList(7L, 8L), pv.get("idList"));
        // For org.id, both idList and nameList are expected to carry the returned pks.
        assertEquals(asList(7L, 8L), pv.get("nameList"));
        assertEquals(asList("c_i1", "c_i2"), pv.get("numberList"));
    }

    @Test
    void conditionsDropLeftFieldsAndLoseValueOfRetypedParam() {
        FormView v = wizard();
        param(v, "p1");
        param(v, "p2");
        param(v, "p3");
        v.edit("paramtype", "Long", 1);
        // Request rows 0–2 hold p1–p3. Index 0 names a missing field, index 3 holds p2 as a fixed
        // value, and indexes 1, 2 and 4 reference p1, p2 and p3.
        v.customEvent("setValue", "[{index:0,param:'gone',valueType:'0',value:'x'},{index:1,param:'org.id',valueType:'1',value:'p1'},"
            + "{index:2,param:'org.id',valueType:'1',value:'p2'},{index:3,param:'name',valueType:'0',value:'p2'},{index:4,param:'org.id',valueType:'1',value:'p3'}]");
        v.edit("paramtype", "String", 1);
        // Index 0 is dropped at the next rewrite because its field is gone.
        assertNull(c(v, 0));
        assertEquals("p1", c(v, 1).getValue());
        assertEquals("org.id", c(v, 2).getParam());
        // Index 2 referenced p2, whose type changed, so its value is cleared while its param
        // stays.
        assertNull(c(v, 2).getValue());
        // Index 3 only holds p2 as a fixed value (valueType 0), so the retype leaves it alone.
        assertEquals("p2", c(v, 3).getValue());
        v.selectRows("requestentryentity", 2);
        v.edit("paramtype", "Long"); // no row given: the change is on the entry's current row
        assertNull(c(v, 4).getValue());
        // Retyping p3 clears index 4 and leaves index 1, which references p1, alone.
        assertEquals("p1", c(v, 1).getValue());
    }

    @Test
    void ksqlGivesHeadDictionaryOnly() {
        FormView v = wizard();
        param(v, "p1");
        assertTrue(nums(last(v), "fields").contains("entryentity.title"));
        v.edit("queryschema", "KSQL");
        v.edit("paramname", "P", 0);
        List<Object> f = nums(last(v), "fields");
        // After KSQL is chosen, the next push lists head fields only, such as org.number, and no
        // entry fields.
        assertTrue(f.contains("org.number") && !f.contains("entryentity.title") && !f.contains("entryentity"), f::toString);
    }

    @Test
    void stringKeysPreselectAsStringsWithoutDefaultFiltersAndOnlyForInOrNotIn() {
        FormView v = open(F);
        v.customEvent("setValue", "[{index:0,param:'id',operators:'NOTIN',valueType:'0'}]");
        ListShowParameter p = f7(v, "{index:0,entityNumber:'c_code',operators:'NOTIN',value:'c_s1,c_s2'}");
        // c_code lists get no default enable and status filters.
        assertEquals(emptyList(), p.getListFilterParameter().getQFilters());
        // Keys stay strings here, unlike the Long ids for demo_org.
        assertArrayEquals(new Object[] {"c_s1", "c_s2"}, p.getSelectedRows());
        v.closeChild(rows("c_s1", "S1", "N1"));
        assertEquals(true, pv(v).get("valueIdIsString"));
        p = f7(v, "{index:0,entityNumber:'c_code',operators:'=',value:'c_s1'}");
        assertFalse(p.isMultiSelect());
        // With = the list is single-select and nothing is preselected.
        assertNull(p.getSelectedRows());
    }

    @Test
    void nonIdPreselectionTakesCurrentVersionOnHistoryTemplate() {
        Object j = save("demo_job", "title", "c_t", "iscurrentversion", true).getPkValue();
        save("demo_job", "title", "c_t", "iscurrentversion", false);
        FormView v = open(F);
        v.customEvent("setValue", "[{index:0,param:'demo_job.title',operators:'IN',valueType:'0'}]");
        // Two records share title c_t; only the current version's pk is preselected.
        assertArrayEquals(new Object[] {j}, f7(v, "{index:0,entityNumber:'demo_job',operators:'IN',value:'c_t'}").getSelectedRows());
    }

    @Test
    void f7ReturnSendsNamesOrValuesOfOtherField() {
        Object a = save("demo_org", "number", "c_r1", "code", "K1").getPkValue();
        Object b = save("demo_org", "number", "c_r2", "code", "K2").getPkValue();
        FormView v = open(F);
        for (String f : new String[] {"name", "code"}) {
            v.customEvent("setValue", "[{index:5,param:'org." + f + "',operators:'=',valueType:'0'}]");
            f7(v, "{index:5,entityNumber:'demo_org',operators:'='}");
            v.closeChild(rows(a, "c_r1", "R1", b, "c_r2", "R2"));
            // For org.name, idList carries the returned row names; for org.code, it carries each
            // record's code looked up by the returned pks.
            assertEquals(f.equals("name") ? asList("R1", "R2") : asList("K1", "K2"), pv(v).get("idList"));
        }
    }

    @Test // a new user's path through the condition step
    void newUserConditionStep() {
        // Both orgs are saved as enabled with status C, so they pass the default filters.
        Object a = save("demo_org", "number", "c_n1", "enable", "1", "status", "C").getPkValue();
        Object b = save("demo_org", "number", "c_n2", "enable", "1", "status", "C").getPkValue();
        FormView v = wizard();
        param(v, "p1");
        v.customEvent("setValue", "[{index:0,param:'org.id',operators:'=',valueType:'1',value:'p1'},"
            + "{index:1,param:'org.number',operators:'IN',valueType:'0',value:'c_n1,c_n2'}]");
        v.click("btnnext");
        v.click("btnnext");
        Map<String, Object> d = last(v);
        assertTrue(nums(d, "fields").containsAll(asList("name", "org", "org.id", "org.number")));
        assertEquals(asList("p1"), nums(d, "params"));
        assertEquals(2, ((List<?>) d.get("conditions")).size());
        v.edit("paramname", "P one", 0);
        assertEquals("p1", c(v, 0).getValue());
        v.edit("paramnumber", "p9", 0);
        // Renaming a parameter's display name keeps the reference, but changing its number clears
        // the value of conditions that pointed to the old number.
        assertNull(c(v, 0).getValue());
        ListShowParameter p = f7(v, "{index:1,entityNumber:'demo_org',operators:'IN',value:'c_n1,c_n2'}");
        assertEquals("demo_org", p.getBillFormId());
        assertEquals("[enable = '1', status = 'C']", p.getListFilterParameter().getQFilters().toString());
        // The numbers c_n1 and c_n2 are resolved to the orgs' pks for preselection.
        assertArrayEquals(new Object[] {a, b}, p.getSelectedRows());
        v.closeChild(rows(a, "c_n1", "N1", b, "c_n2", "N2"));
        assertEquals("1", pv(v).get("index"));
        // For org.number, idList carries the returned numbers.
        assertEquals(asList("c_n1", "c_n2"), pv(v).get("idList"));
    }

    /**
     * Prepares a new config with number, name and main entity set, as a user would before the
     * condition step.
     */
    static FormView wizard() {
        entityObject("demo_person", "Person", null);
        FormView v = open(F);
        v.edit("number", "c_api");
        v.edit("name", "C api");
        v.edit("mainentityobj", "demo_person");
        return v;
    }

    static void param(FormView v, String no) {
        // Adds a request row and sets its number through the view so the change handling fires.
        v.edit("paramnumber", no, v.getModel().createNewEntryRow("requestentryentity"));
    }

    static ListShowParameter f7(FormView v, String args) {
        v.customEvent("openParamF7", args);
        // Takes the last shown form, which openParamF7 is expected to have opened as a list.
        return (ListShowParameter) v.shownForms.get(v.shownForms.size() - 1);
    }

    static ListSelectedRowCollection rows(Object... r) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        // Reads the varargs in triples of pk, number and name.
        for (int i = 0; i < r.length; i += 3) {
            c.add(new ListSelectedRow(r[i], (String) r[i + 1], (String) r[i + 2]));
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> last(FormView v) {
        Object[] a = v.clientActions.get(v.clientActions.size() - 1);
        // Fails unless the last client action is updateData on the custom control, then unwraps
        // the map in its first argument.
        assertEquals(asList(CC, "updateData"), asList(a[0], a[1]));
        return (Map<String, Object>) ((Object[]) a[2])[0];
    }

    static Map<String, Object> data(FormView v, int n) {
        // Pinning the count catches extra or missing pushes.
        assertEquals(n, v.clientActions.size());
        return last(v);
    }

    static Map<?, ?> pv(FormView v) {
        return (Map<?, ?>) last(v).get("paramValue");
    }

    @SuppressWarnings("unchecked")
    static List<Object> nums(Map<String, Object> d, String key) {
        // Pulls the number of each item in a list such as fields or params.
        return ((List<Map<String, Object>>) d.get(key)).stream().map(m -> m.get("number")).collect(toList());
    }

    static String cv(FormView v) {
        return v.getModel().getDataEntity().getString("conditionvalue");
    }

    static QueryCondition c(FormView v, int i) {
        // Re-reads conditionvalue on each call, so it reflects the latest stored JSON.
        return new QueryConditionValueBo(v.getModel().getDataEntity()).getConditionByIndex(i);
    }
}
