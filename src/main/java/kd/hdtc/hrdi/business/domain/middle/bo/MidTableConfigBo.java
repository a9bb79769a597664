/*
 * Carries the input and output of the field-tree build between a caller and
 * MidTableConfigDomainServiceImpl.
 */
package kd.hdtc.hrdi.business.domain.middle.bo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The entity whose field tree is built, the form and entry table it is built for, the row type and
 * the built rows.
 */
public class MidTableConfigBo {

    /**
     * Entity number resolved through MetadataUtils.getMainEntityType when the tree is built.
     */
    private String bizEntity;
    private String page;
    private String pageEntry;
    /**
     * Row type for every tree row created, so it must be set before buildFieldsTreeByEntity runs.
     */
    private DynamicObjectType dynamicObjectType;
    /**
     * Null until buildFieldsTreeByEntity sets it. buildEntryByOldValue then edits these same row
     * objects and returns this list.
     */
    private List<DynamicObject> dynamicObjectList;

    public String getBizEntity() {
        return bizEntity;
    }

    public void setBizEntity(String bizEntity) {
        this.bizEntity = bizEntity;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPageEntry(String pageEntry) {
        this.pageEntry = pageEntry;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public void setDynamicObjectType(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public List<DynamicObject> getDynamicObjectList() {
        return dynamicObjectList;
    }

    public void setDynamicObjectList(List<DynamicObject> dynamicObjectList) {
        this.dynamicObjectList = dynamicObjectList;
    }
}
