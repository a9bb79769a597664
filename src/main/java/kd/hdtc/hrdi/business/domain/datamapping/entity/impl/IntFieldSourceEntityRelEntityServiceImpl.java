/*
 * Loads the hrdi_intfieldsourceentityrel records of one entity number, with their mapping fields,
 * and keys them by number.
 */
package kd.hdtc.hrdi.business.domain.datamapping.entity.impl;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdi.business.domain.datamapping.entity.IIntFieldSourceEntityRelEntityService;

public class IntFieldSourceEntityRelEntityServiceImpl implements IIntFieldSourceEntityRelEntityService {

    @Override
    public Map<String, DynamicObject> queryByEntityNumber(String entity) {
        QFilter filter = new QFilter("entityobj.number", "=", entity);
        DynamicObject[] rels = BusinessDataServiceHelper.load("hrdi_intfieldsourceentityrel",
            "id,number,entityobj,queryentity,intfield,queryfield,rel", new QFilter[]{filter});
        // The merge function keeps the first record when two share a number. Without it, toMap
        // would throw IllegalStateException on the duplicate.
        return Arrays.stream(rels).collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn, (o1, o2) -> o1));
    }
}
