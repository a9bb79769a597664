package kd.hdtc.hrdi.business.domain.middle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hdtc.hrdi.business.domain.middle.bo.MidTableConfigBo;

public interface IMidTableConfigDomainService {

    /**
     * fills the bo's row list with the field tree of its entity
     */
    void buildFieldsTreeByEntity(MidTableConfigBo bo);

    /**
     * the bo's rows, with the flags and source reference of the old rows of the same numberalias
     */
    List<DynamicObject> buildEntryByOldValue(DynamicObjectCollection old, MidTableConfigBo bo);

    String getMidTableName(String number);
}
