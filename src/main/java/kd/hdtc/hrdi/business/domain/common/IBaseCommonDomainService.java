package kd.hdtc.hrdi.business.domain.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseCommonDomainService {

    /**
     * records of the entity that pass the filters, keyed by pk
     */
    Map<Object, DynamicObject> queryByFilters(String entity, String fields, QFilter[] filters);
}
