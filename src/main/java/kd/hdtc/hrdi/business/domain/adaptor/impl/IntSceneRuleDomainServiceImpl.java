/*
 * Answers whether at least one hrdi_intscenerule record matches both the entity object id and the
 * field, loading only ids. An empty result gives false, and the answer is never null.
 */
package kd.hdtc.hrdi.business.domain.adaptor.impl;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdi.business.domain.adaptor.IIntSceneRuleDomainService;

public class IntSceneRuleDomainServiceImpl implements IIntSceneRuleDomainService {

    @Override
    public Boolean isExistIntScene(String entityId, String field) {
        QFilter filter = new QFilter("entityobj.id", "=", entityId).and(new QFilter("field", "=", field));
        return BusinessDataServiceHelper.load("hrdi_intscenerule", "id", new QFilter[]{filter}).length > 0;
    }
}
