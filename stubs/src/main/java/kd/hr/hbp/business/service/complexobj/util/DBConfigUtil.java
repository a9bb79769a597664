// Stand-in for the host platform's HR library: the database a route key lives in (here the route key itself).
package kd.hr.hbp.business.service.complexobj.util;

public class DBConfigUtil {
    public String getDBConfigSharingId(String dbRouteKey) {
        return dbRouteKey;
    }
}
