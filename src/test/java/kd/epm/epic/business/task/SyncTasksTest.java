/*
 * Drives the sync tasks and services end to end against the in-memory store and the stub source
 * service EpicSyncService. Metadata sync copies models, dimensions and members from the source
 * into host tables and records syncdatastatus and syncdatatime per model. Index sync writes those
 * rows into search indexes through EsIndexService and records syncstatus and synctime. Each test
 * starts from SampleStore.reset() or SampleStore.synced() and then edits the source or host rows.
 * EsIndexService and AgentDataSetService are shared singletons that keep state across tests, so
 * some checks compare against a count taken first. The last tests cover flow-index services,
 * per-model start times and change detection.
 */
package kd.epm.epic.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataset.AgentDataSetService;
import kd.epm.epbs.business.es.EsIndexService;
import kd.epm.epbs.business.model.dimension.EpmMember;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epic.business.SampleStore;
import kd.epm.epic.business.task.service.SyncChangeCheckService;
import kd.epm.epic.business.task.service.SyncDataService;
import kd.epm.epic.business.task.service.SyncDataSetService;
import kd.epm.epic.business.task.service.flowtask.EsFlowOperationSyncService;
import kd.epm.epic.business.task.service.flowtask.EsFlowTaskSyncService;
import stubs.remote.EpicSyncService;

class SyncTasksTest {

    /**
     * Passes a one-entry parameter map and requires progress 100 after execute. Returns the job
     * result code, "200" on success, for epbs tasks and null for others. A task still returns
     * "200" when one of its models fails (see the failed-model test).
     */
    private static String run(AbstractTask task, String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        task.execute(RequestContext.get(), params);
        assertEquals(100, task.getProgress());
        return task instanceof AbstractEpbsTask ? ((AbstractEpbsTask) task).getJobResult().getCode() : null;
    }

    /**
     * Looks a row up by id and returns null when it is absent, which is how removals are asserted.
     */
    private static DynamicObject row(String entity, String fields, long id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
    }

    /**
     * Returns the per-model sync record. The syncdata* fields are written by the metadata sync and
     * syncstatus/synctime by the index sync.
     */
    private static DynamicObject syncRecord(long modelId) {
        return QueryServiceHelper.queryOne("epic_model_sync", "syncdatastatus,syncstatus,syncinfo",
                new QFilter("model", "=", modelId).toArray());
    }

