// Stand-in for the base module's search index service (Elasticsearch): in-memory indexes, one map
// per JVM, of documents keyed by their "id".
package kd.epm.epbs.business.es;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.es.model.AddFieldsRequest;
import kd.epm.epbs.business.es.model.FieldQueryRequest;
import kd.epm.epbs.business.es.model.FieldQueryResponse;
import kd.epm.epbs.business.es.model.GetIndexFieldsResponse;

public class EsIndexService {

    private static final EsIndexService INSTANCE = new EsIndexService();

    private final Map<String, Map<String, EsIndexField>> fields = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> documents = new HashMap<>();

    public static EsIndexService get() {
        return INSTANCE;
    }

    public synchronized boolean indexExists(String indexName) {
        return fields.containsKey(indexName);
    }

    public synchronized void createIndex(EsIndexConfig config) {
        if (indexExists(config.getIndexName())) {
            throw new IllegalStateException("Index already exists: " + config.getIndexName());
        }
        Map<String, EsIndexField> map = new LinkedHashMap<>();
        for (EsIndexField field : config.getFields()) {
            map.put(field.getName(), field);
        }
        fields.put(config.getIndexName(), map);
        documents.put(config.getIndexName(), new LinkedHashMap<>());
    }

    /** The index's fields, or null when there is no such index. */
    public synchronized GetIndexFieldsResponse getIndexFieldsTyped(String indexName) {
        Map<String, EsIndexField> map = fields.get(indexName);
        if (map == null) {
            return null;
        }
        List<GetIndexFieldsResponse.FieldInfo> list = new ArrayList<>(map.size());
        for (EsIndexField field : map.values()) {
            list.add(new GetIndexFieldsResponse.FieldInfo(field.getName()));
        }
        return new GetIndexFieldsResponse(list);
    }

    public synchronized void addFields(AddFieldsRequest request) {
        Map<String, EsIndexField> map = index(request.getIndexName(), fields);
        for (EsIndexField field : request.getFields()) {
            map.putIfAbsent(field.getName(), field);
        }
    }

    /** Drops the index; nothing happens when it does not exist. */
    public synchronized void deleteIndex(String indexName) {
        fields.remove(indexName);
        documents.remove(indexName);
    }

    /** Inserts each document, or replaces the stored one with the same "id". */
    public synchronized void bulkUpsertDocuments(String indexName, List<Map<String, Object>> docs) {
        Map<String, Map<String, Object>> store = index(indexName, documents);
        for (Map<String, Object> doc : docs) {
            store.put(String.valueOf(doc.get("id")), new LinkedHashMap<>(doc));
        }
    }

    /** Deletes the documents whose field, as text, equals one of the values. */
    public synchronized void deleteByField(String indexName, String field, List<String> values) {
        Map<String, Map<String, Object>> store = documents.get(indexName);
        if (store != null) {
            store.values().removeIf(doc -> values.contains(String.valueOf(doc.get(field))));
        }
    }

    public synchronized void deleteDocuments(String indexName, List<String> ids) {
        Map<String, Map<String, Object>> store = documents.get(indexName);
        if (store != null) {
            store.keySet().removeAll(ids);
        }
    }

    /** One page (1-based) of the documents in insertion order, with only the selected fields (all when none). */
    public synchronized FieldQueryResponse queryFields(FieldQueryRequest request) {
        Map<String, Map<String, Object>> store = documents.get(request.getIndexName());
        List<Map<String, Object>> all = store == null ? new ArrayList<>() : new ArrayList<>(store.values());
        int size = request.getPageSize();
        int from = Math.min(all.size(), Math.max(0, request.getPageIndex() - 1) * size);
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> doc : all.subList(from, Math.min(all.size(), from + size))) {
            Map<String, Object> record = new LinkedHashMap<>(doc);
            if (request.getSelectFields() != null && !request.getSelectFields().isEmpty()) {
                record.keySet().retainAll(request.getSelectFields());
            }
            records.add(record);
        }
        return new FieldQueryResponse(records, (all.size() + size - 1) / size);
    }

    /** Copies of all documents of the index (empty when there is no such index), for tests. */
    public synchronized List<Map<String, Object>> getDocuments(String indexName) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Map<String, Object>> store = documents.get(indexName);
        if (store != null) {
            for (Map<String, Object> doc : store.values()) {
                result.add(new LinkedHashMap<>(doc));
            }
        }
        return result;
    }

    private static <T> T index(String indexName, Map<String, T> map) {
        T value = map.get(indexName);
        if (value == null) {
            throw new IllegalStateException("No such index: " + indexName);
        }
        return value;
    }
}
