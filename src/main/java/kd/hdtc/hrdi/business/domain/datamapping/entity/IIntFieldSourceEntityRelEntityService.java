package kd.hdtc.hrdi.business.domain.datamapping.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IIntFieldSourceEntityRelEntityService {

    /**
     * field source mappings of the entity, keyed by their number
     */
    Map<String, DynamicObject> queryByEntityNumber(String entity);
}
