/*
 * Drives a wizard-style form for configuring a query API: the user picks a main entity, optionally
 * relates further entities, then chooses query fields, sort fields and filter conditions. Entity
 * metadata is parsed once per change by initQueryInfo and stored as JSON in the page cache. The
 * field pickers, the validators and the save step all read these cached lists. Changing the main
 * entity, a related entity or the query schema triggers confirm dialogs; their answers come back
 * through confirmCallBack, which restores the old value or clears the dependent entries. On save,
 * derived header values and join field names are written, and after the save the domain service
 * persists the query schema.
 */
package kd.hdtc.hrdi.formplugin.web.queryapi.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdi.business.application.external.IHRQueryConfigDomainService;
import kd.hdtc.hrdi.business.common.ServiceFactory;
import kd.hdtc.hrdi.business.domain.queryapi.bo.QueryApiEntityInfoParseBo;
import kd.hdtc.hrdi.business.domain.queryapi.bo.QueryConditionValueBo;
import kd.hdtc.hrdi.common.queryapi.model.QueryEntityModel;
import kd.hdtc.hrdi.common.queryapi.model.QueryFieldModel;
import kd.hdtc.hrdi.common.util.StringValidateUtil;
import kd.hr.hbp.business.service.complexobj.util.DBConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 查询接口配置表单插件
 *
 */
public class QueryApiConfigFormPlugin extends QueryApiConfigBaseCommonFormPlugin implements CellClickListener, BeforeF7SelectListener {
    /**
     * Used only in afterDoOperation, to persist the query schema after a successful "save"
     * operation.
     */
    private final IHRQueryConfigDomainService queryConfigDomainService = ServiceFactory.getService(IHRQueryConfigDomainService.class);

    /**
     * Column keys for the query-field entry. fillQueryFields passes its row values by position, so
     * this order must match the order of the array built there.
     */
    private static final List<String> QUERY_ENTITY_FIELD_LIST = ImmutableList.of("fieldnumber", "fieldname", "fieldalias",
            "fielddescription", "fullfieldnumber", "fieldvaluetype", "fieldtype",
            "comboitemmap", "queryentitynumber", "queryentityname");
    /**
     * Validation messages shown by stepZeroValidate and relEntryNewValidate; each one is appended
     * to a single combined tip rather than shown on its own.
     */
    private final String MAIN_ENTITY_TIP = ResManager.loadKDString("请填写主实体对象。", "QueryApiConfigFormPlugin_9", "hdtc-hrdi-formplugin", new Object[0]);
    private final String NUMBER_TIP = ResManager.loadKDString("请填写API编码。", "QueryApiConfigFormPlugin_10", "hdtc-hrdi-formplugin", new Object[0]);
    private final String NAME_TIP = ResManager.loadKDString("请填写API名称。", "QueryApiConfigFormPlugin_11", "hdtc-hrdi-formplugin", new Object[0]);
    /**
     * Wrapper whose %s receives the concatenated per-row messages built from ENTITY_FIELD_TIP,
     * REL_ENTITY_TIP and REL_ENTITY_FIELD_TIP.
     */
    private final String ENTRY_TIP = ResManager.loadKDString("请填写“多实体关系单据体”的【%s】", "QueryApiConfigFormPlugin_15", "hdtc-hrdi-formplugin", new Object[0]);
    /**
     * Row-level message; %s is the row's seq value, so the numbering the user sees starts at 1.
     */
    private final String ENTITY_FIELD_TIP = ResManager.loadKDString("第%s行：“实体字段”。", "QueryApiConfigFormPlugin_12", "hdtc-hrdi-formplugin", new Object[0]);
    private final String REL_ENTITY_TIP = ResManager.loadKDString("第%s行：“关联实体对象”。", "QueryApiConfigFormPlugin_13", "hdtc-hrdi-formplugin", new Object[0]);
    private final String REL_ENTITY_FIELD_TIP = ResManager.loadKDString("第%s行：“关联实体字段”。", "QueryApiConfigFormPlugin_14", "hdtc-hrdi-formplugin", new Object[0]);
    private final String KSQL_CHANGE_TIP = ResManager.loadKDString("修改查询方案为KSQL，将导致已配置的过滤条件全部清空或者部分清空，是否继续？",
            "QueryApiConfigFormPlugin_5", "hdtc-hrdi-formplugin", new Object[0]);
    /**
     * Duplicate-alias message: %1$s is a comma-joined list of field names, and %2$s is the alias
     * they share.
     */
    private final String FIELD_ALIAS_ERROR = ResManager.loadKDString("参数别名重复:字段（%1$s）的参数别名为“%2$s”。", "QueryApiConfigFormPlugin_16", "hdtc-hrdi-formplugin", new Object[0]);
    private final String FIELD_ALIAS_EMPTY_ERROR = ResManager.loadKDString("第%s行：“参数别名”不能为空。", "QueryApiConfigFormPlugin_17", "hdtc-hrdi-formplugin", new Object[0]);
    /**
     * Column keys for the sort-field entry, in the same positional order as the arrays passed to
     * addRow in fillOrderFields.
     */
    private static final List<String> ORDER_ENTITY_FIELD_LIST = ImmutableList.of("orderfieldnumber", "orderfieldname", "orderfielddescription", "orderrule", "orderfullfieldnumber");

