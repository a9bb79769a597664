// Stand-in for the host platform: the data model of a form; fires propertyChanged and afterDeleteRow on the plugins.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initing;
    private boolean dataChanged;

    public AbstractFormDataModel(DynamicObject dataEntity, List<AbstractFormPlugin> plugins) {
        this.dataEntity = dataEntity;
        this.plugins = plugins;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, so both overloads return the same object. The
     * platform's model uses the flag to choose whether entry rows come with the returned entity.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public EntryProp entryOf(String name) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    private DynamicObject owner(String name, Integer row) {
        EntryProp entry = entryOf(name);
        if (entry == null || row == null && dataEntity.getDataEntityType().getProperty(name) != null) {
            return dataEntity;
        }
        return getEntryRowEntity(entry.getName(), row == null ? getEntryCurrentRowIndex(entry.getName()) : row);
    }

    public Object getValue(String name) {
        return owner(name, null).get(name);
    }

    public Object getValue(String name, int row) {
        return owner(name, row).get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, null);
    }

    public void setValue(String name, Object value, int row) {
        setValue(name, value, (Integer) row);
    }

    private void setValue(String name, Object value, Integer row) {
        DynamicObject target = owner(name, row);
        IDataEntityProperty prop = target.getDataEntityType().getProperty(name);
        Object oldValue = target.get(name);
        Object newValue = convert(prop, value);
        target.set(name, newValue);
        newValue = target.get(name);
        if (initing || same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        target.getDataEntityState().setBizChanged(prop.getOrdinal(), true);
        ChangeData change = new ChangeData(row != null ? row : target == dataEntity ? 0 : getEntryCurrentRowIndex(entryOf(name).getName()), oldValue, newValue);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change}));
        }
    }

    private static Object convert(IDataEntityProperty prop, Object value) {
        if (!(prop instanceof BasedataProp) || value instanceof DynamicObject) {
            return value;
        }
        if (value == null || "".equals(value) || Long.valueOf(0L).equals(value)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getBaseEntityId());
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof LocaleString && b instanceof LocaleString) {
            return Objects.equals(a.toString(), b.toString());
        }
        return Objects.equals(a, b);
    }

    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        renumber(entryKey);
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        return row;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        int[] rows = batchCreateNewEntryRow(entryKey, valueSetter.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            valueSetter.getRow(i).forEach((name, value) -> row.set(name, convert(row.getDataEntityType().getProperty(name), value)));
        }
        return rows;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rows).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        renumber(entryKey);
        currentRows.put(entryKey, Math.max(0, Math.min(getEntryCurrentRowIndex(entryKey), entry.size() - 1)));
        if (!initing) {
            EntryProp prop = (EntryProp) dataEntity.getDataEntityType().getProperty(entryKey);
            plugins.forEach(plugin -> plugin.afterDeleteRow(new AfterDeleteRowEventArgs(prop, sorted)));
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, 0);
    }

    private void renumber(String entryKey) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
    }

    public void beginInit() {
        initing = true;
    }

    public void endInit() {
        initing = false;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
