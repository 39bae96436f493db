// Stand-in for the source apps' own databases: reads the sample data files of stubs/data (or of the
// directory in system property epic.stubs.data) and seeds the host's epbs_model and epbs_dimtype rows.
package stubs.remote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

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

    /** Saves the models of models.json as epbs_model rows and its dimension types as EPIC epbs_dimtype rows. */
    public static void load() {
        JSONObject json = read("models.json");
        if (json == null) {
            throw new IllegalStateException("No sample data models.json under " + System.getProperty("epic.stubs.data", "stubs/data"));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (JSONObject model : array(json, "models").toJavaList(JSONObject.class)) {
            rows.add(row("epbs_model", model));
        }
        for (JSONObject dimType : array(json, "dimtypes").toJavaList(JSONObject.class)) {
            DynamicObject row = row("epbs_dimtype", dimType);
            row.set("type", DimTypeEnum.valueOf(dimType.getString("type")).getValue());
            row.set("appnumber", AppTypeEnum.EPIC.getAppNum());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject row(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(entity);
        json.forEach(row::set);
        row.set("id", json.getLong("id"));
        return row;
    }
}
