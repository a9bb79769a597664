/*
 * Passes entity, field list and filters unchanged to BusinessDataServiceHelper.loadFromCache and
 * returns its pk-keyed map as is, with no filtering or conversion of its own.
 */
package kd.hdtc.hrdi.business.domain.common.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdi.business.domain.common.IBaseCommonDomainService;

public class BaseCommonDomainServiceImpl implements IBaseCommonDomainService {

    @Override
    public Map<Object, DynamicObject> queryByFilters(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, fields, filters);
    }
}
