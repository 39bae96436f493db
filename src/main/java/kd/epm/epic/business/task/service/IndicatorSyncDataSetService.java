/*
 * Passes the ids and callback straight to EsIndicatorSyncService.syncToEs. It then reports 100
 * itself, but only if that call returns without throwing.
 */
package kd.epm.epic.business.task.service;

import java.util.List;
import java.util.function.IntConsumer;

public class IndicatorSyncDataSetService {

    private static final IndicatorSyncDataSetService INSTANCE = new IndicatorSyncDataSetService();

    public static IndicatorSyncDataSetService get() {
        return INSTANCE;
    }

    public void syncDataSet(List<Long> ids, IntConsumer progressCallback) {
        EsIndicatorSyncService.get().syncToEs(ids, progressCallback);
        if (progressCallback != null) {
            progressCallback.accept(100);
        }
    }
}
