// Stand-in for the HR platform's history-model helper, read from the in-memory store's metadata.
package kd.sdk.hr.hbp.business.helper.history;

import stub.MemoryStore;

public final class HisModelServiceHelper {

    private HisModelServiceHelper() {
    }

    public static boolean isInheritHisModelTemplate(String number) {
        return MemoryStore.get().isHisModel(number);
    }
}
