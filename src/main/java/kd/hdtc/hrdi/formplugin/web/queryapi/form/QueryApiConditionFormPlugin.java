/*
 * Drives the condition step of the query-interface wizard. It builds condition data from the form
 * entity and the cached field dictionary, sends that data to the custom control "customcontrolap"
 * through the client view proxy, and writes the resulting JSON into the big-text field
 * "conditionvalue". The control calls back through custom events: one stores a condition value,
 * one turns on a date preview in a given format, and one opens a base-data list picker. Between
 * showF7 and the picker's close callback, the condition index and entity number are kept in the
 * page cache, so the callback relies on an earlier showF7 on the same page. Changes to the rule
 * date are formatted with the cached format and sent to the control as a preview string.
 */
package kd.hdtc.hrdi.formplugin.web.queryapi.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.LongProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdi.business.common.ServiceFactory;
import kd.hdtc.hrdi.business.domain.common.IBaseCommonDomainService;
import kd.hdtc.hrdi.business.domain.queryapi.bo.QueryConditionBo;
import kd.hdtc.hrdi.business.domain.queryapi.bo.QueryConditionValueBo;
import kd.hdtc.hrdi.common.queryapi.enums.ConditionCustomEvent;
import kd.hdtc.hrdi.common.queryapi.model.QueryFieldModel;
import kd.hdtc.hrdi.common.queryapi.model.condition.QueryCondition;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

/**
 * 查询接口新增、编辑界面-步骤三参数显示和动态显示日期插件
 */
public class QueryApiConditionFormPlugin extends QueryApiConfigBaseCommonFormPlugin implements ICloseCallBack {

