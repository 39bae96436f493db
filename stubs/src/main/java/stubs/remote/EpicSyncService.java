// Stand-in for a source app's metadata sync service (EpicSyncService): serves each model's business
// domains, biz models, dimensions, members and templates from stubs/data/model-<id>.json, kept in
// memory so tests can change or remove members at the source. Methods are static (the dispatcher
// calls them on its instance) so that the service and the test API share one lock.
package stubs.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.model.dimension.EpmBizModel;
import kd.epm.epbs.business.model.dimension.EpmBusinessDomain;
import kd.epm.epbs.business.model.dimension.EpmDimension;
import kd.epm.epbs.business.model.dimension.EpmMember;
import kd.epm.epbs.business.model.dimension.EpmView;

public class EpicSyncService {

    private static final Map<Long, Source> SOURCES = new HashMap<>();

    /** One model's data at the source; a model without a data file has none. */
    private static final class Source {
        List<EpmBusinessDomain> domains;
        List<EpmBizModel> bizModels;
        List<EpmDimension> dimensions = new ArrayList<>();
        final Map<Long, EpmMember> members = new LinkedHashMap<>();
        List<Map<String, Object>> templates = new ArrayList<>();
        List<Map<String, Object>> catalogs = new ArrayList<>();
        Date lastChange;
    }

    private static Source source(long modelId) {
        return SOURCES.computeIfAbsent(modelId, id -> {
            JSONObject json = SampleData.read("model-" + id + ".json");
            Source source = new Source();
            source.lastChange = json == null || json.getDate("modifyTime") == null ? new Date(0) : json.getDate("modifyTime");
            source.domains = SampleData.array(json, "domains").toJavaList(EpmBusinessDomain.class);
            source.bizModels = SampleData.array(json, "bizModels").toJavaList(EpmBizModel.class);
            for (JSONObject dimJson : SampleData.array(json, "dimensions").toJavaList(JSONObject.class)) {
                EpmDimension dim = dimJson.toJavaObject(EpmDimension.class);
                for (EpmView view : dim.getViews()) {
                    view.setDimensionId(dim.getId());
                }
                source.dimensions.add(dim);
                for (EpmMember member : SampleData.array(dimJson, "members").toJavaList(EpmMember.class)) {
                    member.setDimensionId(dim.getId());
                    if (member.getViewId() == null) {
                        member.setViewId(dim.getViews().get(0).getId());
                    }
                    member.setModifyTime(source.lastChange);
                    source.members.put(member.getId(), member);
                }
            }
            for (JSONObject catalog : SampleData.array(json, "templateCatalogs").toJavaList(JSONObject.class)) {
                source.catalogs.add(withLongs(catalog, "id"));
            }
            for (JSONObject template : SampleData.array(json, "templates").toJavaList(JSONObject.class)) {
                source.templates.add(withLongs(template, "id", "templatecatalog"));
            }
            return source;
        });
    }

    private static Map<String, Object> withLongs(JSONObject json, String... idKeys) {
        Map<String, Object> map = new LinkedHashMap<>(json);
        for (String key : idKeys) {
            map.put(key, json.getLong(key));
        }
        return map;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), page * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    public static synchronized List<EpmBusinessDomain> getBusinessDomainList(Long modelId) {
        return new ArrayList<>(source(modelId).domains);
    }

    public static synchronized List<EpmBizModel> getBizModelList(Long modelId) {
        return new ArrayList<>(source(modelId).bizModels);
    }

    public static synchronized List<EpmDimension> getDimensionsWithViews(Long modelId) {
        return new ArrayList<>(source(modelId).dimensions);
    }

    /** One page (0-based) of the ids of the dimension's current members. */
    public static synchronized List<Long> getMemberIds(Long modelId, Long dimId, Integer page, Integer size) {
        List<Long> ids = new ArrayList<>();
        for (EpmMember member : source(modelId).members.values()) {
            if (dimId.equals(member.getDimensionId())) {
                ids.add(member.getId());
            }
        }
        return page(ids, page, size);
    }

    /** One page (0-based) of the dimension's members modified at or after sinceTime, or of all when it is null. */
    public static synchronized List<EpmMember> getChangedMembers(Long modelId, Long dimId, Date sinceTime, Integer page, Integer size) {
        List<EpmMember> hits = new ArrayList<>();
        for (EpmMember member : source(modelId).members.values()) {
            if (dimId.equals(member.getDimensionId())
                    && (sinceTime == null || !member.getModifyTime().before(sinceTime))) {
                hits.add(member);
            }
        }
        return page(hits, page, size);
    }

    /** Maps with keys id, number, name, templatecatalog (catalog id), description, sequence. */
    public static synchronized List<Map<String, Object>> getTemplateData(Long modelId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> template : source(modelId).templates) {
            result.add(new LinkedHashMap<>(template));
        }
        return result;
    }

    /** Maps with keys id, number, name, instruction, sequence. */
    public static synchronized List<Map<String, Object>> getTemplateCatalogData(Long modelId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> catalog : source(modelId).catalogs) {
            result.add(new LinkedHashMap<>(catalog));
        }
        return result;
    }

    /** For each model, whether its data changed at or after its since time (true when it has none). */
    public static synchronized Map<Long, Boolean> batchHasDataChanges(List<Long> modelIds, Map<Long, Date> sinceTimeMap) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long modelId : modelIds) {
            Date since = sinceTimeMap == null ? null : sinceTimeMap.get(modelId);
            result.put(modelId, since == null || !source(modelId).lastChange.before(since));
        }
        return result;
    }

    /** A copy of the member as the source holds it, or null; for tests. */
    public static synchronized EpmMember getMember(long modelId, long memberId) {
        EpmMember member = source(modelId).members.get(memberId);
        return member == null ? null : JSON.parseObject(JSON.toJSONString(member), EpmMember.class);
    }

    /** Adds or replaces a member at the source (it must carry its dimension and view ids), modified now; for tests. */
    public static synchronized void putMember(long modelId, EpmMember member) {
        Source source = source(modelId);
        source.lastChange = TimeServiceHelper.now();
        member.setModifyTime(source.lastChange);
        source.members.put(member.getId(), member);
    }

    /** Removes a member at the source; for tests. */
    public static synchronized void removeMember(long modelId, long memberId) {
        Source source = source(modelId);
        source.members.remove(memberId);
        source.lastChange = TimeServiceHelper.now();
    }

    /** Forgets all changes: the next call reads the data files again; for tests. */
    public static synchronized void reset() {
        SOURCES.clear();
    }
}
