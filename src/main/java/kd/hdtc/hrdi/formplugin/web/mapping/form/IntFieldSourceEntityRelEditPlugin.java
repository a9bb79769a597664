/*
 * Edit form for a field mapping between an integration entity (entityobj) and a query entity
 * (queryentity). The drop-downs intfield, queryfield and rel are filled with property names read
 * from entity metadata. They are rebuilt whenever data is bound or one of the two entities
 * changes. Choosing a new entity clears the fields that depend on it. The record's number is
 * derived from the integration entity number and the chosen integration field. Fields blacklisted
 * for an entity by the domain service are left out of the intfield list.
 */
package kd.hdtc.hrdi.formplugin.web.mapping.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;
import kd.hdtc.hrdi.business.common.ServiceFactory;
import kd.hdtc.hrdi.business.domain.blacklist.IBizFieldBlackListDomainService;

public class IntFieldSourceEntityRelEditPlugin extends HDTCDataBaseEdit {

    /**
     * Looked up once per plugin instance. It returns, per entity number, the set of field names
     * that must not be offered as integration fields.
     */
    protected final IBizFieldBlackListDomainService bizFieldBlackListDomainService =
        ServiceFactory.getService(IBizFieldBlackListDomainService.class);

    @Override
    public void afterBindData(EventObject e) {
        // Combo items are set on the controls rather than stored in the data, so they are rebuilt
        // here from the saved entities each time data is bound.
        super.afterBindData(e);
        DynamicObject queryEntity = this.getModel().getDataEntity(false).getDynamicObject("queryentity");
        if (queryEntity != null) {
            ComboEdit keyFieldEdit = this.getControl("queryfield");
            // queryfield offers only properties bound to a table column (isNeedNotBindTable
            // false), with no blacklist applied.
            keyFieldEdit.setComboItems(initComboFieldVal(queryEntity.getString("number"), false, null));
            ComboEdit relFieldEdit = this.getControl("rel");
            relFieldEdit.setComboItems(getBaseDataFieldVal(queryEntity.getString("number")));
        }

        DynamicObject entityObj = this.getModel().getDataEntity(false).getDynamicObject("entityobj");
        if (entityObj != null) {
            ComboEdit intFieldEdit = this.getControl("intfield");
            Map<String, Set<String>> bizFieldBlackListMap =
                bizFieldBlackListDomainService.getBizFieldBlackLit(Collections.singletonList(entityObj.getString("number")));
            // The map lookup may yield null when the entity has no blacklist, and
            // initComboFieldVal then excludes nothing.
            intFieldEdit.setComboItems(
                initComboFieldVal(entityObj.getString("number"), true, bizFieldBlackListMap.get(entityObj.getString("number"))));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {

        String propertyName = propertyChangedArgs.getProperty().getName();
        if (StringUtils.equals(propertyName, "entityobj")) {
            // Only the first change in the set is read, so each branch reacts to a single changed
            // row.
            ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
            DynamicObject entityObj = (DynamicObject)changeData.getNewValue();
            if (entityObj != null) {
                ComboEdit intFieldEdit = this.getControl("intfield");
                Map<String, Set<String>> bizFieldBlackListMap =
                    bizFieldBlackListDomainService.getBizFieldBlackLit(Collections.singletonList(entityObj.getString("number")));
                intFieldEdit.setComboItems(
                    initComboFieldVal(entityObj.getString("number"), true, bizFieldBlackListMap.get(entityObj.getString("number"))));
                // Clears the previous selection, since it may not exist on the newly chosen
                // entity.
                getModel().setValue("intfield", "");
            }
            String intField = getModel().getDataEntity(false).getString("intfield");
            setNumber(intField, entityObj);
        } else if (StringUtils.equals(propertyName, "queryentity")) {
            ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
            DynamicObject queryEntity = (DynamicObject)changeData.getNewValue();
            if (queryEntity != null) {
                ComboEdit keyFieldEdit = this.getControl("queryfield");
                keyFieldEdit.setComboItems(initComboFieldVal(queryEntity.getString("number"), false, null));
                ComboEdit relFieldEdit = this.getControl("rel");
                relFieldEdit.setComboItems(getBaseDataFieldVal(queryEntity.getString("number")));
                // Both dependent selections are reset because their option lists were just
                // replaced.
                getModel().setValue("queryfield", "");
                getModel().setValue("rel", "");
            }
        } else if (StringUtils.equals(propertyName, "intfield")) {
            ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
            String intField = (String)changeData.getNewValue();
            DynamicObject entityObj = getModel().getDataEntity(false).getDynamicObject("entityobj");
            // Keeps number in step whenever the integration field changes, using the entity
            // already on the form.
            setNumber(intField, entityObj);
        }
    }

    /**
     * Sets number to "<entity number>_<intField>", for example entity "abc" and field "code" give
     * "abc_code". If the field is empty or the entity is null, number is left unchanged.
     */
    public void setNumber(String intField, DynamicObject entityObj) {
        if (StringUtils.isNotEmpty(intField) && entityObj != null) {
            getModel().setValue("number", entityObj.getString("number") + "_" + intField);
        }
    }

    /**
     * Builds rel options from base data properties that have a non-empty alias, i.e. are bound to
     * a column. Each item uses the property name as both caption and value.
     */
    public List<ComboItem> getBaseDataFieldVal(String entityNumber) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        List<IDataEntityProperty> dataEntityProperties =
            properties.stream().filter(pro -> pro instanceof BasedataProp).filter(pro -> StringUtils.isNotEmpty(pro.getAlias()))
                .collect(Collectors.toList());
        dataEntityProperties.forEach(pro -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(pro.getName()));
            comboItem.setValue(pro.getName());
            comboItems.add(comboItem);
        });
        return comboItems;
    }

    /**
     * 初始化下拉框属性
     */
    public List<ComboItem> initComboFieldVal(String entityNumber, boolean isNeedNotBindTable, Set<String> bizFieldBlackLit) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        // 过滤掉分录、多选基础资料、名称含_id的属性及引用ID属性
        List<IDataEntityProperty> dataEntityProperties =
            properties.stream().filter(pro -> !(pro instanceof EntryProp)).filter(pro -> !(pro instanceof MulBasedataProp))
                .filter(pro -> !pro.getName().contains("_id"))
                .filter(pro -> !(pro instanceof LongProp) || !((LongProp)pro).isRefId()).collect(Collectors.toList());
        // When the flag is false, only column-bound properties (non-empty alias) remain. When it
        // is true, unbound properties are kept as well.
        if (!isNeedNotBindTable) {
            dataEntityProperties = dataEntityProperties.stream().filter(pro -> StringUtils.isNotEmpty(pro.getAlias()))
                .collect(Collectors.toList());
        }
        dataEntityProperties.forEach(pro -> {
            // A null or empty blacklist keeps every remaining property. Otherwise any property
            // whose name is in the set is skipped.
            if (CollectionUtils.isEmpty(bizFieldBlackLit) || !bizFieldBlackLit.contains(pro.getName())) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(pro.getName()));
                comboItem.setValue(pro.getName());
                comboItems.add(comboItem);
            }
        });
        return comboItems;
    }
}
