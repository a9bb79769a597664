/*
 * Loads hrdi_bizfieldblacklist rows for the given entity numbers and groups their field names by
 * entity number.
 */
package kd.hdtc.hrdi.business.domain.blacklist.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdi.business.domain.blacklist.IBizFieldBlackListDomainService;

public class BizFieldBlackListDomainServiceImpl implements IBizFieldBlackListDomainService {

    @Override
    public Map<String, Set<String>> getBizFieldBlackLit(List<String> entityNumbers) {
        QFilter filter = new QFilter("entitynumber", "in", entityNumbers);
        // Entity numbers without rows are absent from the map rather than mapped to an empty set.
        // Repeated field names collapse into one set entry.
        return Arrays.stream(BusinessDataServiceHelper.load("hrdi_bizfieldblacklist", "entitynumber,fieldname",
            new QFilter[]{filter})).collect(Collectors.groupingBy(dyn -> dyn.getString("entitynumber"),
                Collectors.mapping(dyn -> dyn.getString("fieldname"), Collectors.toSet())));
    }
}
