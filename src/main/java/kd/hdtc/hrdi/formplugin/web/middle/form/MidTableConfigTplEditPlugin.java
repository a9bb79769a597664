/*
 * Edit-form logic for a mid-table configuration template, whose tree entry lists the fields of a
 * chosen entity object. Choosing the entity object rebuilds the tree through the config service,
 * sets the owning app and derives the mid-table name. Ticking or clearing the integration,
 * required or query-default flag on a row cascades down to its child rows and up to its parent
 * rows. A cascade step on a parent runs in init mode and its new value is pushed to the client.
 * Guards block clearing scene-required fields and moving rows past id/pid rows, and the
 * field-to-row map is built lazily.
 */
package kd.hdtc.hrdi.formplugin.web.middle.form;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdi.business.common.ServiceFactory;
import kd.hdtc.hrdi.business.domain.adaptor.IIntSceneRuleDomainService;
import kd.hdtc.hrdi.business.domain.datamapping.entity.IIntFieldSourceEntityRelEntityService;
import kd.hdtc.hrdi.business.domain.middle.IMidTableConfigDomainService;
import kd.hdtc.hrdi.business.domain.middle.IMidTableConfigTplDomainService;
import kd.hdtc.hrdi.business.domain.middle.bo.MidTableConfigBo;
import kd.hdtc.hrdi.formplugin.web.common.form.AbstractBaseDataEditPlugin;

/**
 * @desc mid table config template edit plugin
 */
public class MidTableConfigTplEditPlugin extends AbstractBaseDataEditPlugin {

