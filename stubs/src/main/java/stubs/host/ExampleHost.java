// Stand-in for the host's job scheduler, as a runnable example: loads the sample data, runs one scheduled
// task of the project (class name and JSON params from the arguments) and prints its progress, its
// result and the rows and search index documents that the sync jobs store. The stand-in agent server, which is
// also the host web, runs on this machine meanwhile.
package stubs.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.es.EsIndexConfig;
import kd.epm.epbs.business.es.EsIndexService;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epic.common.constant.EpicIndexEnum;
import stubs.remote.AgentServer;
import stubs.remote.EpicEsSyncService;
import stubs.remote.SampleData;

public final class ExampleHost {

    private static final String[] ENTITIES = {"epic_model_sync", "epic_businessdomain", "epic_bizmodel",
            "epic_dimension", "epic_dimension_view", "epic_member", "epic_templatecatalog", "epic_template_member",
            "epic_indicator"};

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        String taskClass = args.length > 0 ? args[0] : "kd.epm.epic.business.task.EpicTotalTask";
        Map<String, Object> params = new HashMap<>(JSON.parseObject(args.length > 1 ? args[1] : "{}"));
        // JSON gives Integers; the tasks take lists of Long ids.
        params.replaceAll((key, value) -> value instanceof List ? ((List<?>) value).stream()
                .map(o -> o instanceof Integer ? Long.valueOf((Integer) o) : o).collect(Collectors.toList()) : value);
        SampleData.load();
        // the agent server and the host web (agent_url, epic.host.url) run on this machine for the run
        AgentServer.start();
        RequestContext.set(new RequestContext());
        if (taskClass.endsWith(".EpicTotalTask") && QueryServiceHelper.query("epic_model_sync", "id", null).isEmpty()) {
            // The full sync covers only models synced before, so the sample models' metadata is synced first.
            Map<String, Object> first = new HashMap<>();
            first.put("modelIds", modelIds("epbs_model", "id"));
            run("kd.epm.epic.business.task.EpicSyncDataComboTask", first);
        }
        run(taskClass, params);

        for (String entity : ENTITIES) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "*", null)) {
                Map<String, Object> values = new LinkedHashMap<>(row.getValues());
                values.values().removeIf(v -> v instanceof Collection);
                rows.add(values);
            }
            print("entity " + entity, rows);
        }
        List<String> indexes = new ArrayList<>();
        for (EpicIndexEnum index : EpicIndexEnum.values()) {
            indexes.add(index.getIndexName());
        }
        for (Long modelId : modelIds("epic_dimension", "model")) {
            indexes.add(EpicIndexEnum.MEMBER_PREFIX.getIndexName() + modelId);
        }
        for (EsIndexConfig config : new EpicEsSyncService().getEsIndices()) {
            indexes.add(config.getIndexName());
        }
        for (String index : indexes) {
            if (EsIndexService.get().indexExists(index)) {
                print("index " + index, EsIndexService.get().getDocuments(index));
            }
        }
        AgentServer.stop();
    }

    private static List<Long> modelIds(String entity, String field) {
        return QueryServiceHelper.query(entity, field, null).stream()
                .map(row -> row.getLong(field)).distinct().collect(Collectors.toList());
    }

    private static void run(String taskClass, Map<String, Object> params) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        StringBuilder progress = new StringBuilder();
        task.setProgressListener(percent -> {
            if (!progress.toString().endsWith(" " + percent)) {
                progress.append(' ').append(percent);
            }
        });
        System.out.println("== run " + taskClass + " " + params);
        task.execute(RequestContext.get(), params);
        System.out.println("progress:" + progress);
        if (task instanceof AbstractEpbsTask) {
            JobResult result = ((AbstractEpbsTask) task).getJobResult();
            System.out.println("result: " + result.getCode() + (result.getMsg() == null ? "" : " " + result.getMsg()));
        }
    }

    private static void print(String title, List<Map<String, Object>> rows) {
        System.out.println(title + ": " + rows.size());
        for (Map<String, Object> row : rows.subList(0, Math.min(3, rows.size()))) {
            System.out.println("  " + row);
        }
    }
}
