/*
 * Collects the numberalias of tree rows marked ismustinput, across every saved
 * hrdi_midtableconfigtpl template of one entity object.
 */
package kd.hdtc.hrdi.business.domain.middle.impl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdi.business.domain.middle.IMidTableConfigTplDomainService;

public class MidTableConfigTplDomainServiceImpl implements IMidTableConfigTplDomainService {

    @Override
    public Set<String> getMustFieldsByBizNumber(String entityObjId) {
        QFilter filter = new QFilter("entityobj.id", "=", entityObjId);
        // Rows from all templates merge into one set, so an alias required in any template appears
        // once. An entity object with no template gives an empty set.
        return Arrays.stream(BusinessDataServiceHelper.load("hrdi_midtableconfigtpl", "id,treeentryentity",
            new QFilter[]{filter})).flatMap(tpl -> tpl.getDynamicObjectCollection("treeentryentity").stream())
            .filter(row -> row.getBoolean("ismustinput")).map(row -> row.getString("numberalias"))
            .collect(Collectors.toSet());
    }
}
