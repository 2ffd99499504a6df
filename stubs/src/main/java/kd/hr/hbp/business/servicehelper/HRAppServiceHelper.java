// Stand-in for the HR platform's app service: the ids of the business apps of the HR cloud.
package kd.hr.hbp.business.servicehelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class HRAppServiceHelper {

    private static final String HR_CLOUD = "HR";

    private HRAppServiceHelper() {
    }

    public static Set<String> getAllHRAppIds() {
        Set<String> appIds = new HashSet<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("bizcloud", "=", HR_CLOUD)})) {
            appIds.add(app.getString("id"));
        }
        return appIds;
    }
}
