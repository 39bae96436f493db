// Stand-in for a source app's search index export service (EpicEsSyncService): its index
// definitions and documents come from stubs/data/app-es.json.
package stubs.remote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.es.EsIndexConfig;
import kd.epm.epbs.business.es.EsIndexField;

public class EpicEsSyncService {

    public List<EsIndexConfig> getEsIndices() {
        List<EsIndexConfig> result = new ArrayList<>();
        for (JSONObject index : SampleData.array(SampleData.read("app-es.json"), "indices").toJavaList(JSONObject.class)) {
            List<EsIndexField> fields = new ArrayList<>();
            for (Map.Entry<String, Object> field : index.getJSONObject("fields").entrySet()) {
                fields.add(new EsIndexField(field.getKey(), String.valueOf(field.getValue())));
            }
            result.add(new EsIndexConfig(index.getString("indexName"), fields));
        }
        return result;
    }

    /** The documents of the index that belong to the model. */
    public List<Map<String, Object>> getDocuments(Long modelId, String indexName) {
        JSONObject json = SampleData.read("app-es.json");
        JSONObject documents = json == null ? null : json.getJSONObject("documents");
        List<Map<String, Object>> result = new ArrayList<>();
        for (JSONObject doc : SampleData.array(documents, indexName).toJavaList(JSONObject.class)) {
            if (String.valueOf(modelId).equals(doc.getString("modelId"))) {
                result.add(new LinkedHashMap<>(doc));
            }
        }
        return result;
    }
}
