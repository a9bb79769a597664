// Stand-in for the host platform's HR library: common filters.
package kd.hdtc.hrdbs.common.constants;

import kd.bos.orm.query.QFilter;

public class QFilterConstants {
    public static final QFilter Q_CURRENTVERSION = new QFilter("iscurrentversion", "=", "1");
}
