/*
 * Lets a user pick one operation type for a design-time entity and hand it back to the parent
 * form. When the form opens, it reads the entity's design metadata, collects the numbers of its
 * business app and every ancestor app, and loads and lists all operation types available to that
 * model type and entity, ordered by sequence. Clicking OK or double-clicking a row sends the
 * focused row to the parent as a map and closes the form. Before returning, it shows the parent's
 * entity-operation parameter controls only when the chosen operation is an entity operation.
 */
package kd.hdtc.hrdi.formplugin.web.intgovern.form;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class IntOperationTypeSelectEditPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    /**
     * Keys of controls on the parent view whose visibility follows whether the selected operation
     * is an entity operation.
     */
    private final String[] entityOpParams = { "fvalidruledes", "fservice", "fserviceplugin", "fservicedesc" };

    @Override
    public void initialize() {
        // Both listeners must be registered here so that click and entryRowDoubleClick receive
        // events.
        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
        EntryGrid entryGrid = this.getView().getControl("EntryEntity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject eventObject) {
        final String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityid");
        // Without the entity id there is no metadata to read, so the grid stays as created.
        if (StringUtils.isEmpty(entityId)) {
            return;
        }
        final DesignMeta designMeta = (DesignMeta)BusinessDataReader.read(entityId, OrmUtils.getDataEntityType(DesignFormMeta.class), false);
        String modelType = designMeta.getModelType();
        // Any model type beginning with ParameterFormModel loads the operation types of
        // DynamicFormModel instead.
        if (modelType.startsWith("ParameterFormModel")) {
            modelType = "DynamicFormModel";
        }
        final String entityNumber = designMeta.getNumber();
        final List<String> appNumbers = new ArrayList<String>(10);
        final String bizAppId = designMeta.getBizappId();
        if (StringUtils.isNotBlank(bizAppId)) {
            // Fills appNumbers starting with the entity's own app and continuing up through each
            // parent.
            this.getParentAppNumbers(bizAppId, appNumbers);
        }
        final OperationTypes opTypes = OperationTypeLoader.loadAll(modelType, appNumbers, entityNumber);
        // Sorts the loaded list in place by ascending seq, so row i in the grid holds the i-th
        // lowest sequence.
        opTypes.getOpTypes().sort(Comparator.comparingLong(OperationType::getSeq));
        final int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Rows are only added, never removed: with 3 existing rows and 5 operation types, 2 rows
        // are appended.
        if (rowCount < opTypes.getOpTypes().size()) {
            this.getModel().batchCreateNewEntryRow("entryentity", opTypes.getOpTypes().size() - rowCount);
        }
        for (int i = 0; i < opTypes.getOpTypes().size(); ++i) {
            final OperationType opType = opTypes.getOpTypes().get(i);
            this.getModel().setValue("fid", Long.valueOf(opType.getSeq()), i);
            this.getModel().setValue("ftype", opType.getId(), i);
            this.getModel().setValue("fname", opType.getName().toString(), i);
            // fcode shows the description, or falls back to the name when the operation has no
            // description.
            this.getModel().setValue("fcode", (opType.getDesc() == null) ? opType.getName().toString() : opType.getDesc().toString(), i);
        }
    }

    /**
     * Recursive walk up the app hierarchy: each level adds its number if non-blank, and the walk
     * stops when the lookup returns null or the parent id is blank.
     */
    private void getParentAppNumbers(final String bizAppId, final List<String> appNumbers) {
        DynamicObject appDynamicObject =  BizAppServiceHelp.getParentIdAndNumberByAppId(bizAppId);
        if (appDynamicObject == null) {
            return;
        }
        String number = appDynamicObject.getString("number");
        if (StringUtils.isNotBlank(number)) {
            appNumbers.add(number);
        }
        String parentId = appDynamicObject.getString("parentid");
        if (StringUtils.isNotBlank(parentId)) {
            getParentAppNumbers(parentId, appNumbers);
        }
    }

    public void click(final EventObject evt) {
        final String key = ((Control)evt.getSource()).getKey();
        if (!key.equalsIgnoreCase("btnok")) {
            return;
        }
        this.returnDataToParent();
    }

    private void returnDataToParent() {
        final AbstractGrid grid = this.getView().getControl("entryentity");
        // A negative focus row means no row is selected, which leads to the tip branch instead of
        // returning data.
        final int rowKey = grid.getEntryState().getFocusRow();
        final IDataModel model = this.getModel();
        if (rowKey >= 0) {
            final Map<String, Object> op = Maps.newHashMapWithExpectedSize(3);
            // FCode and FType both carry the operation id from ftype. The visibility check below
            // uses that id.
            op.put("FCode", model.getValue("ftype", rowKey));
            op.put("FName", model.getValue("fname", rowKey));
            op.put("FType", model.getValue("ftype", rowKey));
            IFormView parentFormView = this.getView().getParentView();
            String operateName = (String)op.get("FCode");
            if (operateName != null) {
                // Runs before returnDataToParent so the parent's controls are already adjusted
                // when it receives the map.
                parentFormView.setVisible(OperationTypeCache.isEntityOperation(operateName), this.entityOpParams);
            }
            this.getView().returnDataToParent(op);
            this.getView().close();
        }
        else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作", "OperationTypeSelectPlugin_0", "bos-designer-plugin", new Object[0]));
        }
    }

    public void entryRowDoubleClick(final RowClickEvent evt) {
        this.returnDataToParent();
        this.getView().close();
    }
}
