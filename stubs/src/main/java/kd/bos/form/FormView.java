// Stand-in for the host platform: opens a form from its metadata, runs its plugins, keeps what it shows, and plays the user's actions.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView, IClientViewProxy {
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<String> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public final List<Object[]> clientActions = new ArrayList<>();
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    public Object returnData;
    public boolean closed;

    private final FormShowParameter parameter;
    private final FormView parent;
    private final MainEntityType type;
    private final AbstractFormDataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, EntryState> entryStates = new HashMap<>();
    private ConfirmCallBackListener confirmListener;

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        boolean isNew = parameter.getPkId() == null;
        DynamicObject data = isNew ? new DynamicObject(type) : copy(BusinessDataServiceHelper.loadSingle(parameter.getPkId(), type.getName()));
        if (Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
            data.set("id", new DynamicObject(type).getPkValue());
        }
        model = new AbstractFormDataModel(data, plugins);
        request();
        EventObject e = new EventObject(this);
        if (isNew) {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** The form's own copy of a stored record, as read from the database; referenced records stay shared. */
    private static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                source.getDynamicObjectCollection(p.getName()).forEach(row -> copy.getDynamicObjectCollection(p.getName()).add(copy(row)));
            } else {
                copy.set(p.getName(), source.get(p.getName()));
            }
        }
        return copy;
    }

    /** Starts one request: fresh instances of the form's plugins, given the view, initialized and listening. */
    private void request() {
        plugins.clear();
        controls.values().forEach(Control::clearListeners);
        for (Object name : type.getMetadata().getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
    }

    /** The current instance of the plugin class that a callback names. */
    private AbstractFormPlugin current(Object plugin) {
        return plugins.stream().filter(p -> p.getClass() == plugin.getClass()).findFirst().get();
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), this::createControl);
    }

    private Control createControl(String key) {
        JSONObject declared = type.getMetadata().getJSONObject("controls");
        if (declared != null) {
            for (String name : declared.keySet()) {
                if (name.equalsIgnoreCase(key)) {
                    String kind = declared.getString(name);
                    return "button".equals(kind) ? new Button(key, this) : "toolbar".equals(kind) ? new Toolbar(key, this) : new Control(key, this);
                }
            }
        }
        IDataEntityProperty prop = findProperty(key);
        if (prop instanceof EntryProp) {
            return prop instanceof TreeEntryProp ? new TreeEntryGrid(key, this) : new EntryGrid(key, this);
        }
        if (prop instanceof BasedataProp) {
            return new BasedataEdit(key, this);
        }
        if (prop instanceof ComboProp) {
            return new ComboEdit(key, this);
        }
        return prop == null ? null : new Control(key, this);
    }

    private IDataEntityProperty findProperty(String key) {
        IDataEntityProperty prop = type.getProperty(key);
        EntryProp entry = prop == null ? model.entryOf(key) : null;
        return entry == null ? prop : entry.getDynamicCollectionItemPropertyType().getProperty(key);
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass == IClientViewProxy.class ? (T) this : null;
    }

    /**
     * Visibility is only recorded per key here, to be read back; the platform applies it to the
     * controls on the client.
     */
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /**
     * Enabled state is likewise only recorded per key; nothing is locked or unlocked on a client.
     */
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    /**
     * This method is empty in this stub, since nothing is rendered; the platform sends the
     * control's current value to the client.
     */
    public void updateView(String key) {
    }

    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.put(key, config);
    }

    /**
     * This method and the next two only append the text to tips, errors or messages; the platform
     * displays it to the user.
     */
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public void showErrorNotification(String message) {
        errors.add(message);
    }

    public void showMessage(String message) {
        messages.add(message);
    }

    /**
     * The options and types are ignored, and only the last listener is kept; the platform shows a
     * message box, while here the answer arrives only through answerConfirm.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(message);
        confirmListener = listener;
    }

    /**
     * The parameter is only recorded: no child view is built and nothing opens, while the platform
     * opens the form for the user.
     */
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        plugins.forEach(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        if (parent != null && returnData != null) {
            CloseCallBack callBack = parameter.getCloseCallBack();
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack == null ? parameter.getFormId() : callBack.getActionId(), returnData);
            parent.request();
            if (callBack != null) {
                parent.current(callBack.getPlugin()).closedCallBack(event);
            } else {
                parent.plugins.forEach(p -> p.closedCallBack(event));
            }
        }
    }

    /**
     * The call is only recorded in clientActions, as addAction below is too; the platform sends it
     * to the client.
     */
    public void invokeControlMethod(String key, String methodName, Object... args) {
        clientActions.add(new Object[] {key, methodName, args});
    }

    public void addAction(String actionName, Object param) {
        clientActions.add(new Object[] {actionName, param});
    }

    public EntryState getEntryState(String entryKey) {
        return entryStates.getOrDefault(entryKey.toLowerCase(), new EntryState(new int[0], -1));
    }

    // Host actions: what a user's clicks become.

    public void click(String key) {
        request();
        Button button = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(button);
        button.getListeners().forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            EventObject e = new EventObject(button);
            button.getListeners().forEach(l -> l.click(e));
        }
    }

    public void itemClick(String toolbarKey, String itemKey) {
        request();
        Toolbar toolbar = getControl(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        toolbar.getListeners().forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(toolbar, itemKey);
        toolbar.getListeners().forEach(l -> l.itemClick(e));
        JSONObject operations = type.getMetadata().getJSONObject("operations");
        if (operations != null && operations.containsKey(itemKey)) {
            operate(itemKey);
        }
    }

    public void selectRows(String entryKey, int... rows) {
        entryStates.put(entryKey.toLowerCase(), new EntryState(rows, rows.length == 0 ? -1 : rows[rows.length - 1]));
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[rows.length - 1]);
        }
    }

    public void cellClick(String entryKey, int row, String fieldKey) {
        request();
        selectRows(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        grid.getCellClickListeners().forEach(l -> l.cellClick(new CellClickEvent(grid, fieldKey)));
    }

    public void rowDoubleClick(String entryKey, int row) {
        request();
        selectRows(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        grid.getRowClickListeners().forEach(l -> l.entryRowDoubleClick(new RowClickEvent(grid)));
    }

    public List<QFilter> f7(String fieldKey) {
        request();
        BasedataEdit edit = getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, findProperty(fieldKey));
        edit.getListeners().forEach(l -> l.beforeF7Select(e));
        return e.getCustomQFilters();
    }

    public boolean invokeOperation(String key) {
        request();
        return operate(key);
    }

    /**
     * Only newentry, deleteentry and save change data here; any other operation just runs the
     * plugin events and reports success, where the platform runs the operation's own logic.
     */
    private boolean operate(String key) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(key));
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        JSONObject operations = type.getMetadata().getJSONObject("operations");
        String operation = operations == null ? key : operations.getString(key);
        String[] parts = String.valueOf(operation).split(":");
        boolean success = true;
        if ("newentry".equals(parts[0])) {
            model.createNewEntryRow(parts[1]);
        } else if ("deleteentry".equals(parts[0])) {
            int[] rows = getEntryState(parts[1]).getSelectedRows();
            entryStates.remove(parts[1]);
            model.deleteEntryRows(parts[1], rows);
        } else if ("save".equals(parts[0])) {
            // a save with an empty required header field fails and stores nothing
            success = type.getProperties().stream()
                .noneMatch(p -> p.isMustInput() && ObjectUtils.isEmpty(model.getValue(p.getName())));
            if (success) {
                SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, key, new OperationResult(success));
        plugins.forEach(p -> p.afterDoOperation(after));
        return success;
    }

    public void answerConfirm(MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result);
        request();
        current(confirmListener.getPlugin()).confirmCallBack(e);
    }

    public void closeChild(Object data) {
        CloseCallBack callBack = shownForms.get(shownForms.size() - 1).getCloseCallBack();
        request();
        current(callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
    }

    public void edit(String key, Object value) {
        request();
        model.setValue(key, value);
    }

    public void edit(String key, Object value, int row) {
        request();
        model.setEntryCurrentRowIndex(model.entryOf(key).getName(), row);
        model.setValue(key, value, row);
    }

    public void customEvent(String eventName, String eventArgs) {
        request();
        plugins.forEach(p -> p.customEvent(new CustomEventArgs(this, eventName, eventArgs)));
    }
}