    private static final Log log = LogFactory.getLog(MidTableConfigTplEditPlugin.class);
    /**
     * Domain services are looked up once, when the plugin instance is created, and shared by every
     * handler of this form.
     */
    protected final IMidTableConfigDomainService configService =
        ServiceFactory.getService(IMidTableConfigDomainService.class);
    protected final IMidTableConfigTplDomainService configTplDomainService =
        ServiceFactory.getService(IMidTableConfigTplDomainService.class);
    protected final IIntFieldSourceEntityRelEntityService iIntFieldSourceEntityRelEntityService =
        ServiceFactory.getService(IIntFieldSourceEntityRelEntityService.class);
    private final IIntSceneRuleDomainService sceneRuleService =
        ServiceFactory.getService(IIntSceneRuleDomainService.class);
    /**
     * Localized messages; the two with %s placeholders are filled with String.format using
     * Locale.ROOT.
     */
    private final String RES_REMOVE_ERROR =
        ResManager.loadKDString("移动属性无法更改内码属性的位置。", "MidTableConfigTplEditPlugin_0", "hdtc-hrdi-formplugin");
    protected final String CANCEL_SCENE_FIELD_ERROR = ResManager.loadKDString("%1$s为实体对象“%2$s”集成必须的字段。",
        "MidTableConfigTplEditPlugin_1", "hdtc-hrdi-formplugin");
    protected final String CANCEL_MUST_INPUT_FIELD_ERROR =
        ResManager.loadKDString("字段“%s”为产品必录字段，不可更改为非必录字段。", "MidTableConfigTplEditPlugin_3", "hdtc-hrdi-formplugin");
    private final String ENTITY_CHANGE_TIP =
        ResManager.loadKDString("当前实体对象已被修改，建议适当调整后保存。", "MidTableConfigTplEditPlugin_2", "hdtc-hrdi-formplugin");
    /**
     * treeEntryEntity id row
     */
    protected Map<Long, DynamicObject> treeEntryMap = null;

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Runs after the parent close handling.
        setFieldBizChanged();
    }

    @SuppressWarnings("deprecation")
    private void setFieldBizChanged() {
        // Clears the biz-changed flag of both the bizapp property and its bizapp_id column, found
        // by their ordinals in the header's property collection.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        IDataEntityProperty fieldProp = properties.get("bizapp");
        dataEntityState.setBizChanged(fieldProp.getOrdinal(), false);
        IDataEntityProperty fieldIdProp = properties.get("bizapp_id");
        dataEntityState.setBizChanged(fieldIdProp.getOrdinal(), false);
    }

    // region -----数据变更方法------
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // All branches take the row from the first change set only; for the header field entityobj
        // that index is not used.
        String propertyName = args.getProperty().getName();
        IDataModel model = getModel();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int row = args.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "entityobj":
                // A new entity object rebuilds the tree first; the mid-table name is then derived
                // from the same selection.
                chooseProperties(args, model);
                changeTableName(model);
                break;
            case "isintegrationfield":
                // If the user is clearing a flag the integration scene still needs, that guard
                // restores the flag and the cascade is skipped.
                if (!isCancelIntSceneMustField(row)) {
                    dealIntegrationAndMustData(model, proxy, propertyName, row);
                }
                break;
            case "ismustinput":
                // The template hook below always answers false, so required-flag changes here
                // always cascade.
                if (!isCancelConfigTplMustField(row)) {
                    dealIntegrationAndMustData(model, proxy, propertyName, row);
                }
                break;
            case "querydefaultvalue":
                dealQueryDefaultValueData(model, proxy, propertyName, args);
                break;
            default:
                // 不处理
                break;
        }
    }

    /**
     * config template is Cancel must field
     */
    protected Boolean isCancelConfigTplMustField(int row) {
        return Boolean.FALSE;
    }

    /**
     * wether Cancel it is a scene integration must field
     */
    private Boolean isCancelIntSceneMustField(int row) {
        // Returns true only when the flag was just cleared and the row's entity.field is used by
        // an integration scene; ticking the flag, or a row with no resolvable field, returns false
        // at once.
        boolean isIntegration = (boolean) this.getModel().getValue("isintegrationfield", row);
        // 场景选中
        /*
         * 1. 当前字段集成取消时，判断集成的场景里有没有
         * 2. 当前字段集成勾选上时，不管判断那个场景。
         */
        if (isIntegration) {
            return Boolean.FALSE;
        }
        String field = getField(row);
        if (StringUtils.isEmpty(field)) {
            return Boolean.FALSE;
        }
        String entityId = this.getModel().getDataEntity().getString("entityobj.id");
        Boolean existIntScene = sceneRuleService.isExistIntScene(entityId, field);
        if (existIntScene) {
            // The display name may carry a trailing required marker; for example "Name*" becomes
            // "Name" before it goes into the message.
            OrmLocaleValue fieldName = (OrmLocaleValue) getModel().getValue("entityname", row);
            String entityName = this.getModel().getDataEntity().getString("entityobj.name");
            String fieldNameStr = fieldName.getLocaleValue();
            if (!StringUtils.isEmpty(fieldNameStr) && fieldNameStr.endsWith("*")) {
                fieldNameStr = fieldNameStr.substring(0, fieldNameStr.length() - 1);
            }
            getView().showErrorNotification(String.format(Locale.ROOT, CANCEL_SCENE_FIELD_ERROR, fieldNameStr, entityName));
            // Puts the flag back to ticked so the row stays integrated after the error is shown.
            getModel().setValue("isintegrationfield", Boolean.TRUE, row);
        }
        return existIntScene;
    }

    /**
     * 获得当前行的分录实体
     *
     * @param row the row
     * @return the entity dyn
     */
    protected DynamicObject getEntityDyn(int row) {
        // Builds the id map on first use; a parent row missing from the map returns null.
        if (CollectionUtils.isEmpty(treeEntryMap)) {
            initTreeEntryMap();
        }
        Long pid = (Long) this.getModel().getValue("pid", row);
        DynamicObject pDyn = treeEntryMap.get(pid);
        if (pDyn == null) {
            return null;
        }
        // A "billhead" row sits between an entity row and its header fields, so the lookup climbs
        // one more level to reach the entity row itself.
        if ("billhead".equals(pDyn.getString("entitynumber"))) {
            pDyn = treeEntryMap.get(pDyn.getLong("pid"));
        }
        return pDyn;
    }

    /**
     * 获得当前行的分录实体_字段
     * examples：bos_user.name
     *
     * @param row the row
     * @return the field
     */
    private String getField(int row) {
        // Same parent resolution as getEntityDyn. For example, a row "name" whose parent is a
        // billhead row under the "bos_user" row gives "bos_user.name".
        if (CollectionUtils.isEmpty(treeEntryMap)) {
            initTreeEntryMap();
        }
        String field = (String) this.getModel().getValue("entitynumber", row);
        Long pid = (Long) this.getModel().getValue("pid", row);
        DynamicObject pDyn = treeEntryMap.get(pid);
        if (pDyn == null) {
            return null;
        }
        if ("billhead".equals(pDyn.getString("entitynumber"))) {
            pDyn = treeEntryMap.get(pDyn.getLong("pid"));
        }
        String entity = pDyn.getString("entitynumber");
        return entity + '.' + field;
    }

    /**
     * 初始化treeEntryMap
     */
    protected void initTreeEntryMap() {
        // Loads the full data entity and keys every tree row by its id; if two rows share an id,
        // the first one wins.
        DynamicObjectCollection treeEntryCols = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("treeentryentity");
        treeEntryMap =
            treeEntryCols.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (o1, o2) -> o1));
    }
    // endregion

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Clears validate-exist flags that are not allowed on the loaded rows, then expands the
        // tree and locks the numberalias column against edits.
        setValidateExist((DynamicObjectCollection) this.getModel().getDataEntity().get("treeentryentity"));
        setTreeEntryEntityStatus();
        this.getView().setEnable(false, "numberalias");
    }

    private void setValidateExist(List<DynamicObject> dynamicObjectList) {
        // isvalidateexist is kept only on rows that are both base data and integrated; any other
        // row that has it set is cleared.
        for (DynamicObject entryDyn : dynamicObjectList) {
            boolean flag =
                entryDyn.getBoolean("isvalidateexist") && (!entryDyn.getBoolean("isbasedata") || !entryDyn.getBoolean("isintegrationfield"));
            if (flag) {
                entryDyn.set("isvalidateexist", Boolean.FALSE);
            }
        }
        // Marks the model unchanged so this correction does not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 是否非查看状态
     *
     * @return the boolean
     */
    protected Boolean checkViewStatus() {
        // True for any status other than VIEW, that is for add or edit.
        return !OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus());
    }

    /* 事件 */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit entityObjEdit = this.getControl("entityobj");
        // Both entity pickers and the optional source-entity reference go through beforeF7Select;
        // sourceentityref may be missing from the form, so it is checked for null.
        entityObjEdit.addBeforeF7SelectListener(this);
        BasedataEdit initEntityObjEdit = this.getControl("initentityobject");
        initEntityObjEdit.addBeforeF7SelectListener(this);
        BasedataEdit sourceEntityRefEdit = this.getControl("sourceentityref");
        if (sourceEntityRefEdit != null) {
            sourceEntityRefEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "entryup":
            case "entrydown":
                // Only the up and down toolbar items are checked; a cancelled event stops the
                // move.
                checkMove(evt);
                break;
            default:
                // 不处理
                break;
        }
    }

    // region -----数据移动禁用 方法---------
    private void checkMove(BeforeItemClickEvent evt) {
        Boolean isDownIdOrPidRow = isDownIdOrPidRow(evt);
        if (isDownIdOrPidRow) {
            this.getView().showTipNotification(RES_REMOVE_ERROR);
            // Cancels the move only when the check returned true.
            evt.setCancel(isDownIdOrPidRow);
        }
    }

    /**
     * 获取是否位于下面的选择行为ID或者PID字段
     */
    private Boolean isDownIdOrPidRow(BeforeItemClickEvent evt) {
        IDataModel model = this.getModel();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // 1.0 获取选中的行
        int[] rows = proxy.getEntryState("treeentryentity").getSelectedRows();
        for (int selectedRow : rows) {
            int index = selectedRow;
            // Reaching a selection at row 0 ends the check with false, whatever else is selected.
            if (index < 1) {
                return Boolean.FALSE;
            }
            if ("entryup".equals(evt.getItemKey())) {
                index = index - 1;
            }
            // 2.0 disable id、pid
            String entityNumber = (String) model.getValue("entitynumber", index);
            // Rows whose entitynumber is "id" or ends with ".id" or ".pid" are key rows that must
            // keep their place.
            if ("id".equals(entityNumber) || entityNumber.endsWith(".id") || entityNumber.endsWith(".pid")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    // endregion

    // region -----数据遍历方法---------
    private void checkChildren(IDataModel model, String propertyName, boolean propertyValue, int row,
        Set<String> mustFieldSet) {
        // Child rows are found by scanning every row after this one for a pid equal to this row's
        // id, so the tree rows must be stored in parent-before-child order.
        long entryId = (long) model.getEntryRowEntity("treeentryentity", row).get("id");
        int count = model.getEntryRowCount("treeentryentity");
        for (int i = row + 1; i < count; i++) {
            if (entryId == ((long) model.getEntryRowEntity("treeentryentity", i).get("pid"))
                && propertyValue != (boolean) model.getValue(propertyName, i)) {
                boolean value = propertyValue;
                // A non-empty must-field set is passed only when a flag is being cleared; a child
                // whose numberalias is in the set is set to true instead. For example, clearing a
                // group whose children "name" and "code" are both ticked, with must set {"name"},
                // leaves "name" ticked and clears "code".
                if (CollectionUtils.isNotEmpty(mustFieldSet)) {
                    String numberAlias = (String) model.getValue("numberalias", i);
                    value = mustFieldSet.contains(numberAlias);
                }
                model.setValue(propertyName, value, i);
                // 字段行不向下找下一级
                if (!Boolean.TRUE.equals(model.getValue("isfield", i))) {
                    // Recursion passes the original value down, and field rows are leaves, so the
                    // walk stops at them.
                    checkChildren(model, propertyName, propertyValue, i, mustFieldSet);
                }
            }
        }
    }

    private void checkParent(IDataModel model, IClientViewProxy proxy, String propertyName, boolean propertyValue,
        int row) {
        // Searches upward for the row whose id equals this row's pid, and acts on that row only if
        // its value differs from the new one.
        long parentEntryId = (long) model.getEntryRowEntity("treeentryentity", row).get("pid");
        for (int i = row - 1; i >= 0; i--) {
            long entryId = (long) model.getEntryRowEntity("treeentryentity", i).get("id");

            if (parentEntryId == entryId && propertyValue != (boolean) model.getValue(propertyName, i)) {
                int totalCount = 0;
                int checkCount = 0;
                int count = model.getEntryRowCount("treeentryentity");
                // Counts the parent's direct children and how many of them hold true.
                for (int j = i + 1; j < count; j++) {
                    if (entryId == ((long) model.getEntryRowEntity("treeentryentity", j).get("pid"))) {
                        totalCount++;
                        if (Boolean.TRUE.equals(model.getValue(propertyName, j))) {
                            checkCount++;
                        }
                    }
                }

                // A parent is ticked only when all its children are ticked, and cleared as soon as
                // one child is clear. For example, 3 children with 2 ticked: ticking the third
                // gives 3 of 3, so the parent is ticked; a parent with no children is left alone.
                boolean flag = totalCount > 0 && ((propertyValue && checkCount == totalCount)
                    || (!propertyValue && checkCount < totalCount));
                if (!flag) {
                    return;
                }
                // The parent is set in init mode, and its new cell value is then sent to the
                // client explicitly through update before the walk moves one level higher.
                model.beginInit();
                model.setValue(propertyName, propertyValue, i);
                model.endInit();
                update(proxy, propertyName, propertyValue, i);
                checkParent(model, proxy, propertyName, propertyValue, i);
            }
        }
    }

    private void update(IClientViewProxy proxy, String propertyName, boolean propertyValue, int row) {
        // Without a client proxy only the model changes.
        if (proxy == null) {
            return;
        }
        // Builds a "u" client action for the tree entry with one field state made of row index r,
        // value v and field key k.
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("k", "treeentryentity");
        Map<String, Object> state = new HashMap<>(16);
        state.put("r", row);
        state.put("v", propertyValue);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }
    // endregion

    // region -----F7 过滤 数据获取方法
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        // The source-entity picker is limited to the record numbered belongentity + "_" +
        // entitynumber of the current row; with no belongentity, no filter is added.
        if ("sourceentityref".equals(name)) {
            int currentRowIndex = getModel().getEntryCurrentRowIndex("treeentryentity");
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", currentRowIndex);
            String entityNumber = entryRowEntity.getString("entitynumber");
            String belongEntityNumber = entryRowEntity.getString("belongentity");
            if (StringUtils.isNotEmpty(belongEntityNumber)) {
                QFilter indexFilter = new QFilter("number", "=", belongEntityNumber + "_" + entityNumber);
                event.addCustomQFilter(indexFilter);
            }
        }

    }
    // endregion

    // region -----查询默认值联动 数据变更方法---------
    private void dealQueryDefaultValueData(IDataModel model, IClientViewProxy proxy, String propertyName,
        PropertyChangedArgs args) {
        // Cascades the query-default flag like the other flags, but first fills the source-entity
        // reference when the row is being ticked.
        int row = args.getChangeSet()[0].getRowIndex();
        boolean propertyValue = (boolean) model.getValue(propertyName, row);
        // 获取当前实体
        String belongEntityNumber =
            model.getEntryRowEntity("treeentryentity", row).getString("belongentity");
        // Relation records for the row's owning entity, keyed the same way as the picker filter,
        // belongentity_entitynumber.
        Map<String, DynamicObject> numberAndIntFieldRelMap =
            iIntFieldSourceEntityRelEntityService.queryByEntityNumber(belongEntityNumber);
        // 如果当前字段选中
        boolean newValue = (boolean) args.getChangeSet()[0].getNewValue();
        if (newValue) {
            DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", row);
            // Only ticking fills the reference; clearing the flag leaves any existing reference in
            // place.
            model.setValue("sourceentityref", getSourceEntityRef(entryRowEntity, numberAndIntFieldRelMap), row);
        }
        if (!Boolean.TRUE.equals(model.getValue("isfield", row))) {
            // Children are updated without any must-field override, and field rows have no
            // children to walk.
            checkChildrenDefaultValueData(model, propertyName, propertyValue, row, numberAndIntFieldRelMap);
        }
        checkParent(model, proxy, propertyName, propertyValue, row);
    }

    /**
     * Returns null for bind-table rows or rows without an owning entity, and also when the map
     * holds no matching key; a null result clears the reference.
     */
    private DynamicObject getSourceEntityRef(DynamicObject rowEntity,
        Map<String, DynamicObject> numberAndIntFieldRelMap) {
        boolean isBindTable = rowEntity.getBoolean("isbindtable");
        String entityNumber = rowEntity.getString("entitynumber");
        String belongEntityNumber = rowEntity.getString("belongentity");
        if (isBindTable || StringUtils.isEmpty(belongEntityNumber)) {
            return null;
        }
        return numberAndIntFieldRelMap.get(belongEntityNumber + '_' + entityNumber);
    }

    private void checkChildrenDefaultValueData(IDataModel model, String propertyName, boolean propertyValue, int row,
        Map<String, DynamicObject> numberAndIntFieldRelMap) {
        // Same parent-before-child scan as checkChildren: every later row whose pid matches and
        // whose value differs takes the new value.
        long entryId = (long) model.getEntryRowEntity("treeentryentity", row).get("id");
        int count = model.getEntryRowCount("treeentryentity");
        for (int i = row + 1; i < count; i++) {
            if (entryId == ((long) model.getEntryRowEntity("treeentryentity", i).get("pid")) && propertyValue != (boolean) model
                .getValue(propertyName, i)) {
                model.setValue(propertyName, propertyValue, i);
                // 字段行不向下找下一级
                if (!Boolean.TRUE.equals(model.getValue("isfield", i))) {
                    checkChildrenDefaultValueData(model, propertyName, propertyValue, i, numberAndIntFieldRelMap);
                }
            }
        }
    }
    // endregion

    // region -----行数据变更方法---------
    private void dealIntegrationAndMustData(IDataModel model, IClientViewProxy proxy, String propertyName, int row) {
        // Row-level rules run first, because they may change other flags on the same row before
        // the value is read back for the cascade.
        if (StringUtils.equals("isintegrationfield", propertyName)) {
            dealDataByIsIntegration(model, row);
        } else if (StringUtils.equals("ismustinput", propertyName)) {
            dealDataByMustInput(model, row);
        }
        boolean propertyValue = (boolean) model.getValue(propertyName, row);
        // 字段行不向下找下一级
        if (!Boolean.TRUE.equals(model.getValue("isfield", row))) {
            // The product's required fields for the selected entity object are loaded only when a
            // flag is cleared, so those children keep their flag; ticking passes an empty set.
            Set<String> mustFieldSet = new HashSet<>(16);
            if (!propertyValue) {
                String entityObj = this.getModel().getDataEntity().getString("entityobj.id");
                mustFieldSet = configTplDomainService.getMustFieldsByBizNumber(entityObj);
            }
            checkChildren(model, propertyName, propertyValue, row, mustFieldSet);
        }
        // Parents are checked after children in every case, including field rows.
        checkParent(model, proxy, propertyName, propertyValue, row);
    }

    private void dealDataByMustInput(IDataModel model, int row) {
        // 必填的需要设置成集成
        if ((Boolean) model.getValue("ismustinput", row) && !(Boolean) model.getValue("isintegrationfield", row)) {
            model.setValue("isintegrationfield", Boolean.TRUE, row);
        }
    }

    private void dealDataByIsIntegration(IDataModel model, int row) {
        // On base-data rows, validate-exist always follows the integration flag.
        boolean isIntegration = (boolean) model.getValue("isintegrationfield", row);
        // 基础资料的主数据校验存在与集成保持一致
        if ((boolean) model.getValue("isbasedata", row)) {
            model.setValue("isvalidateexist", isIntegration, row);
        }
        // 只有集成勾选上才能选择必填
        if (!isIntegration) {
            // Clearing integration also clears required, which keeps the rule that required
            // implies integrated.
            model.setValue("ismustinput", Boolean.FALSE, row);
        }
    }
    // endregion

    // region -----获取树形字段数据方法---------
    private void chooseProperties(PropertyChangedArgs args, IDataModel model) {
        // A newly chosen entity builds a fresh tree without old values and fills bizapp from its
        // bizappid; clearing the choice deletes all tree rows.
        DynamicObject bizObj = (DynamicObject) args.getChangeSet()[0].getNewValue();
        if (bizObj != null) {
            setTreeEntryEntity(bizObj, Boolean.FALSE);
            setTreeEntryEntityStatus();
            // 获取所属应用
            model.setValue("bizapp", bizObj.getDynamicObject("bizappid"));
        } else {
            model.deleteEntryData("treeentryentity");
        }
    }

    private void setTreeEntryEntityStatus() {
        // Shows the tree fully expanded and refreshes the grid.
        TreeEntryGrid grid = this.getControl("treeentryentity");
        grid.setCollapse(false);
        this.getView().updateView("treeentryentity");
    }

    /**
     * 设置treeEntryEntity属性
     *
     * @param bizObj   获取属性的实体基础数据
     * @param bindFlag 是否绑定旧值
     */
    protected void setTreeEntryEntity(DynamicObject bizObj, Boolean bindFlag) {
        // The config service fills the business object with the field rows for this entity, and
        // validate-exist is normalized on them before they go into the model.
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        MidTableConfigBo configBo = createMidTableConfigBo(bizObj, dynamicObjectType);
        configService.buildFieldsTreeByEntity(configBo);
        setValidateExist(configBo.getDynamicObjectList());
        if (bindFlag) {
            // The current rows are read before the collection is replaced, so the change check
            // below compares the saved tree with the freshly built one.
            DynamicObjectCollection dynamicObjectCollection =
                this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
            // The service merges old row values into the new structure, and the merged list
            // becomes the new entry collection.
            List<DynamicObject> allDynList = configService.buildEntryByOldValue(dynamicObjectCollection, configBo);
            this.getModel().getDataEntity(true).set("treeentryentity",
                new DynamicObjectCollection(dynamicObjectType, this.getModel().getDataEntity(), allDynList));
            // 如果字段对比之后不一致，就提示
            if (checkChanged(dynamicObjectCollection, configBo.getDynamicObjectList())) {
                this.getView().showMessage(ENTITY_CHANGE_TIP);
            }
        } else {
            // Without binding, the freshly built rows replace the entry as they are.
            this.getModel().getDataEntity(true).set("treeentryentity",
                new DynamicObjectCollection(dynamicObjectType, this.getModel().getDataEntity(),
                    configBo.getDynamicObjectList()));
        }
        this.getView().updateView("treeentryentity");
    }

    /**
     * create MidTableConfigBo
     *
     * @param bizObj            bizObj
     * @param dynamicObjectType dynamicObjectType
     * @return MidTableConfigBo
     */
    protected MidTableConfigBo createMidTableConfigBo(DynamicObject bizObj, DynamicObjectType dynamicObjectType) {
        // Reads the entity's number through the number property that its base-data type names.
        String entityId = bizObj.getString(((BasedataEntityType) bizObj.getDataEntityType()).getNumberProperty());
        MidTableConfigBo configBo = new MidTableConfigBo();
        // Page and entry table are fixed to this template's form and its entry table.
        configBo.setBizEntity(entityId);
        configBo.setPage("hrdi_midtableconfigtpl");
        configBo.setPageEntry("T_HRDI_MIDTABLETPLENTRY");
        configBo.setDynamicObjectType(dynamicObjectType);
        return configBo;
    }

    private Boolean checkChanged(DynamicObjectCollection dynamicObjectCollection,
        List<DynamicObject> newDynamicObjectCollection) {
        // A size difference is logged and is enough to count as a change; with equal sizes, the
        // entitynumber sets are compared.
        if (dynamicObjectCollection.size() != newDynamicObjectCollection.size()) {
            log.error("midtable data change size: old midtbale Size:{}, new midtable Size:{}",
                dynamicObjectCollection.size(), newDynamicObjectCollection.size());
        }
        return dynamicObjectCollection.size() != newDynamicObjectCollection.size()
            || checkFieldChanged(dynamicObjectCollection, newDynamicObjectCollection);

    }

    private Boolean checkFieldChanged(DynamicObjectCollection dynCollection, List<DynamicObject> newDynCollection) {
        // Old rows put true under their entitynumber and new rows overwrite it with false, so any
        // key left true exists only in the old list. For example, old {a,b} and new {a,c} leave b
        // true, and the result is true.
        int size = dynCollection.size() + newDynCollection.size();
        HashMap<String, Boolean> map = new HashMap<>(size);
        dynCollection.forEach(dyc -> setDynamicObject(map, dyc, Boolean.TRUE));
        newDynCollection.forEach(dyc -> setDynamicObject(map, dyc, Boolean.FALSE));
        if (map.entrySet().stream().anyMatch(Map.Entry::getValue)) {
            log.error("midtable different field value:{}", map.entrySet().stream().filter(Map.Entry::getValue)
                .map(Map.Entry::getKey).collect(Collectors.joining(",")));
        }
        return map.entrySet().stream().anyMatch(Map.Entry::getValue);
    }

    private void setDynamicObject(Map<String, Boolean> map, DynamicObject dyc, Boolean flag) {
        // 采用实体编码对比
        String key = dyc.getString("entitynumber");
        map.put(key, flag);
    }

    private void changeTableName(IDataModel model) {
        // 中间表名称展示
        if (model.getValue("entityobj") != null) {
            DynamicObject entityObj = this.getModel().getDataEntity().getDynamicObject("entityobj");
            String tableName = configService.getMidTableName(entityObj.getString("number"));
            this.getModel().setValue("midentitynumber", tableName);
        } else {
            this.getModel().setValue("midentitynumber", null);
        }
    }
    // endregion
}