    /**
     * Takes values as alternating field name and value pairs, and an odd count throws at values[i
     * + 1]. Tests also call it with an existing id to change a flag on a stored row.
     */
    private static DynamicObject newRow(String entity, long id, Object... values) {
        DynamicObject row = new DynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /** The ids of the index's documents, of the model when given. */
    private static List<String> docIds(String index, String modelId) {
        // Ids are turned into strings and sorted so assertions can compare ordered lists whatever
        // order the index holds. A null modelId keeps every document, and otherwise only documents
        // whose modelId equals the given string match.
        return EsIndexService.get().getDocuments(index).stream()
                .filter(doc -> modelId == null || modelId.equals(doc.get("modelId")))
                .map(doc -> String.valueOf(doc.get("id"))).sorted().collect(Collectors.toList());
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), for work that finishes on another thread,
     * then asserts the condition once more so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void metadataSyncFullThenIncremental() {
        // Starts from the state after a full metadata sync, which these counts confirm.
        SampleStore.synced();
        assertEquals("1", syncRecord(1001).getString("syncdatastatus"));
        assertEquals(3, QueryServiceHelper.query("epic_template_member", "id", null).size());
        assertEquals(5, QueryServiceHelper.query("epic_bizmodel", "dims.dimension_id", new QFilter("id", "=", 3001L).toArray()).size());
        assertEquals(3, QueryServiceHelper.query("epic_member", "id", new QFilter("dimension", "=", 11001L).toArray()).size());

        // Renames member 13002 and removes 13003 at the source, so the next run is an incremental
        // change.
        EpmMember changed = EpicSyncService.getMember(1001, 13002);
        changed.setName("二〇二四年");
        EpicSyncService.putMember(1001, changed);
        EpicSyncService.removeMember(1001, 13003);
        // The ids are Integers here and Longs in other tests, so the task has to accept both.
        assertEquals("200", run(new EpicSyncDataComboTask(), "modelIds", Arrays.asList(1001, 1002)));
        assertEquals("二〇二四年", row("epic_member", "name", 13002).getString("name"));
        assertNull(row("epic_member", "id", 13003));
        // Fields the source did not change stay as they were: number is kept and enable stays "1".
        assertEquals("FY2024", row("epic_member", "number", 13002).getString("number"));
        assertEquals("1", row("epic_member", "enable", 13001).getString("enable"));
    }

    @Test
    void metadataSyncRecordsAFailedModel(@TempDir Path dir) throws Exception {
        SampleStore.reset();
        // The temp directory holds only model 1001's source, and the property below points the
        // stub source at it.
        Files.copy(Paths.get("stubs/data/model-1001.json"), dir.resolve("model-1001.json"));
        // Model 1003's source data cannot be read, so every call to its source fails.
        Files.write(dir.resolve("model-1003.json"), "{\"dimensions\": [".getBytes(StandardCharsets.UTF_8));
        // Cleared in finally so later tests read the default source data even if the run throws.
        System.setProperty("epic.stubs.data", dir.toString());
        try {
            // One failing model does not fail the task: 1001 is recorded as synced with no
            // message, while 1003 keeps no status and gets a prefixed error message.
            assertEquals("200", run(new EpicSyncDataComboTask(), "modelIds", Arrays.asList(1001L, 1003L)));
        } finally {
            System.clearProperty("epic.stubs.data");
        }
        assertEquals("1", syncRecord(1001).getString("syncdatastatus"));
        assertNull(syncRecord(1001).getString("syncinfo"));
        assertNull(syncRecord(1003).getString("syncdatastatus"));
        assertTrue(syncRecord(1003).getString("syncinfo").startsWith("同步元数据失败: 同步模型: "));
    }

    @Test
    void eachModelKeepsItsOwnDatasets() throws Exception {
        SampleStore.synced();
        // Datasets attached by the agent platform, one to a dimension that is gone at the source.
        newRow("epic_dimension", 11001, "dataset", "8101");
        newRow("epic_dimension", 21001, "dataset", "8201");
        newRow("epic_dimension", 11999, "model", 1001L, "dataset", "8199");
        // The deleted-dataset list is shared across tests, so only entries after this size count.
        int before = AgentDataSetService.get().getDeletedDatasets().size();
        assertEquals("200", run(new EpicSyncDataComboTask(), "modelIds", Arrays.asList(1001L, 1002L)));
        // Datasets on dimensions that still exist at the source survive the sync.
        assertEquals("8101", row("epic_dimension", "dataset", 11001).getString("dataset"));
        assertEquals("8201", row("epic_dimension", "dataset", 21001).getString("dataset"));
        // Deletion happens asynchronously. After the first new entry, the extra 100 ms gives any
        // other wrong deletion (8101 or 8201) time to appear before the list must be exactly
        // ["8199"].
        await(() -> AgentDataSetService.get().getDeletedDatasets().size() > before);
        Thread.sleep(100);
        List<String> deleted = AgentDataSetService.get().getDeletedDatasets();
        assertEquals(Collections.singletonList("8199"), deleted.subList(before, deleted.size()));
    }

    @Test
    void indexSyncFullThenIncremental() throws Exception {
        SampleStore.synced();
        assertEquals("200", run(new EpicSyncDataSetComboTask(), "modelIds", Arrays.asList(1001, 1002)));
        assertTrue(docIds("epic_model", null).containsAll(Arrays.asList("1001", "1002")));
        // Dimensions, business models, fields and templates go into shared indexes tagged by
        // modelId. Members go into one index per model, named epic_member_<model id>.
        assertEquals(Arrays.asList("11001", "11002", "11003", "11004"), docIds("epic_dimension", "1001"));
        assertEquals(Arrays.asList("3001", "3002"), docIds("epic_bizmodel", "1001"));
        assertEquals(8, docIds("epic_bizmodel_field", "1001").size());
        assertEquals(Arrays.asList("14101", "14102"), docIds("epic_template", "1001"));
        assertEquals(16, docIds("epic_member_1001", null).size());
        assertEquals(Arrays.asList("R1", "R2"), docIds("cm_report", null));
        // Every synced row of both models must carry syncstatus "1". Comparing the distinct values
        // with ["1"] catches both unsynced and differently marked rows, and the message names the
        // table.
        for (String entity : new String[]{"epic_dimension", "epic_bizmodel", "epic_member", "epic_template_member", "epic_templatecatalog"}) {
            List<String> status = QueryServiceHelper.query(entity, "syncstatus", new QFilter("model", "in",
                    Arrays.asList(1001L, 1002L)).toArray()).stream().map(r -> r.getString("syncstatus")).distinct().collect(Collectors.toList());
            assertEquals(Collections.singletonList("1"), status, entity);
        }
        assertEquals("1", syncRecord(1002).getString("syncstatus"));

        EpmMember changed = EpicSyncService.getMember(1001, 13002);
        changed.setName("二〇二四年");
        EpicSyncService.putMember(1001, changed);
        EpicSyncService.removeMember(1001, 13003);
        // The metadata sync runs first so the host tables hold the rename and removal before the
        // index sync reads them.
        run(new EpicSyncDataComboTask(), "modelIds", Collections.singletonList(1001));
        // All of the model's templates are gone since the last index sync.
        DeleteServiceHelper.delete("epic_template_member", new QFilter("model", "=", 1001L).toArray());
        assertEquals("200", run(new EpicSyncDataSetComboTask(), "modelIds", Collections.singletonList(1001)));
        // When a model has no template members left, its template documents are removed from the
        // index.
        assertEquals(Collections.emptyList(), docIds("epic_template", "1001"));
        assertTrue(EsIndexService.get().getDocuments("epic_member_1001").stream()
                .anyMatch(doc -> "二〇二四年".equals(doc.get("name"))));
        // The removed member's document may be deleted after the task returns, so this waits for
        // it.
        await(() -> !docIds("epic_member_1001", null).contains("13003"));
    }

    @Test
    void indicatorIndexSync() {
        SampleStore.synced();
        // The alias is stored as one comma-separated string. The index splits it and trims the
        // parts, so "营收, 销售额" becomes ["营收", "销售额"].
        newRow("epic_indicator", 7001, "number", "REV", "name", "收入", "alias", "营收, 销售额", "datamodel", 3001L);
        newRow("epic_indicator", 7002, "number", "COST", "name", "成本", "datamodel", 3002L);
        // "ids" limits the sync to 7001, so 7002 keeps a null syncstatus. A null "ids" then syncs
        // 7002 as well.
        assertEquals("200", run(new IndicatorSyncDataSetTask(), "ids", Collections.singletonList(7001L)));
        Map<String, Object> doc = EsIndexService.get().getDocuments("epic_indicator").stream()
                .filter(d -> "7001".equals(d.get("id"))).findFirst().get();
        assertEquals(Arrays.asList("营收", "销售额"), doc.get("alias"));
        assertEquals("1", row("epic_indicator", "syncstatus", 7001).getString("syncstatus"));
        assertNull(row("epic_indicator", "syncstatus", 7002).getString("syncstatus"));
        assertEquals("200", run(new IndicatorSyncDataSetTask(), "ids", null));
        assertEquals("1", row("epic_indicator", "syncstatus", 7002).getString("syncstatus"));
    }

    @Test
    void totalSyncCoversPublicDimensions() {
        SampleStore.synced();
        newRow("epic_indicator", 7101, "number", "PROFIT", "name", "利润", "datamodel", 3001L);
        // A public member the host added itself: no source app has it.
        newRow("epic_member", 93004, "model", 0L, "dimension", 91001L, "view", 92001L, "parent", 93001L,
                "number", "EUR", "name", "欧元", "level", 2, "isleaf", true);
        // Two identical runs must give the same documents, showing a repeat run neither duplicates
        // nor drops anything. The parameter key is a placeholder.
        for (int i = 0; i < 2; i++) {
            run(new EpicTotalTask(), "unused", null);
            // The host-only member 93004 is indexed next to 93001–93003 from the source.
            assertEquals(Arrays.asList("93001", "93002", "93003", "93004"), docIds("epic_member_0", null));
            assertEquals(Collections.singletonList("91001"), docIds("epic_dimension", "0"));
            assertEquals(16, docIds("epic_member_1001", null).size());
            assertTrue(docIds("epic_indicator", null).contains("7101"));
            // Model 0's record gets an index status but no metadata status.
            assertEquals("1", syncRecord(0).getString("syncstatus"));
            assertNull(syncRecord(0).getString("syncdatastatus"));
        }
    }

    @Test
    void flowIndexKeepsOperationsAndTasks() {
        // Operations and tasks share the index epic_flow, and disabled rows (6002 here) are left
        // out.
        SampleStore.reset();
        newRow("epic_flow_operation", 6001, "number", "OP1", "name", "查询指标", "isenable", true);
        newRow("epic_flow_operation", 6002, "number", "OP2", "name", "导出报表", "isenable", false);
        newRow("epic_flow_task", 6101, "number", "T1", "name", "月度分析", "isenable", true);
        EsFlowOperationSyncService.get().syncAllToEs();
        EsFlowTaskSyncService.get().syncAllToEs();
        assertEquals(Arrays.asList("6001", "6101"), docIds("epic_flow", null));
        // Enabling 6002 and disabling 6001 and then rerunning only the operation sync swaps those
        // two documents and leaves task 6101 untouched.
        newRow("epic_flow_operation", 6001, "isenable", false);
        newRow("epic_flow_operation", 6002, "isenable", true);
        EsFlowOperationSyncService.get().syncAllToEs();
        assertEquals(Arrays.asList("6002", "6101"), docIds("epic_flow", null));
        // The task document was written before the operations were re-synced, so it comes first in
        // the index and carries nodeType "task".
        assertEquals("task", EsIndexService.get().getDocuments("epic_flow").get(0).get("nodeType"));
        // Single and batch syncs leave disabled rows out, as the full sync does.
        newRow("epic_flow_task", 6102, "number", "T2", "name", "季度分析", "isenable", false);
        // Disabled ids 6001 and 6102 are passed to single and batch syncs, and the batch also
        // includes the enabled 6002.
        EsFlowOperationSyncService.get().syncSingleToEs(6001);
        EsFlowOperationSyncService.get().syncBatchToEs(new HashSet<>(Arrays.asList(6001L, 6002L)));
        EsFlowTaskSyncService.get().syncSingleToEs(6102);
        EsFlowTaskSyncService.get().syncBatchToEs(Collections.singleton(6102L));
        assertEquals(Arrays.asList("6002", "6101"), docIds("epic_flow", null));
    }

    @Test
    void eachModelRecordsTheTimeItsOwnSyncStarted() {
        SampleStore.synced();
        // Both services take model ids and a progress callback with a percentage.
        List<BiConsumer<List<Long>, IntConsumer>> syncs = Arrays.asList(
                SyncDataService.get()::syncByModelIds, SyncDataSetService.get()::syncByModelIds);
        for (int i = 0; i < syncs.size(); i++) {
            // Taken while model 1001 ends or 1002 begins; the clock then moves on.
            Date[] mid = new Date[1];
            // With two models the first callback at 50 or more comes between model 1001 and 1002.
            // It records that instant and spins until the clock moves past it. A start time for
            // 1001 taken any later than its own start would then be after mid.
            syncs.get(i).accept(Arrays.asList(1001L, 1002L), p -> {
                if (p >= 50 && mid[0] == null) {
                    mid[0] = TimeServiceHelper.now();
                    while (!TimeServiceHelper.now().after(mid[0])) {
                        Thread.yield();
                    }
                }
            });
            Date recorded = QueryServiceHelper.queryOne("epic_model_sync", "syncdatatime,synctime",
                    new QFilter("model", "=", 1001L).toArray()).getDate(i == 0 ? "syncdatatime" : "synctime");
            assertFalse(recorded.after(mid[0]), String.valueOf(i));
        }
    }

    @Test
    void changeCheck() {
        SampleStore.reset();
        // 1001 is checked since time 0, 1002 since now, and 1003 has no entry.
        Date since = TimeServiceHelper.now();
        Map<Long, Date> sinceTimes = new HashMap<>();
        sinceTimes.put(1001L, new Date(0));
        sinceTimes.put(1002L, since);
        List<Long> ids = Arrays.asList(1001L, 1002L, 1003L);
        // A freshly reset store reports no change for 1001 even from time 0, while a model without
        // a since time counts as changed.
        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(1001L, false);
        expected.put(1002L, false);
        expected.put(1003L, true);
        assertEquals(expected, SyncChangeCheckService.get().checkChanges(ids, sinceTimes));
        // Removing a member of 1002 after "since" makes it count as changed.
        EpicSyncService.removeMember(1002, 23002);
        expected.put(1002L, true);
        assertEquals(expected, SyncChangeCheckService.get().checkChanges(ids, sinceTimes));
        // With no since map at all, every model counts as changed.
        assertFalse(SyncChangeCheckService.get().checkChanges(ids, null).containsValue(false));
    }
}
