// Stand-in for the source apps' own databases: reads the sample data files of stubs/data (or of the
// directory in system property epic.stubs.data) and seeds the host's epbs_model and epbs_dimtype rows
// and EPIC's own public dimensions (model 0).
package stubs.remote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.dimension.EpmDimension;
import kd.epm.epbs.business.model.dimension.EpmMember;
import kd.epm.epbs.business.model.dimension.EpmView;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epic.business.task.service.EpicMemberSyncService;

public final class SampleData {

    private SampleData() {
    }

    /** The parsed file, or null when it does not exist. */
    public static JSONObject read(String file) {
        Path path = Paths.get(System.getProperty("epic.stubs.data", "stubs/data"), file);
        if (!Files.exists(path)) {
            return null;
        }
        try {
            return JSON.parseObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The array under the key, or an empty one. */
    static JSONArray array(JSONObject json, String key) {
        JSONArray array = json == null ? null : json.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Saves the models of models.json as epbs_model rows and its dimension types as EPIC epbs_dimtype rows,
     * then model-0.json's public dimensions, views and members as the host's own rows of model 0.
     */
    public static void load() {
        JSONObject json = read("models.json");
        if (json == null) {
            throw new IllegalStateException("No sample data models.json under " + System.getProperty("epic.stubs.data", "stubs/data"));
        }
        List<DynamicObject> rows = new ArrayList<>();
        Map<String, Long> dimTypeIds = new HashMap<>();
        for (JSONObject model : array(json, "models").toJavaList(JSONObject.class)) {
            rows.add(row("epbs_model", model));
        }
        for (JSONObject dimType : array(json, "dimtypes").toJavaList(JSONObject.class)) {
            DynamicObject row = row("epbs_dimtype", dimType);
            row.set("type", DimTypeEnum.valueOf(dimType.getString("type")).getValue());
            row.set("appnumber", AppTypeEnum.EPIC.getAppNum());
            rows.add(row);
            dimTypeIds.put(dimType.getString("type"), dimType.getLong("id"));
        }
        Date now = TimeServiceHelper.now();
        for (JSONObject dimJson : array(read("model-0.json"), "dimensions").toJavaList(JSONObject.class)) {
            EpmDimension dim = dimJson.toJavaObject(EpmDimension.class);
            DynamicObject dimRow = publicRow("epic_dimension", dim.getId(), dim.getNumber(), dim.getName(), dim.getDseq());
            dimRow.set("dimtype", dimTypeIds.get(dim.getDimTypeEnum().name()));
            rows.add(dimRow);
            for (EpmView view : dim.getViews()) {
                DynamicObject viewRow = publicRow("epic_dimension_view", view.getId(), view.getNumber(), view.getName(), view.getDseq());
                viewRow.set("dimension", dim.getId());
                rows.add(viewRow);
            }
            for (EpmMember member : array(dimJson, "members").toJavaList(EpmMember.class)) {
                DynamicObject memberRow = EpicMemberSyncService.toDynamicObject(member, 0L, dim.getId(), now);
                if (member.getViewId() == null) {
                    memberRow.set("view", dim.getViews().get(0).getId());
                }
                rows.add(memberRow);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject publicRow(String entity, Long id, String number, String name, Integer seq) {
        DynamicObject row = new DynamicObject(entity);
        row.set("id", id);
        row.set("model", 0L);
        row.set("number", number);
        row.set("name", name);
        row.set("dseq", seq);
        return row;
    }

    private static DynamicObject row(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(entity);
        json.forEach(row::set);
        row.set("id", json.getLong("id"));
        return row;
    }
}
