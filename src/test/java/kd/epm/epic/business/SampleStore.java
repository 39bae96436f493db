/*
 * Test fixture that puts the in-memory store, EpicSyncService and the request context into a known
 * state. Tests call reset or synced first so that data from earlier tests cannot leak in.
 */
package kd.epm.epic.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.MemoryStore;
import kd.epm.epic.business.task.EpicSyncDataComboTask;
import stubs.remote.EpicSyncService;
import stubs.remote.SampleData;

/** The sample data in the host's store, for the tests. */
public final class SampleStore {

    private SampleStore() {
    }

    /** An empty store and the source apps' sample data as shipped; epbs models and dimension types loaded. */
    public static void reset() {
        MemoryStore.clear();
        EpicSyncService.reset();
        // Drops any user or tenant context that a previous test left set.
        RequestContext.set(null);
        SampleData.load();
    }

    /** reset(), then the metadata sync of both sample models as the host's scheduler runs it. */
    public static void synced() {
        reset();
        Map<String, Object> params = new HashMap<>();
        // Model ids 1001 and 1002 in a resizable ArrayList, not the fixed-size list that
        // Arrays.asList returns.
        params.put("modelIds", new ArrayList<>(Arrays.asList(1001L, 1002L)));
        new EpicSyncDataComboTask().execute(RequestContext.get(), params);
    }
}