    /**
     * Wires cell clicks on the relation grid (used to fill the field combos), toolbar clicks for
     * adding query and sort fields, the F7 filter for related entities, and the wizard buttons.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid relEntryGrid = this.getView().getControl("relentryentity");
        relEntryGrid.addCellClickListener(this);
        addItemClickListeners("queryfieldtoolbarap");
        addItemClickListeners("orderfieldtoolbarap");
        BasedataEdit rightEntityObjFieldEdit = this.getView().getControl("rightentityobj");
        rightEntityObjFieldEdit.addBeforeF7SelectListener(this);
        addClickListeners("btnnext", "btnprev", "btnupdate", "btnclose");
    }

    /**
     * When the form is opened as a copy, the API number and the published flag are reset, so the
     * copy starts unpublished and must get its own number. The schema check and the metadata parse
     * then rebuild the cached state. The form is finally marked unchanged, because these
     * programmatic writes would otherwise count as user edits.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        getPageCache().put("wizardTabIndex", "0");
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            this.getView().getModel().setValue("queryconfignumber", "");
            this.getView().getModel().setValue("ispublishapi", "0");
        }
        querySchemaHandle();
        initQueryInfo();
        getView().getModel().setDataChanged(false);
    }

    /**
     * Routes model changes to their handlers; a change to "fieldalias" and any other property is
     * ignored here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String propertyName = propertyChangedArgs.getProperty().getName();
        switch (propertyName) {
            case "mainentityobj":
                onMainEntityObjChange(propertyChangedArgs);
                break;
            case "rightentityobj":
                onRightEntityObjChange(propertyChangedArgs);
                break;
            case "requestmethod":
                onQueryMethodChange(propertyChangedArgs);
                break;
            case "queryschema":
                onQuerySchemaChange(propertyChangedArgs);
                break;
            case "fieldalias":
            default:
        }
    }

    /**
     * Acts only when the new schema is "KSQL". If existing filter conditions use detail-entry
     * fields, the user is asked to confirm first, and the answer is handled under
     * "querySchemaChangeConfirmActionId". Otherwise entry fields are removed right away with no
     * prompt, because no condition would be lost.
     */
    private void onQuerySchemaChange(PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        if (ArrayUtils.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = args.getChangeSet()[0];
        String querySchema = (String) changeData.getNewValue();
        if (!StringUtils.equals(querySchema, "KSQL")) {
            return;
        }
        if (queryConditionHasEntryField()) {
            // 判断是否有明细实体类型字段, 给出提示
            this.getView().showConfirm(KSQL_CHANGE_TIP, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("querySchemaChangeConfirmActionId", this));
        } else {
            clearEntryField();
        }
    }

    /**
     * Returns true when any saved filter condition refers to a field whose key is in the cached
     * detail-entry field list written by initQueryInfo.
     */
    private boolean queryConditionHasEntryField() {
        // 所有查询字段中的明细实体类型字段, 供下面判断使用
        Map<String, QueryFieldModel> queryFieldMap = getQueryFieldMap("entryQueryFieldInfoList");
        // 判断已配置的过滤条件是否包含明细实体字段
        QueryConditionValueBo valueBo = new QueryConditionValueBo(getModel().getDataEntity());
        return valueBo.hasEntryFieldCondition(queryFieldMap.keySet());
    }

    /**
     * Value "0" for requestmethod forces every request-entry row to "mulvalue" = "0". Other values
     * leave the rows untouched. The rows are set directly on the data entity.
     */
    private void onQueryMethodChange(PropertyChangedArgs propertyChangedArgs) {
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        if (ArrayUtils.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = changeSet[0];
        String newValue = (String) changeData.getNewValue();
        if (StringUtils.equals("0", newValue)) {
            DynamicObjectCollection requestEntry = getModel().getDataEntity(true).getDynamicObjectCollection("requestentryentity");
            // 请求单据体多行数据设为非列表
            requestEntry.forEach(dyn -> dyn.set("mulvalue", "0"));
        }
    }

    /**
     * Runs for both a new value and a cleared value.
     */
    private void onRightEntityObjChange(PropertyChangedArgs propertyChangedArgs) {
        // 右侧实体对象变化时, 清空右侧实体字段
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        if (ArrayUtils.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = changeSet[0];
        // The old right-entity field belongs to the previous entity, so it is blanked on the
        // changed row only.
        getModel().setValue("rightentityfield", "", changeData.getRowIndex());
        getView().updateView("relentryentity");
        // 关联实体对象变化时(清空时也需要重置), 检查数据库连接, 确定是否要禁用ksql
        querySchemaHandle();
        // 重新查询实体, 更新查询字段
        initQueryInfo();
    }

    /**
     * Decides whether KSQL can be offered. Every related entity must resolve to the same database
     * sharing id as the main entity. Example: main entity on sharing id X and one related entity
     * on Y gives crossDb true, so the schema is forced to "ALGO" and the KSQL radio is disabled.
     * With no related entities the loop never runs and KSQL stays enabled. Without a main entity
     * nothing changes.
     */
    private void querySchemaHandle() {
        String mainEntity = getMainEntity();
        if (StringUtils.isEmpty(mainEntity)) {
            return;
        }
        List<String> relEntityList = getRelEntity();
        boolean crossDb = false;
        DBConfigUtil dbConfigUtil = new DBConfigUtil();
        String mainDbSharingId = getDBConfigSharingId(dbConfigUtil, mainEntity);
        for (String relEntity : relEntityList) {
            if (!StringUtils.equals(mainDbSharingId, getDBConfigSharingId(dbConfigUtil, relEntity))) {
                crossDb = true;
                break;
            }
        }
        if (crossDb) {
            // 跨库时只能使用算法方案
            getModel().setValue("queryschema", "ALGO");
        }
        // KSQL is re-enabled whenever the entities no longer span databases, for example after the
        // last differing related entity is removed.
        getView().setEnable(!crossDb, "radioksql");
        getView().updateView("queryschema");
    }

    /**
     * Memoizes entity-to-sharing-id lookups in the page cache as a JSON map, so repeated schema
     * checks avoid fresh metadata lookups. A missing or empty cached value is looked up again and
     * written back.
     */
    private String getDBConfigSharingId(DBConfigUtil dbConfigUtil, String entity) {
        String dbConfigSharingIdJson = this.getPageCache().get("DBConfigSharingId_cache");
        Map<String, String> dbConfigSharingIdMap;
        if (!StringUtils.isEmpty(dbConfigSharingIdJson)) {
            dbConfigSharingIdMap = SerializationUtils.fromJsonString(dbConfigSharingIdJson, Map.class);
        } else {
            dbConfigSharingIdMap = new HashMap<>(16);
        }
        String dbConfigSharingId = dbConfigSharingIdMap.get(entity);
        if (StringUtils.isEmpty(dbConfigSharingId)) {
            String dbRouteKey = MetadataUtils.getMainEntityType(entity).getDBRouteKey();
            dbConfigSharingId = dbConfigUtil.getDBConfigSharingId(dbRouteKey);
            dbConfigSharingIdMap.put(entity, dbConfigSharingId);
            this.getPageCache().put("DBConfigSharingId_cache", SerializationUtils.toJsonString(dbConfigSharingIdMap));
        }
        return dbConfigSharingId;
    }

    /**
     * Returns the main entity's id, which the metadata lookups use as the entity key, or "" when
     * no main entity is chosen.
     */
    private String getMainEntity() {
        DynamicObject mainEntityDyn = getModel().getDataEntity().getDynamicObject("mainentityobj");
        if (mainEntityDyn == null) {
            return "";
        }
        return mainEntityDyn.getString("id");
    }

    /**
     * Collects the ids of related entities, skipping rows where no right entity has been selected
     * yet.
     */
    private List<String> getRelEntity() {
        DynamicObjectCollection relEntry = getModel().getDataEntity(true).getDynamicObjectCollection("relentryentity");
        return relEntry.stream().filter(relDyn -> relDyn.get("rightentityobj") != null).map(relDyn -> relDyn.getString("rightentityobj.id")).collect(Collectors.toList());
    }

    /**
     * 主实体对象变化事件
     *
     * @param propertyChangedArgs 属性变化参数
     */
    private void onMainEntityObjChange(PropertyChangedArgs propertyChangedArgs) {
        // Only the first change entry is read; mainentityobj is a header field, so one entry is
        // expected.
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        if (ArrayUtils.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        DynamicObject oldMainEntityObj = (DynamicObject) changeData.getOldValue();
        // A replaced value would invalidate the relations and fields built for the old entity, so
        // the change is only applied after the confirm callback. The old id is cached so that a
        // Cancel can put it back.
        if (oldMainEntityObj != null) {
            // 切换主实体对象前面有填值
            this.getView().showConfirm(ResManager.loadKDString("修改主实体对象将导致“多实体关系”分录及相关配置被清空。是否继续？", "QueryApiConfigFormPlugin_3",
                    "hdtc-hrdi-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("mainEntityObjChangeConfirmActionId", this));
            // 存储旧的主实体对象
            this.getPageCache().put("oldMainEntityObjId", oldMainEntityObj.getString("id"));
        } else {
            // 切换主实体之前是没有值的, 这种情况下是一开始填写主实体对象导致的, 正常处理, 根据选择的实体关联实体字段
            doQueryEntityHandle();
            // A first-time selection has nothing dependent to clear, so metadata is parsed and the
            // fields are filled immediately.
            initQueryInfo();
        }
    }

    /**
     * Sets the configuration type from the kind of main entity. A plain entity becomes type "1"
     * with an empty number. A query entity becomes type "2", uses its own id as the number, and
     * gets its join relations copied into the relation entry.
     */
    private void doQueryEntityHandle() {
        DynamicObject mainEntity = (DynamicObject) getModel().getValue("mainentityobj");
        if (mainEntity == null) {
            return;
        }
        String newEntity = mainEntity.getString("id");
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(newEntity);
        if (!(mainEntityType instanceof QueryEntityType)) {
            // 主实体类型不是查询实体, 将查询方案类型设为"多实体"
            getModel().setValue("queryconfigtype", "1");
            getModel().setValue("queryconfignumber", "");
            return;
        }
        QueryEntityType queryEntityType = (QueryEntityType) mainEntityType;
        // 查询实体: 设置查询方案类型及编码
        commonFieldHandleByQueryEntity(newEntity);
        // 处理关联实体
        buildRelEntryByQueryEntity(queryEntityType);
    }

    private void commonFieldHandleByQueryEntity(String newEntity) {
        getModel().setValue("queryconfigtype", "2");
        getModel().setValue("queryconfignumber", newEntity);
    }

    /**
     * Produces one relation row per join-condition row across all relations, with one running
     * index. Example: relations with 2 and 1 condition rows give rows 0, 1 and 2. All rows are
     * then created in one batch inside the model's init mode, and the grid is refreshed
     * explicitly.
     */
    private void buildRelEntryByQueryEntity(QueryEntityType queryEntityType) {
        List<QuerySourceJoinRelation> joinRelationList = queryEntityType.getJoinRelations();
        TableValueSetter tableValueSetter = new TableValueSetter();
        AtomicInteger index = new AtomicInteger();
        joinRelationList.forEach(relation -> relation.getCondition().forEach(qsConditionRow -> {
            buildEntryValueSetter(tableValueSetter, relation, qsConditionRow, index.get());
            index.getAndIncrement();
        }));
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        getModel().beginInit();
        // 根据构建的多值批量新增分录行
        model.batchCreateNewEntryRow("relentryentity", tableValueSetter);
        getModel().endInit();
        getView().updateView("relentryentity");
    }

    /**
     * The left and right field name columns get the raw item text for now. On save,
     * setAppIdAndEntityFieldName replaces them with display names when the cached field list
     * contains the full field number. The operator is always "=".
     */
    private void buildEntryValueSetter(TableValueSetter tableValueSetter, QuerySourceJoinRelation relation,
                                       QSConditionRow qsConditionRow, int index) {
        tableValueSetter.set("leftentityobj", relation.getEntityNumber(), index);
        tableValueSetter.set("leftentityfield", qsConditionRow.getLeftItem().toString(), index);
        tableValueSetter.set("leftentityfieldname", qsConditionRow.getLeftItem().toString(), index);
        tableValueSetter.set("logicalrel", "=", index);
        tableValueSetter.set("rightentityobj", relation.getRelEntityNumber(), index);
        tableValueSetter.set("rightentityfield", qsConditionRow.getRightItem().toString(), index);
        tableValueSetter.set("rightentityfieldname", qsConditionRow.getRightItem().toString(), index);
    }

    /**
     * The current wizard tab index is read from the page cache. Only "next" on tabs 0 and 1 is
     * validated, and a validator that cancels the event keeps the user on the current tab.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        String tabIndex = getPageCache().get("wizardTabIndex");
        if ("btnnext".equals(key) && "0".equals(tabIndex)) {
            nextStepValidate(tabIndex, evt);
        } else if ("btnnext".equals(key) && "1".equals(tabIndex)) {
            nextStepValidate(tabIndex, evt);
        }
    }

    /**
     * Runs only when no beforeClick cancelled the click: "next" moves the wizard one step on,
     * "prev" one step back, never below step 0.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        int tabIndex = Integer.parseInt(getPageCache().get("wizardTabIndex"));
        if ("btnnext".equals(key)) {
            getPageCache().put("wizardTabIndex", String.valueOf(tabIndex + 1));
        } else if ("btnprev".equals(key)) {
            getPageCache().put("wizardTabIndex", String.valueOf(Math.max(0, tabIndex - 1)));
        }
    }

    /**
     * Parses the current main entity and its relations into entity models. The results are cached
     * as JSON under six keys that the pickers, validators and field lookups read later. Query and
     * sort rows that no longer match are pruned. For a query entity, the query entry is then
     * rebuilt from its visible fields. Callers run this after any change to the main or related
     * entities, so the cache always reflects the current relations.
     */
    private void initQueryInfo() {
        // 处理查询字段内容
        DynamicObject mainEntity = (DynamicObject) getModel().getValue("mainentityobj");
        if (mainEntity == null) {
            // 主实体为null时不处理
            return;
        }
        QueryApiEntityInfoParseBo queryApiEntityInfoParseBo = new QueryApiEntityInfoParseBo(this.getModel().getDataEntity(true));
        QueryEntityType queryEntityType = queryApiEntityInfoParseBo.getQueryEntityType();
        List<QueryEntityModel> queryEntityModelList = queryApiEntityInfoParseBo.getQueryEntityModelList(queryEntityType);
        // 查询所有的查询实体信息存入缓存
        this.getPageCache().put("allQueryEntityInfoList", JSONObject.toJSONString(queryEntityModelList));
        // 查询所有属性存入缓存
        this.getPageCache().put("allQueryFieldInfoList", JSONObject.toJSONString(queryApiEntityInfoParseBo.getQueryFieldModelList()));
        // 查询所有主表属性存入缓存
        this.getPageCache().put("headQueryFieldInfoList", JSONObject.toJSONString(queryApiEntityInfoParseBo.getHeadQueryFieldModelList()));
        // 查询所有明细属性存入缓存
        this.getPageCache().put("entryQueryFieldInfoList", JSONObject.toJSONString(queryApiEntityInfoParseBo.getEntryQueryFieldModelList()));
        //查询所有实体的字段树节点存入缓存
        this.getPageCache().put("allQueryFieldTreeNodeMap", JSONObject.toJSONString(queryApiEntityInfoParseBo.getEntityNumberAndFieldTreeNodeListMap()));
        //查询所有主表字段存入缓存
        this.getPageCache().put("headQueryFieldTreeNodeMap", JSONObject.toJSONString(queryApiEntityInfoParseBo.getEntityAndHeadFieldTreeNodeListMap()));
        // Pruning comes before the refill, so that for non-query main entities rows from entities
        // that are still present survive.
        deleteQueryEntryEntityCollection(queryEntityModelList);
        // 当前带出查询字段
        fillQueryFieldByQueryEntity(queryEntityType);
    }

    private void nextStepValidate(String step, BeforeClickEvent evt) {
        switch (step) {
            case "0":
                stepZeroValidate(evt);
                break;
            case "1":
                stepOneValidate(evt);
                break;
            default:
        }
    }

    /**
     * Runs the query-field checks first. It then requires at least one sort row when "add sort
     * field" is on. Either failure cancels the navigation.
     */
    private void stepOneValidate(BeforeClickEvent evt) {
        // 校验查询字段
        queryEntryEntityValidate(evt);

        // 校验排序字段
        boolean addOrderField = this.getModel().getDataEntity().getBoolean("addorderfield");
        DynamicObjectCollection orderEntryEntity = this.getModel().getEntryEntity("orderentryentity");
        if (addOrderField && CollectionUtils.isEmpty(orderEntryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("当“添加排序字段”为“是”时，“排序字段”分录不能为空。", "QueryApiConfigFormPlugin_8", "hdtc-hrdi-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Cancels when no query fields exist. It then collects every alias problem into one message:
     * an empty alias reports the row's seq, an alias with disallowed characters is reported once,
     * and an alias shared by several rows lists their names. Example: two rows named A and B, both
     * with alias "code", give the message "A,B" with "code".
     */
    private void queryEntryEntityValidate(BeforeClickEvent evt) {
        // 查询字段校验是否未配置
        DynamicObjectCollection queryEntryEntity = this.getModel().getEntryEntity("queryentryentity");
        if (CollectionUtils.isEmpty(queryEntryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("请配置查询字段。", "QueryApiConfigFormPlugin_7", "hdtc-hrdi-formplugin", new Object[0]));
            evt.setCancel(true);
        }
        StringBuilder msgBuilder = new StringBuilder();

        // 校验字段参数别名
        Map<String, List<DynamicObject>> fieldAliasMap = new HashMap<>(16);
        queryEntryEntity.forEach(dyn -> {
            String fieldAlias = dyn.getString("fieldalias");
            if (StringUtils.isEmpty(fieldAlias)) {
                String msg = String.format(Locale.ROOT, FIELD_ALIAS_EMPTY_ERROR, dyn.get("seq"));
                msgBuilder.append(msg).append(";");
            } else {
                // The rows are grouped by alias, so a duplicate is detected by group size rather
                // than by comparing pairs.
                List<DynamicObject> entryDynList = fieldAliasMap.getOrDefault(fieldAlias, new ArrayList<>(10));
                entryDynList.add(dyn);
                fieldAliasMap.put(fieldAlias, entryDynList);
            }
        });
        fieldAliasMap.forEach((alias, fieldDynList) -> {
            if (StringValidateUtil.containsSpecialCharacter(alias)) {
                String msg = String.format(Locale.ROOT,
                        ResManager.loadKDString("查询字段参数别名“%s”不能包含中文或除下划线外的特殊符号，请修正。", "QueryApiConfigFormPlugin_6",
                                "hdtc-hrdi-formplugin", new Object[0]),
                        alias);
                msgBuilder.append(msg);
            }
            // Unique aliases stop here, after the character check, because a single row cannot be
            // a duplicate.
            if (fieldDynList.size() <= 1) {
                return;
            }
            List<String> fieldNameList = fieldDynList.stream().map(dyn -> dyn.getString("fieldname")).collect(Collectors.toList());
            String fieldNames = String.join(",", fieldNameList);
            String msg = String.format(Locale.ROOT, FIELD_ALIAS_ERROR, fieldNames, alias);
            msgBuilder.append(msg).append(";");
        });
        String errorMsg = msgBuilder.toString();
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            evt.setCancel(true);
        }
    }

    /**
     * Checks the header number, name and main entity, then every relation row's left field, right
     * entity and right field. Example: row 2 missing only its right field adds "第2行：“关联实体字段”。"
     * inside the ENTRY_TIP wrapper. Everything is shown as one notification, and the event is
     * cancelled if anything was missing.
     */
    private void stepZeroValidate(BeforeClickEvent evt) {
        DynamicObject queryApiDyn = getModel().getDataEntity();
        DynamicObject mainEntityObj = queryApiDyn.getDynamicObject("mainentityobj");
        StringBuilder errorInfo = new StringBuilder();
        if (StringUtils.isEmpty(queryApiDyn.getString("number"))) {
            errorInfo.append(NUMBER_TIP);
        }
        if (StringUtils.isEmpty(queryApiDyn.getString("name"))) {
            errorInfo.append(NAME_TIP);
        }
        if (mainEntityObj == null) {
            errorInfo.append(MAIN_ENTITY_TIP);
        }
        DynamicObjectCollection relEntryEntity = getModel().getEntryEntity("relentryentity");
        StringBuilder entryTip = new StringBuilder();
        relEntryEntity.forEach(relDyn -> {
            String leftField = relDyn.getString("leftentityfield");
            DynamicObject rightObj = relDyn.getDynamicObject("rightentityobj");
            String rightField = relDyn.getString("rightentityfield");
            int seq = relDyn.getInt("seq");
            if (StringUtils.isEmpty(leftField)) {
                entryTip.append(String.format(Locale.ROOT, ENTITY_FIELD_TIP, seq));
            }
            if (rightObj == null) {
                entryTip.append(String.format(Locale.ROOT, REL_ENTITY_TIP, seq));
            }
            if (StringUtils.isEmpty(rightField)) {
                entryTip.append(String.format(Locale.ROOT, REL_ENTITY_FIELD_TIP, seq));
            }
        });
        if (StringUtils.isNotEmpty(entryTip.toString())) {
            String entryTipInfo = String.format(Locale.ROOT, ENTRY_TIP, entryTip.toString());
            errorInfo.append(entryTipInfo);
        }
        if (StringUtils.isNotEmpty(errorInfo.toString())) {
            this.getView().showTipNotification(errorInfo.toString());
            evt.setCancel(true);
        }
    }

    /**
     * Removes query rows whose entity is no longer among the parsed entities, and sort rows whose
     * full field number is no longer a known field. Indices are gathered in ascending order and
     * deleted in one call, so no deletion shifts an index still being scanned.
     */
    private void deleteQueryEntryEntityCollection(List<QueryEntityModel> queryEntityModelList) {
        // 查询分录主键为查询实体
        Set<String> entityNumberSet = queryEntityModelList.stream().map(QueryEntityModel::getEntityNumber)
                .collect(Collectors.toSet());
        DynamicObjectCollection queryEntryEntity = getModel().getEntryEntity("queryentryentity");
        // 需要删除的行号
        List<Integer> needDelIdxList = Lists.newArrayListWithExpectedSize(16);
        for (int i = 0; i < queryEntryEntity.size(); i++) {
            String entityNumber = queryEntryEntity.get(i).getString("queryentitynumber");
            if (!entityNumberSet.contains(entityNumber)) {
                // 记录需要删除的行号
                needDelIdxList.add(i);
            }
        }
        deleteEntryEntityRows(needDelIdxList, "queryentryentity");
        // 查询排序字段
        DynamicObjectCollection orderDynColl = getModel().getEntryEntity("orderentryentity");
        // 所有的查询字段<fullFieldNumber, QueryFieldModel>
        Map<String, QueryFieldModel> allQueryFieldInfoMap = getAllQueryFieldInfoMap();
        needDelIdxList = Lists.newArrayListWithExpectedSize(16);
        for (int i = 0; i < orderDynColl.size(); i++) {
            String orderFullNumber = orderDynColl.get(i).getString("orderfullfieldnumber");
            // fullName精确匹配
            QueryFieldModel queryFieldModel = allQueryFieldInfoMap.get(orderFullNumber);
            if (queryFieldModel == null) {
                // 记录需要删除的行号
                needDelIdxList.add(i);
            }
        }
        deleteEntryEntityRows(needDelIdxList, "orderentryentity");
    }

    /**
     * 移除分录行
     *
     * @param needDelIdxList 需要删除的行索引顺序，集合
     * @param entryEntityKey 分录实体标识
     */
    private void deleteEntryEntityRows(List<Integer> needDelIdxList, String entryEntityKey) {
        if (CollectionUtils.isNotEmpty(needDelIdxList)) {
            int[] needDelIdxs = new int[needDelIdxList.size()];
            for (int i = 0; i < needDelIdxs.length; i++) {
                needDelIdxs[i] = needDelIdxList.get(i);
            }
            getModel().deleteEntryRows(entryEntityKey, needDelIdxs);
        }
    }

    /**
     * Null means the main entity is not a query entity; the user then picks the fields manually,
     * and existing rows are kept.
     */
    private void fillQueryFieldByQueryEntity(QueryEntityType queryEntityType) {
        if (queryEntityType == null) {
            return;
        }
        // 所有的查询字段<fullFieldNumber, QueryFieldModel>
        Map<String, QueryFieldModel> allQueryFieldInfoMap = getAllQueryFieldMap();

        // 查询实体的可见字段
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        List<QueryFieldModel> queryFieldModelList = new ArrayList<>(10);
        selectFields.forEach(field -> {
            // field.getAlias()返回全字段名称
            QueryFieldModel queryFieldModel = allQueryFieldInfoMap.get(field.getAlias());
            if (queryFieldModel != null) {
                queryFieldModelList.add(queryFieldModel);
            }
        });
        buildQueryFieldEntry(queryFieldModelList);
    }

    /**
     * Replaces the whole query entry with one row per model. The alias is derived by
     * getFieldAlias. Combo items are stored as a JSON array, or "" when there are none. Clearing
     * happens inside the init block, so old and new rows are never mixed.
     */
    private void buildQueryFieldEntry(List<QueryFieldModel> queryFieldModelList) {
        TableValueSetter valueSetter = new TableValueSetter();
        int index = 0;
        for (QueryFieldModel queryFieldModel : queryFieldModelList) {
            String fieldAlias = getFieldAlias(queryFieldModel.getQueryFieldNumber());
            String comboItem = CollectionUtils.isEmpty(queryFieldModel.getComboItemList()) ? ""
                    : JSONObject.toJSONString(queryFieldModel.getComboItemList());
            valueSetter.set("fieldnumber", queryFieldModel.getQueryFieldNumber(), index);
            valueSetter.set("fieldname", queryFieldModel.getFieldName(), index);
            valueSetter.set("fieldalias", fieldAlias, index);
            // 字段描述与字段名称同步
            valueSetter.set("fielddescription", queryFieldModel.getFieldName(), index);
            valueSetter.set("fullfieldnumber", queryFieldModel.getFullFieldNumber(), index);
            valueSetter.set("fieldvaluetype", queryFieldModel.getValueType(), index);
            valueSetter.set("fieldtype", queryFieldModel.getFieldType(), index);
            valueSetter.set("comboitemmap", comboItem, index);
            valueSetter.set("queryentitynumber", queryFieldModel.getEntityNumber(), index);
            valueSetter.set("queryentityname", queryFieldModel.getEntityName(), index);
            index++;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        model.getDataEntity(true).getDynamicObjectCollection("queryentryentity").clear();
        model.batchCreateNewEntryRow("queryentryentity", valueSetter);
        model.endInit();
        this.getView().updateView("queryentryentity");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "rightentityobj")) {
            Set<String> entryObjIdSet = Sets.newHashSetWithExpectedSize(16);
            // 已选择实体对象过滤, 主实体
            DynamicObject mainEntityObj = this.getModel().getDataEntity().getDynamicObject("mainentityobj");
            if (mainEntityObj != null) {
                entryObjIdSet.add(mainEntityObj.getString("id"));
            }
            // 分录
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("relentryentity");
            for (DynamicObject dynObj : dynColl) {
                DynamicObject leftEntryObj = dynObj.getDynamicObject("leftentityobj");
                if (leftEntryObj != null) {
                    entryObjIdSet.add(leftEntryObj.getString("id"));
                }
                DynamicObject rightEntryObj = dynObj.getDynamicObject("rightentityobj");
                if (rightEntryObj != null) {
                    entryObjIdSet.add(rightEntryObj.getString("id"));
                }
            }
            if (CollectionUtils.isNotEmpty(entryObjIdSet)) {
                // 排除已选择的实体对象
                QFilter entityObjIdFilter = new QFilter("id", "not in", entryObjIdSet);
                beforeF7SelectEvent.addCustomQFilter(entityObjIdFilter);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 额外处理操作按钮
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (operateKey.equals("rel_newentry")) {
            relEntryNewValidate(args);
        } else if (operateKey.equals("rel_deleteentry")) {
            relEntryDeleteHandle(args);
        } else if ("save".equals(operateKey)) {
            // 设置应用及关联实体字段名称
            setAppIdAndEntityFieldName();
        }
    }

    /**
     * 1. 将主实体对象上的应用赋值给"bizapp"
     * 2. 关联实体分录中, 给左实体字段和右实体字段赋值fieldname
     */
    private void setAppIdAndEntityFieldName() {
        DynamicObject entityObj = getModel().getDataEntity().getDynamicObject("mainentityobj");
        DynamicObjectCollection dynColl = getModel().getEntryEntity("relentryentity");
        DynamicObject queryApiConfig = getModel().getDataEntity(true);
        if (entityObj != null) {
            // 应用
            queryApiConfig.set("bizapp", entityObj.getDynamicObject("bizappid"));
            String newEntity = entityObj.getString("id");
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(newEntity);
            // 查询方案类型设置
            if (!(mainEntityType instanceof QueryEntityType)) {
                // 主实体类型不是查询实体
                if (CollectionUtils.isEmpty(dynColl)) {
                    // 单实体对象
                    queryApiConfig.set("queryconfigtype", "0");
                } else {
                    // 多实体对象
                    queryApiConfig.set("queryconfigtype", "1");
                }
            }
        }
        // 所有的查询字段<fullFieldNumber, QueryFieldModel>
        Map<String, QueryFieldModel> allQueryFieldInfoMap = getAllQueryFieldInfoMap();
        dynColl.forEach(dyn -> {
            DynamicObject leftEntityObj = dyn.getDynamicObject("leftentityobj");
            String leftEntityField = dyn.getString("leftentityfield");
            DynamicObject rightEntityObj = dyn.getDynamicObject("rightentityobj");
            String rightEntityField = dyn.getString("rightentityfield");
            if (leftEntityObj != null && rightEntityObj != null) {
                // 左实体字段
                String leftFullFieldNumber = leftEntityObj.getString("number") + "." + leftEntityField;
                QueryFieldModel leftQueryFieldModel = allQueryFieldInfoMap.get(leftFullFieldNumber);
                if (leftQueryFieldModel != null) {
                    dyn.set("leftentityfieldname", leftQueryFieldModel.getFieldName());
                }
                // 右实体字段
                String rightFullFieldNumber = rightEntityObj.getString("number") + "." + rightEntityField;
                QueryFieldModel rightQueryFieldModel = allQueryFieldInfoMap.get(rightFullFieldNumber);
                if (rightQueryFieldModel != null) {
                    dyn.set("rightentityfieldname", rightQueryFieldModel.getFieldName());
                }
            }
        });
    }

    /**
     * Deleting the first row cannot go through as a normal delete. The delete is cancelled and a
     * confirm is shown; a Yes clears all relation-dependent data. If row 0 is not among the
     * selected rows, the platform delete proceeds unchanged.
     */
    private void relEntryDeleteHandle(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity("relentryentity");
        EntryGrid entryGrid = this.getView().getControl("relentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (dynColl.size() <= 0 || selectRows.length <= 0) {
            return;
        }
        // 如果选中了首行, 则清除所有的关联实体分录行
        for (int idx : selectRows) {
            // 选中了首行
            if (idx == 0) {
                // 给出确认框
                this.getView().showConfirm(ResManager.loadKDString("删除首行，将同时删除所有“多实体关系”分录，是否继续？",
                                "QueryApiConfigFormPlugin_2", "hdtc-hrdi-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener("rel_deleteentry", this));
                // 取消本次删除动作
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Dispatches the three confirm dialogs by callback id. Deleting the first relation row clears
     * everything on Yes. A main-entity change either restores the cached old id or clears and
     * rebuilds. A schema change either reverts to "ALGO" or strips the detail-entry fields.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "rel_deleteentry")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            clearAllEntryEntity();
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "mainEntityObjChangeConfirmActionId")) {
            // 处理主实体变化的确认控件回调
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                // 选择取消, 恢复原始数据
                String oldMainEntityObjId = getPageCache().get("oldMainEntityObjId");
                // 将原始的查询实体带回
                this.getModel().beginInit();
                // The restore runs inside the model's init mode, and the view is refreshed
                // explicitly afterward so the old entity shows again.
                getModel().setValue("mainentityobj", oldMainEntityObjId);
                this.getModel().endInit();
                this.getView().updateView("mainentityobj");
            } else {
                // 选择继续, 清空相关分录, 处理新实体字段
                clearAllEntryEntity();
                // 切换主实体之前是有值的, 这种情况下是需要清空其他分录的
                doQueryEntityHandle();
                initQueryInfo();
            }
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "querySchemaChangeConfirmActionId")) {
            // 查询方案变化的确认控件回调
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                // 选择取消, 恢复原始数据, 算法模型
                this.getModel().beginInit();
                // "ALGO" is the only alternative schema, so Cancel puts that value back rather
                // than reading a cached old value.
                getModel().setValue("queryschema", "ALGO");
                this.getModel().endInit();
                this.getView().updateView("queryschema");
            } else {
                // 选择继续, 清空包含明细实体字段的过滤条件
                clearEntryField();
            }
        }
    }

    /**
     * Uses the keys of the cached detail-entry field map to drop those fields from the query entry
     * and from the saved conditions.
     */
    private void clearEntryField() {
        // 所有查询字段中的明细实体类型字段, 供下面判断使用
        Map<String, QueryFieldModel> queryFieldMap = getQueryFieldMap("entryQueryFieldInfoList");
        Set<String> entryFieldSet = queryFieldMap.keySet();
        // 删除查询字段中已有的明细实体类型字段
        clearQueryFieldEntryField(entryFieldSet);
        // 清空包含明细实体字段的过滤条件
        clearConditionEntryField(entryFieldSet);
    }

    /**
     * The conditions are held as JSON in the big-text field "conditionvalue"; they are parsed,
     * pruned, and written back as a whole.
     */
    private void clearConditionEntryField(Set<String> entryFieldSet) {
        QueryConditionValueBo valueBo = new QueryConditionValueBo(getModel().getDataEntity());
        // 清空包含明细实体字段的过滤条件
        valueBo.clearEntryField(entryFieldSet);
        // 重新设置调整后的条件字段值
        DynamicObjectUtils.setBigText(getModel().getDataEntity(), "conditionvalue", valueBo.getConditionValueJsonData());
    }

    /**
     * Matches rows on "fieldnumber". The row index is seq minus 1, because seq is 1-based: seq 3
     * is index 2. Nothing is deleted when no row matches.
     */
    private void clearQueryFieldEntryField(Set<String> entryFieldSet) {
        DynamicObjectCollection dynColl = getModel().getEntryEntity("queryentryentity");
        List<Integer> selectRowList = new ArrayList<>(10);
        for (DynamicObject queryFieldDyn : dynColl) {
            // 判断是否明细实体类型字段
            if (entryFieldSet.contains(queryFieldDyn.getString("fieldnumber"))) {
                selectRowList.add(queryFieldDyn.getInt("seq") - 1);
            }
        }
        if (CollectionUtils.isEmpty(selectRowList)) {
            return;
        }
        int index = 0;
        int[] selectRows = new int[selectRowList.size()];
        for (Integer row : selectRowList) {
            selectRows[index++] = row;
        }
        getModel().deleteEntryRows("queryentryentity", selectRows);
    }

    /**
     * Clears the relation, query and sort entries and the filter conditions. KSQL is re-enabled,
     * because with no related entities the configuration cannot span databases.
     */
    private void clearAllEntryEntity() {
        // 关联实体
        clearEntryEntity("relentryentity");
        // 查询字段
        clearEntryEntity("queryentryentity");
        // 排序字段
        clearEntryEntity("orderentryentity");
        // 高级过滤条件
        DynamicObjectUtils.setBigText(getModel().getDataEntity(), "conditionvalue", "");
        getView().setEnable(true, "radioksql");
    }

    /**
     * Builds the index array 0..n-1 for every row; an empty entry passes an empty array.
     */
    private void clearEntryEntity(String entryEntityKey) {
        DynamicObjectCollection dynColl = getModel().getEntryEntity(entryEntityKey);
        int[] selectRows = new int[dynColl.size()];
        for (int i = 0; i < dynColl.size(); i++) {
            selectRows[i] = i;
        }
        getModel().deleteEntryRows(entryEntityKey, selectRows);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("rel_newentry")) {
            // 将主实体对象赋值到表格中, 方便使用
            DynamicObjectCollection dynColl = getModel().getEntryEntity("relentryentity");
            if (dynColl.size() > 0) {
                DynamicObject mainEntityObj = getModel().getDataEntity().getDynamicObject("mainentityobj");
                dynColl.get(dynColl.size() - 1).set("leftentityobj", mainEntityObj);
                getModel().beginInit();
                this.getModel().setValue("relentryentity", dynColl);
                getModel().endInit();
                getView().updateView("relentryentity");
            }
        } else if (operateKey.equals("save") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 保存查询方案
            queryConfigDomainService.saveQuerySchema(this.getModel().getDataEntity());
        } else if (operateKey.equals("rel_deleteentry")) {
            // 删除关联实体后, 重新判断查询方案
            querySchemaHandle();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 查询字段、排序字段的添加按钮事件
        // 选择查询字段
        String itemKey = evt.getItemKey();
        // 所有的查询字段<实体全编码, List<字段树节点信息>>
        Map<String, List<TreeNode>> queryFieldTreeNodeMap = getQueryFieldTreeNodeMap("allQueryFieldTreeNodeMap");
        if ( isKsqlQuerySchema()) {
            // 如果是ksql方式, 只能选择主表中的字段
            queryFieldTreeNodeMap = getQueryFieldTreeNodeMap("headQueryFieldTreeNodeMap");
        }
        if ("btn_queryfield_new".equals(itemKey)) {
            showQuerySelectFieldForm(getAllQueryEntityModelList(), queryFieldTreeNodeMap, itemKey, initAndGetSelectFullFieldNumberSet("queryentryentity"));
        } else if ("btn_order_new".equals(itemKey)) {
            showQuerySelectFieldForm(getAllQueryEntityModelList(), queryFieldTreeNodeMap, itemKey, initAndGetSelectFullFieldNumberSet("orderentryentity"));
        }
    }

    /**
     * 初始化查询字段分录中选中的字段到缓存，返回查询字段分录中选中的字段集合
     *
     * @param entryEntity 新增的分录
     * @return 查询字段分录中选中的字段集合
     */
    protected Set<String> initAndGetSelectFullFieldNumberSet(String entryEntity) {
        String selectFieldKey = "selectQueryFieldSet";
        String fieldName = "fullfieldnumber";
        if (entryEntity.equals("orderentryentity")) {
            selectFieldKey = "selectOrderFieldSet";
            fieldName = "orderfullfieldnumber";
        }
        // 查询字段分录中选中的字段集合
        Set<String> selectQueryFieldSet = Sets.newLinkedHashSetWithExpectedSize(16);
        // 获取分录中已选的字段
        DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity(entryEntity);
        for (DynamicObject entry : entryEntityCollection) {
            // 字段全路径
            selectQueryFieldSet.add(entry.getString(fieldName));
        }
        // 存入缓存, 供确定选择的字段时使用
        getPageCache().put(selectFieldKey, JSONObject.toJSONString(selectQueryFieldSet));
        return selectQueryFieldSet;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 选择字段面板返回以逗号分隔的字段全编码
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("btn_queryfield_new")) {
            fillQueryFields((String) closedCallBackEvent.getReturnData());
        } else if (actionId.equals("btn_order_new")) {
            fillOrderFields((String) closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "leftentityfield")) {
            setFieldComboItems("leftentityobj", fieldKey);
        } else if (HRStringUtils.equals(fieldKey, "rightentityfield")) {
            setFieldComboItems("rightentityobj", fieldKey);
        }
    }

    /**
     * A double click is handled like a single click, so the combo is filled either way.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        cellClick(cellClickEvent);
    }

    /**
     * Opens the multi-select picker as a modal. It receives the tree map and the entity list as
     * JSON, and the already chosen full field numbers as a comma-joined "nodeids". Only the sort
     * picker gets its own caption.
     */
    private void showQuerySelectFieldForm(List<QueryEntityModel> queryEntityModelList,
                                          Map<String, List<TreeNode>> entityNumberAndQueryFieldListMap, String actionId,
                                          Set<String> selectFullFieldNumberSet) {
        // 通用选择字段
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrdi_queryfieldf7");
        showParameter.getCustomParams().put("queryFieldList", JSONObject.toJSONString(entityNumberAndQueryFieldListMap));
        showParameter.getCustomParams().put("queryEntityList", JSONObject.toJSONString(queryEntityModelList));
        // 是否多选的标识
        showParameter.getCustomParams().put("ismulti", "true");
        showParameter.getCustomParams().put("nodeids", String.join(",", selectFullFieldNumberSet));
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("btn_order_new".equals(actionId)) {
            String caption = ResManager.loadKDString(
                    "排序字段选择",
                    "QueryApiConfigFormPlugin_4",
                    "hdtc-hrdi-formplugin", new Object[0]);
            showParameter.setCaption(caption);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Cancels adding a relation row when no main entity is set, or when 10 rows already exist; at
     * 9 rows one more is still allowed. Both checks run, so both messages can appear.
     */
    private void relEntryNewValidate(BeforeDoOperationEventArgs args) {
        DynamicObject mainEntityObj = getModel().getDataEntity().getDynamicObject("mainentityobj");
        if (mainEntityObj == null) {
            args.setCancel(true);
            this.getView().showErrorNotification(MAIN_ENTITY_TIP);
        }
        DynamicObjectCollection dynColl = getModel().getEntryEntity("relentryentity");
        // 限制分录最大行数为10
        if (dynColl.size() >= 10) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("每个分录最多只能添加10条实体关系，无法再增加。",
                    "QueryApiConfigFormPlugin_1", "hdtc-hrdi-formplugin", new Object[0]));
        }
    }

    /**
     * Treats the returned list as the complete new selection. New fields become rows with rule
     * "asc". Fields that are missing, complex or already chosen are skipped. Rows not in the list
     * are then deleted. Example: rows A and B with the return "B,C" add C, keep B and remove A.
     */
    private void fillOrderFields(String selectFullFieldNumbers) {
        if (StringUtils.isEmpty(selectFullFieldNumbers)) {
            return;
        }

        // 所有的查询字段<fullFieldNumber, QueryFieldModel>
        Map<String, QueryFieldModel> allQueryFieldInfoMap = getAllQueryFieldInfoMap();
        String[] fullFieldNumbers = selectFullFieldNumbers.split(",");
        TableValueSetter vs = generateTableValueSetter(ORDER_ENTITY_FIELD_LIST);
        // 选中的查询字段
        Set<String> selectOrderFieldSet = getSelectFullFieldNumberSet("selectOrderFieldSet");
        for (String fullFieldNumber : fullFieldNumbers) {
            QueryFieldModel queryFieldModel = allQueryFieldInfoMap.get(fullFieldNumber);
            // 排除不存在的字段(由于切换实体/右实体字段)
            if (queryFieldModel == null) {
                continue;
            }
            // 排除复杂字段
            if (queryFieldModel.isComplexType()) {
                continue;
            }
            // 排除已经选择的字段
            if (selectOrderFieldSet.contains(fullFieldNumber)) {
                continue;
            }
            vs.addRow(new Object[]{queryFieldModel.getQueryFieldNumber(), queryFieldModel.getFieldName(),
                    queryFieldModel.getFullFieldName(), "asc", queryFieldModel.getFullFieldNumber()});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("orderentryentity", vs);
        model.endInit();
        getView().updateView("orderentryentity");
        // 剔除取消勾选的行
        deleteNoCheckField(fullFieldNumbers, "orderentryentity", "orderfullfieldnumber");
    }

    /**
     * Same merge as fillOrderFields, for the query entry. New rows get a derived alias and take
     * their description from the full field name, and their values are given in
     * QUERY_ENTITY_FIELD_LIST order.
     */
    private void fillQueryFields(String selectFullFieldNumbers) {
        if (StringUtils.isEmpty(selectFullFieldNumbers)) {
            return;
        }

        // 所有的查询字段<fullFieldNumber, QueryFieldModel>
        Map<String, QueryFieldModel> allQueryFieldInfoMap = getAllQueryFieldInfoMap();
        String[] fullFieldNumbers = selectFullFieldNumbers.split(",");
        TableValueSetter vs = generateTableValueSetter(QUERY_ENTITY_FIELD_LIST);
        // 选中的查询字段
        Set<String> selectQueryFieldSet = getSelectFullFieldNumberSet("selectQueryFieldSet");
        for (String fullFieldNumber : fullFieldNumbers) {
            QueryFieldModel queryFieldModel = allQueryFieldInfoMap.get(fullFieldNumber);
            // 排除不存在的字段(由于切换实体/右实体字段)
            if (queryFieldModel == null) {
                continue;
            }
            // 排除复杂字段
            if (queryFieldModel.isComplexType()) {
                continue;
            }
            // 排除已经选择的字段
            if (selectQueryFieldSet.contains(fullFieldNumber)) {
                continue;
            }
            String fieldAlias = getFieldAlias(queryFieldModel.getQueryFieldNumber());
            vs.addRow(new Object[]{queryFieldModel.getQueryFieldNumber(), queryFieldModel.getFieldName(), fieldAlias,
                    queryFieldModel.getFullFieldName(), queryFieldModel.getFullFieldNumber(), queryFieldModel.getValueType(),
                    queryFieldModel.getFieldType(), CollectionUtils.isEmpty(queryFieldModel.getComboItemList()) ?
                    "" : JSONObject.toJSONString(queryFieldModel.getComboItemList()),
                    queryFieldModel.getEntityNumber(), queryFieldModel.getEntityName()});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("queryentryentity", vs);
        model.endInit();
        getView().updateView("queryentryentity");
        // 剔除取消勾选的行
        deleteNoCheckField(fullFieldNumbers, "queryentryentity", "fullfieldnumber");
    }

    /**
     * Derives a parameter alias from a query field number. When it is longer than 50 characters,
     * everything up to the first "_" is dropped; with no "_", indexOf gives -1 and nothing is
     * dropped. The result is then cut to 50 characters, and dots become underscores. Example:
     * "a.b" gives "a_b"; a 55-character "t_" plus 53 characters loses "t_" and is cut to 50.
     */
    private String getFieldAlias(String queryField) {
        if (StringUtils.isEmpty(queryField)) {
            return "";
        }
        if (queryField.length() > 50) {
            queryField = queryField.substring(queryField.indexOf('_') + 1);
        }
        if (queryField.length() > 50) {
            queryField = queryField.substring(0, 50);
        }
        return queryField.replace('.', '_');
    }

    /**
     * 剔除取消勾选的行
     *
     * @param fullFieldNumbers   单据体中已勾选的所有字段
     * @param entryEntityKey     单据体标识
     * @param fullFieldNumberName 全字段编码字段名称
     */
    private void deleteNoCheckField(String[] fullFieldNumbers, String entryEntityKey, String fullFieldNumberName) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryEntityKey);
        Set<String> fullFieldNumberList = new HashSet<>(Arrays.asList(fullFieldNumbers));
        List<Integer> needDelIdxList = Lists.newArrayListWithExpectedSize(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            if (!fullFieldNumberList.contains(entryEntity.get(i).getString(fullFieldNumberName))) {
                needDelIdxList.add(i);
            }
        }
        deleteEntryEntityRows(needDelIdxList, entryEntityKey);
    }

    /**
     * Declares the columns in list order, so each later addRow array is matched to the columns by
     * position.
     */
    private TableValueSetter generateTableValueSetter(List<String> entityFieldList) {
        // 对分录字段赋值
        TableValueSetter vs = new TableValueSetter();
        entityFieldList.forEach(entityField -> vs.addField(entityField, new Object[0]));
        return vs;
    }

    /**
     * Uses the relation grid's current row, so the shared combo control always shows the fields of
     * the clicked row's entity.
     */
    private void setFieldComboItems(String entityObjFieldName, String fieldName) {
        int currentIndex = getModel().getEntryCurrentRowIndex("relentryentity");
        DynamicObjectCollection relEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("relentryentity");
        DynamicObject relEntryOne = relEntryEntity.get(currentIndex);
        if (ObjectUtils.isEmpty(relEntryOne)) {
            return;
        }
        DynamicObject entityObj = relEntryOne.getDynamicObject(entityObjFieldName);

        if (entityObj != null) {
            List<ComboItem> comboItemList = getEntityFieldComboFieldVal(entityObj.getString("number"));
            ComboEdit keyFieldEdit = this.getControl(fieldName);
            keyFieldEdit.setComboItems(comboItemList);
        }
    }

    /**
     * Builds the join-field options for an entity. "id" always comes first. Fields that belong to
     * any entry entity are excluded. Basedata fields contribute "key.id" plus their first-level
     * reference properties, and other fields contribute their key. Example: basedata "org" with
     * props "number", "name" and "x.y" gives org.id, org.number and org.name. Fields with an empty
     * field name are skipped.
     */
    public List<ComboItem> getEntityFieldComboFieldVal(String entityNumber) {
        List<EntityItem<?>> allEntityItemList = MetadataUtils.getAllEntityItems(entityNumber);
        if (CollectionUtils.isEmpty(allEntityItemList)) {
            return new ArrayList<>();
        }

        // 获取所有的实体字段
        List<EntityItem<?>> entityFieldItemList = new ArrayList<>(10);
        // 分录字段
        Set<String> entryFieldSet = new HashSet<>(16);
        allEntityItemList.forEach(entityItem -> {
            if (entityItem instanceof Field) {
                entityFieldItemList.add(entityItem);
            }
            if (entityItem instanceof EntryEntity) {
                ((EntryEntity) entityItem).getItems().forEach(entryItem -> entryFieldSet.add(entryItem.getKey()));
            }
        });
        // The capacity is only a size hint; basedata fields can make the list longer than the item
        // count.
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(allEntityItemList.size());
        ComboItem idItem = new ComboItem();
        idItem.setCaption(new LocaleString("id"));
        idItem.setValue("id");
        comboItems.add(idItem);
        entityFieldItemList.forEach(pro -> {
            // 过滤分录字段
            if (entryFieldSet.contains(pro.getKey())) {
                return;
            }
            if ((pro instanceof Field)
                    && StringUtils.isNotEmpty(((Field<?>) pro).getFieldName())) {
                if (pro instanceof BasedataField) {
                    ComboItem refIdItem = new ComboItem();
                    refIdItem.setCaption(new LocaleString(pro.getKey() + "." + "id"));
                    refIdItem.setValue(pro.getKey() + "." + "id");
                    comboItems.add(refIdItem);
                    List<RefProp> refProps = ((BasedataField) pro).getRefProps();
                    refProps.forEach(refProp -> {
                        // 暂时只支持基础资料的一级属性
                        if (refProp.getName().indexOf(".") > 0) {
                            return;
                        }
                        ComboItem refPropItem = new ComboItem();
                        refPropItem.setCaption(new LocaleString(pro.getKey() + "." + refProp.getName()));
                        refPropItem.setValue(pro.getKey() + "." + refProp.getName());
                        comboItems.add(refPropItem);
                    });
                } else {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(pro.getKey()));
                    comboItem.setValue(pro.getKey());
                    comboItems.add(comboItem);
                }
            }
        });
        return comboItems;
    }
}