    /**
     * Queries base data by filters and returns a map from each record's key to the record;
     * getSelectIds uses the keys as row ids for preselection.
     */
    private final IBaseCommonDomainService domainService = ServiceFactory.getService(IBaseCommonDomainService.class);
    /**
     * Operator ids that take several values. A condition using IN or NOT IN opens the picker in
     * multi-select mode and can preselect its stored values.
     */
    private final Set<String> mulValueOperateTypeSet = ImmutableSet.<String>builder()
            .add(CompareTypeEnum.IN.getId()).add(CompareTypeEnum.NOTIN.getId()).build();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // In this class, beforeClick acts only on btnnext; the other listened buttons get no
        // handling here.
        this.addClickListeners("btnnext","btnprev","btnupdate","btnclose");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Passes "true" so the condition builder treats this as the first render. By the
        // overload's javadoc, the flag controls whether field selection is refreshed.
        updateData("true");
    }

    private void updateData(String initing) {
        // The condition data comes from the full data entity, the dictionary chosen by the query
        // schema, and the form status. The control is always refreshed, but the stored JSON is
        // rewritten only when the model is already dirty, so simply opening a record does not
        // change conditionvalue.
        QueryConditionBo conditionBo = new QueryConditionBo(this.getModel().getDataEntity(true), getQueryFieldMap(), this.getView().getFormShowParameter().getStatus());
        updateCustomAp(conditionBo.getCustomApData(initing));
        // 只有数据有改动时才写回条件值
        if (this.getModel().getDataChanged()) {
            DynamicObjectUtils.setBigText(this.getModel().getDataEntity(), "conditionvalue", conditionBo.getConditionValueJsonData());
        }
    }

    /**
     * 参数属性改变时更新条件数据
     *
     * @param initing     是否初始化页面即是否刷新字段选择
     * @param changedType 改变的参数类型
     */
    private void updateData(String initing, String changedType) {
        // Unlike the one-argument overload, this always writes conditionvalue, because it runs
        // only after a parameter edit. changedType is the paramnumber of a row whose type actually
        // changed; otherwise it is "".
        QueryConditionBo conditionBo = new QueryConditionBo(this.getModel().getDataEntity(true), getQueryFieldMap(), this.getView().getFormShowParameter().getStatus(), changedType);
        updateCustomAp(conditionBo.getCustomApData(initing));
        DynamicObjectUtils.setBigText(this.getModel().getDataEntity(), "conditionvalue", conditionBo.getConditionValueJsonData());
    }

    /**
     * 获取查询字段字典，有头信息主表查询方式使用过滤过的头分录字段字典集合
     *
     * @return Map<String, QueryFieldModel> 查询字段字典
     */
    private Map<String, QueryFieldModel> getQueryFieldMap() {
        // A KSQL schema reads the head/entry dictionary under "headQueryFieldInfoList"; any other
        // schema reads the full dictionary. Both dictionaries are keyed by query field number.
        if (isKsqlQuerySchema()) {
            return getHeadQueryFieldMap();
        }
        return getAllQueryFieldMap();
    }

    private void updateCustomAp(Object value) {
        // 通过ClientViewProxy调用自定义控件更新数据和控件显示
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The value goes unchanged to the control's "updateData" method. Callers send either the
        // full condition data or a small map with a single key: showDate, date or paramValue.
        clientViewProxy.invokeControlMethod("customcontrolap", "updateData", value);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        String tabIndex = this.getPageCache().get("wizardTabIndex");
        // Moving forward from tab index "1" rebuilds the condition data before the wizard leaves
        // that tab. Clicks on other tabs or buttons are not handled here.
        if ("btnnext".equals(key) && "1".equals(tabIndex)) {
            this.updateData("false");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Edits to a parameter's number, name or type rebuild the conditions, and only a type edit
        // passes a non-empty changed type. A ruledate edit only refreshes the date preview.
        if ("paramnumber".equalsIgnoreCase(name) || "paramname".equalsIgnoreCase(name) || "paramtype".equalsIgnoreCase(name)) {
            this.updateData("false", getChangedParamType(args));
        } else if ("ruledate".equalsIgnoreCase(name)) {
            // Only the first entry of the change set is read. A cleared date gives null, which
            // updateDate turns into an empty preview.
            Date newDate = (Date) args.getChangeSet()[0].getNewValue();
            updateDate(newDate);
        }
    }

    /**
     * 只有改变参数类型才返回值，其余情况返回空字符串
     * @param args 事件对象
     * @return 改变类型的参数编码
     */
    private String getChangedParamType(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (!"paramtype".equalsIgnoreCase(name)) {
            return "";
        }
        ChangeData changeData = args.getChangeSet()[0];
        // Example: changing a row's type from one value to a different one returns that row's
        // paramnumber. Picking the same type again returns "", so the rebuild then behaves like a
        // name or number edit.
        if (!StringUtils.equals((String) changeData.getOldValue(), (String) changeData.getNewValue())) {
            return (String) this.getModel().getValue("paramnumber", changeData.getRowIndex());
        }
        return "";
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Only deletions from the request parameter entry rebuild the conditions; row deletions in
        // any other entry are ignored.
        if (StringUtils.equals("requestentryentity", name)) {
            updateData("false");
        }
    }

    private void showDateControl(String format) {
        // The control sends JSON, and only its dateFormat key is read. That format is cached under
        // "format" so later ruledate changes in updateDate use the same pattern.
        Map<String, String> map = JSONObject.parseObject(format, Map.class);
        String dateFormat = map.get("dateFormat");
        this.getPageCache().put("format", dateFormat);
        updateRuleDateFormat(dateFormat);
        Map<String, Object> valueMap = new HashMap<>(16);
        valueMap.put("showDate", Boolean.TRUE);
        updateCustomAp(valueMap);
    }

    /**
     * 更新规则日期控件的显示格式
     */
    protected void updateRuleDateFormat(String dateFormat) {
        // Builds {"item": {"mask": dateFormat}} and applies it as metadata of the ruledate
        // control, so the date picker shows dates in the same pattern as the preview.
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
        Map<String, Object> itemMap = Maps.newHashMapWithExpectedSize(4);
        paramMap.put("mask", dateFormat);
        itemMap.put("item", paramMap);
        getView().updateControlMetadata("ruledate", itemMap);
    }

    private void updateDate(Date newDate) {
        // The format was cached by showDateControl. With no date, an empty string is sent, which
        // blanks the preview.
        String format = this.getPageCache().get("format");
        String dateStr = "";
        if (newDate != null) {
            dateStr = DateTimeUtils.format(newDate, format);
        }
        Map<String, Object> valueMap = new HashMap<>(16);
        valueMap.put("date", dateStr);
        updateCustomAp(valueMap);
    }

    @Override
    public void customEvent(CustomEventArgs event) {
        String eventName = event.getEventName();
        // Event names are compared with the enum codes without regard to case, and names that
        // match no code are ignored. SET_VALUE stores the event arguments unchanged as the
        // condition JSON.
        if (StringUtils.equalsIgnoreCase(ConditionCustomEvent.SET_VALUE.getCode(), eventName)) {
            DynamicObjectUtils.setBigText(this.getModel().getDataEntity(), "conditionvalue", event.getEventArgs());
        } else if (StringUtils.equalsIgnoreCase(ConditionCustomEvent.SET_DATE_FORMAT.getCode(), eventName)) {
            showDateControl(event.getEventArgs());
        } else if (StringUtils.equalsIgnoreCase(ConditionCustomEvent.OPEAN_PARAM_F7.getCode(), eventName)) {
            showF7(event.getEventArgs());
        } else if (StringUtils.equalsIgnoreCase(ConditionCustomEvent.OPEAN_EXPRESS_VIEW.getCode(), eventName)) {
            // 打开表达式视图事件，暂不处理
        }
    }

    private void showF7(String args) {
        // The arguments must contain index, entityNumber and operators; value and filters are
        // optional.
        LinkedHashMap argsMap = JSONObject.parseObject(args, LinkedHashMap.class);
        String index = argsMap.get("index").toString();
        // These two values are cached because the picker closes in a later request, where
        // updateF7Param and getBasedataParam read them back.
        this.getPageCache().put("index",index);
        String entityNumber = argsMap.get("entityNumber").toString();
        this.getPageCache().put("entityNumber",entityNumber);
        boolean isMulti = false;
        if (mulValueOperateTypeSet.contains(argsMap.get("operators").toString())) {
            // 多值
            isMulti = true;
        }
        String selectedValue = null == argsMap.get("value") ? "" : argsMap.get("value").toString();
        String filterStr = (String) argsMap.get("filters");

        // Opens a modal list of entityNumber, in multi-select mode for IN or NOT IN. Closing it
        // calls closedCallBack with the action id openConditionParamF7CallBack.
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityNumber, isMulti);
        fsp.setCloseCallBack(new CloseCallBack(this, "openConditionParamF7CallBack"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(Boolean.FALSE);
        fsp.setHasRight(true);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<QFilter> qFilters = getQFilters(mainEntityType, filterStr);
        fsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // Preselected ids must match the primary key type, so string ids are converted to Long
        // when the key property is a LongProp.
        boolean pkLong = mainEntityType.getPrimaryKey() instanceof LongProp;
        // Only multi-select pickers that already have a stored value get rows preselected.
        if (isMulti && StringUtils.isNotEmpty(selectedValue)) {
            Object[] selectedIds = getSelectIds(entityNumber, index, selectedValue, pkLong);
            fsp.setSelectedRows(selectedIds);
        }
        this.getView().showForm(fsp);
    }

    private Object[] getSelectIds(String entityNumber, String index, String selectedValue, boolean pkLong) {
        QueryConditionValueBo valueBo = new QueryConditionValueBo(this.getModel().getDataEntity());
        QueryCondition condition = valueBo.getConditionByIndex(Integer.parseInt(index));
        String param = condition.getParam();
        // Takes the text after the last dot of the parameter: "org.number" gives "number", and a
        // plain "id" stays "id" because lastIndexOf returns -1.
        String field = param.substring(param.lastIndexOf(".") + 1);
        if (StringUtils.equals("id", field)) {
            // 用ID作为参数，直接返回参数值
            String[] selectedIds = selectedValue.split(",");
            if (pkLong) {
                return convert(selectedIds);
            }
            return selectedIds;
        }
        // For any field other than id, the stored values are field values, so they are looked up
        // to find their record ids.
        Map<Object, DynamicObject> basedataMap = queryBasedata(entityNumber, field, selectedValue);
        return basedataMap.keySet().toArray();
    }

    private Map<Object, DynamicObject> queryBasedata(String entityNumber, String field, String selectedValue) {
        String[] selectedValues = selectedValue.split(",");
        String entityTpl = HisModelController.getInstance().entityInhRelation(entityNumber);
        QFilter filter = new QFilter(field, "in", selectedValues);
        QFilter[] filters;
        // Entities on the common template are filtered only by the values. Every other template
        // also gets the current-version filter, so each value matches only the current record and
        // not its older versions.
        if (EnumEntityTpl.COMMON_TPL.getNumber().equals(entityTpl)) {
            filters = new QFilter[]{filter};
        } else {
            filters = new QFilter[]{filter, QFilterConstants.Q_CURRENTVERSION};
        }
        return domainService.queryByFilters(entityNumber, "id",filters);
    }

    private Long[] convert(String[] selectedIds) {
        // Each piece must parse as a long. Spaces around commas are not trimmed, so "1, 2" makes
        // Long.parseLong throw.
        List<Long> idList = new ArrayList<>(10);
        for (String selectedId : selectedIds) {
            idList.add(Long.parseLong(selectedId));
        }
        return idList.toArray(new Long[0]);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The parent handling runs first; this class only handles the close of the condition
        // picker.
        if ("openConditionParamF7CallBack".equals(event.getActionId())) {
            updateF7Param((ListSelectedRowCollection) event.getReturnData());
        }
    }

    /**
     * 更新基础资料选择的参数的值
     * @param returnData 从基础资料列表返回的数据
     */
    private void updateF7Param(ListSelectedRowCollection returnData) {
        // A null return leaves the control as it was.
        if (returnData == null) {
            return;
        }
        Map<String, Object> paramValueMap = new HashMap<>(16);
        paramValueMap.put("index",this.getPageCache().get("index"));
        List<Object> idList = new ArrayList<>(10);
        List<Object> nameList = new ArrayList<>(10);
        List<Object> numberList = new ArrayList<>(10);
        boolean idIsString = false;
        for (ListSelectedRow row : returnData) {
            // If any selected row has a non-long key, valueIdIsString becomes true for the whole
            // selection.
            if(!row.isPkLongType()){
                idIsString = true;
            }
            idList.add(row.getPrimaryKeyValue());
            nameList.add(row.getName());
            numberList.add(row.getNumber());
        }
        // getBasedataParam picks the values that match the condition's field. That list is sent
        // under both idList and nameList, while numberList carries the numbers of the selected
        // rows.
        List<Object> basedataList = getBasedataParam(idList, nameList, numberList);
        paramValueMap.put("valueIdIsString", idIsString);
        paramValueMap.put("idList", basedataList);
        paramValueMap.put("nameList", basedataList);
        paramValueMap.put("numberList", numberList);
        Map<String, Object> valueMap = new HashMap<>(16);
        valueMap.put("paramValue", paramValueMap);
        // Wrapping the values under paramValue together with the cached index tells the control
        // which condition to update.
        updateCustomAp(valueMap);
    }

    /**
     * 根据参数中的字段获取对应参数值，也是对应过滤需要选择字段的值
     * @param idList 从基础资料中获取到的id值集合，用于id字段和缺省字段
     * @param nameList 从基础资料中获取到的name值集合，用于name字段
     * @param numberList 从基础资料中获取到的number值集合，用于number字段
     * @return 参数;过滤使用的字段的值，优先返回特殊字段，在返回缺省字段
     */
    private List<Object> getBasedataParam(List<Object> idList, List<Object> nameList, List<Object> numberList) {
        String index = this.getPageCache().get("index");
        String entityNumber = this.getPageCache().get("entityNumber");
        QueryConditionValueBo valueBo = new QueryConditionValueBo(this.getModel().getDataEntity());
        // The index and entity number are the ones showF7 cached before opening the picker.
        QueryCondition condition = valueBo.getConditionByIndex(Integer.parseInt(index));
        String param = condition.getParam();
        String field = param.substring(param.lastIndexOf(".") + 1);
        // For id, name and number, the values come straight from the selected rows. Any other
        // field, for example "code", is queried by the selected ids, and that field's value is
        // returned for each record.
        switch (field) {
            case "id":
                return idList;
            case "name":
                return nameList;
            case "number":
                return numberList;
            default:
                Map<Object, DynamicObject> dataMap = domainService.queryByFilters(entityNumber, field,
                        new QFilter[]{new QFilter("id", "in", idList)});
                List<Object> resultList = new ArrayList<>(10);
                // The result follows the iteration order of the returned map.
                dataMap.forEach((obj,dyn)->resultList.add(dyn.getString(field)));
                return resultList;
        }
    }

    /**
     * 构建默认过滤参数
     * @param mainEntityType 主实体类型
     * @param filterStr 传递过来的需要过滤的参数
     * @return 组装好的过滤参数
     */
    private List<QFilter> getQFilters(MainEntityType mainEntityType, String filterStr) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        // The default filters are added only when the entity has the property: enable = "1" and
        // status = "C". Filters sent by the control are deserialized and appended after them.
        if (null != mainEntityType.findProperty("enable")) {
            qFilters.add(new QFilter("enable", "=", "1"));
        }
        if (null != mainEntityType.findProperty("status")) {
            qFilters.add(new QFilter("status", "=", "C"));
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(filterStr)) {
            List<QFilter> qFilterList = SerializationUtils.fromJsonStringToList(filterStr, QFilter.class);
            if (!CollectionUtils.isEmpty(qFilterList)) {
                qFilters.addAll(qFilterList);
            }
        }
        return qFilters;
    }

}
