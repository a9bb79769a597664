/*
 * Builds the flat, parent-linked field tree of a business entity as rows of the bo's row type, and
 * overlays settings kept from earlier rows. buildFieldsTreeByEntity must run first: it fills the
 * bo's row list and gives each field row a numberalias and default flags. buildEntryByOldValue
 * then matches those numberalias values against old rows and copies user settings back.
 * getMidTableName only prefixes a number.
 */
package kd.hdtc.hrdi.business.domain.middle.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdi.business.domain.middle.IMidTableConfigDomainService;
import kd.hdtc.hrdi.business.domain.middle.bo.MidTableConfigBo;

public class MidTableConfigDomainServiceImpl implements IMidTableConfigDomainService {

    /**
     * Settings copied from a matching old row. Every other column keeps the value the fresh build
     * gave it.
     */
    private static final String[] COPY_FIELDS =
        {"isintegrationfield", "ismustinput", "querydefaultvalue", "isvalidateexist", "sourceentityref"};

    @Override
    public void buildFieldsTreeByEntity(MidTableConfigBo bo) {
        // Rows in parent-before-child order: entity -> billhead -> header fields, then each entry
        // with its fields; ids are 1..n in that order.
        String entityNumber = bo.getBizEntity();
        MainEntityType entityType = MetadataUtils.getMainEntityType(entityNumber);
        List<DynamicObject> rows = new ArrayList<>(16);
        // The root row has pid 0 and, as the first row added, id 1.
        DynamicObject root = addRow(rows, bo, 0L, entityNumber, text(entityType.getDisplayName(), entityNumber));
        long rootId = root.getLong("id");
        DynamicObject billHead = addRow(rows, bo, rootId, "billhead",
            ResManager.loadKDString("单据头", "MidTableConfigDomainServiceImpl_0", "hdtc-hrdi-business"));
        // Entries are gathered first so every header field row gets its id before any entry row is
        // added.
        List<EntryProp> entryProps = new ArrayList<>(4);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                entryProps.add((EntryProp) prop);
            } else if (!isRefId(prop)) {
                addFieldRow(rows, bo, billHead.getLong("id"), prop, prop.getName(), entityNumber);
            }
        }
        for (EntryProp entryProp : entryProps) {
            DynamicObject entryRow = addRow(rows, bo, rootId, entryProp.getName(),
                text(entryProp.getDisplayName(), entryProp.getName()));
            for (IDataEntityProperty prop : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                String name = prop.getName();
                // id and seq, and pid for tree entries only, are not offered as fields.
                boolean hostField = "id".equals(name) || "seq".equals(name)
                    || ("pid".equals(name) && entryProp instanceof TreeEntryProp);
                // Entries nested inside an entry are skipped, so the tree goes only one entry
                // level deep.
                if (!hostField && !isRefId(prop) && !(prop instanceof EntryProp)) {
                    // Entry fields get a dotted numberalias such as entryentity.amount, while
                    // header fields use the bare field name.
                    addFieldRow(rows, bo, entryRow.getLong("id"), prop, entryProp.getName() + '.' + name, entityNumber);
                }
            }
        }
        bo.setDynamicObjectList(rows);
    }

    private boolean isRefId(IDataEntityProperty prop) {
        return prop instanceof LongProp && ((LongProp) prop).isRefId();
    }

    private String text(LocaleString caption, String defaultText) {
        // A missing caption or an empty locale value falls back to the given text, such as the
        // entity or field number.
        return caption == null || StringUtils.isEmpty(caption.getLocaleValue()) ? defaultText : caption.getLocaleValue();
    }

    private DynamicObject addRow(List<DynamicObject> rows, MidTableConfigBo bo, long pid, String number, String name) {
        DynamicObject row = new DynamicObject(bo.getDynamicObjectType());
        // id is the list size plus one, so ids run 1..n with no gaps. A parent, already in the
        // list, always has a smaller id than its children.
        row.set("id", (long) rows.size() + 1);
        row.set("pid", pid);
        row.set("entitynumber", number);
        row.set("entityname", name);
        rows.add(row);
        return row;
    }

    private void addFieldRow(List<DynamicObject> rows, MidTableConfigBo bo, long pid, IDataEntityProperty prop,
        String numberAlias, String entityNumber) {
        boolean mustInput = prop.isMustInput();
        String caption = text(prop.getDisplayName(), prop.getName());
        // Must-input fields show a trailing asterisk, so a field captioned Name becomes Name*.
        DynamicObject row = addRow(rows, bo, pid, prop.getName(), mustInput ? caption + "*" : caption);
        row.set("numberalias", numberAlias);
        row.set("belongentity", entityNumber);
        row.set("isfield", Boolean.TRUE);
        row.set("isbasedata", prop instanceof BasedataProp);
        row.set("isbindtable", StringUtils.isNotEmpty(prop.getAlias()));
        row.set("ismustinput", mustInput);
        // A must-input field starts out selected for integration, and an old setting may replace
        // this later.
        row.set("isintegrationfield", mustInput);
    }

    @Override
    public List<DynamicObject> buildEntryByOldValue(DynamicObjectCollection old, MidTableConfigBo bo) {
        // Old rows with an empty numberalias are left out. For a repeated numberalias, the first
        // old row wins.
        Map<String, DynamicObject> oldMap = old.stream().filter(row -> StringUtils.isNotEmpty(row.getString("numberalias")))
            .collect(Collectors.toMap(row -> row.getString("numberalias"), Function.identity(), (o1, o2) -> o1));
        List<DynamicObject> rows = bo.getDynamicObjectList();
        for (DynamicObject row : rows) {
            // New rows without a numberalias find nothing, and fields with no old counterpart keep
            // their fresh defaults. An old row for name with ismustinput false replaces the true
            // just built.
            DynamicObject oldRow = oldMap.get(row.getString("numberalias"));
            if (oldRow != null) {
                for (String field : COPY_FIELDS) {
                    row.set(field, oldRow.get(field));
                }
            }
        }
        return rows;
    }

    @Override
    public String getMidTableName(String number) {
        // Number ex_employee gives hrdi_mid_ex_employee.
        return "hrdi_mid_" + number;
    }
}
