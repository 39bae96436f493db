/*
 * Reads rows of the "epic_member" entity and turns them into member beans, simple-member maps,
 * number sets or counts. One shared instance is reached through get(), while getMaxDseqMap is
 * static and needs none. The find overloads narrow step by step: dimension only, then dimension
 * plus views, then dimension, views and a text filter, which builds a QFilter and passes it to the
 * QFilter overload that runs the paged query sorted by level then dseq. count builds the same
 * condition as the five-argument find, so a total matches the pages it describes. getSimpleMembers
 * queries each dimension's member numbers in batches of 5000.
 */
package kd.epm.epic.business.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.QueryByPageServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epic.business.dimension.api.EpicMemberBean;
import kd.epm.epic.business.dimension.bean.EpicSimpleMember;

/**
 * 成员服务帮助类
 */
public class EpicMemberServiceHelper {

    /**
     * Used by the find and count methods to record their query arguments.
     */
    private static final Log log = LogFactory.getLog(EpicMemberServiceHelper.class);

    /**
     * 懒加载 单例类
     */
    private static class InstanceHolder {
        /**
         * Class initialization runs once, so the instance is created a single time, on the first
         * call to get().
         */
        private static final EpicMemberServiceHelper INSTANCE = new EpicMemberServiceHelper();
    }

    /**
     * 获取实例
     *
     * @return EpicMemberServiceHelper 实例
     */
    public static EpicMemberServiceHelper get() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 私有构造函数
     */
    private EpicMemberServiceHelper() {
    }

    /**
     * 根据ID查询成员信息
     *
     * @param id 成员ID
     * @return EpicMemberBean
     */
    public EpicMemberBean findById(Long id) {
        // Both null and 0 mean "no member" and return null without running a query.
        if (id == null || id == 0L) {
            return null;
        }
        // 查询对象
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(
                "epic_member",
                "id,number,name,view_id,parent_id,level,isleaf",
                new QFilter[]{
                        new QFilter("id", "=", id)
                });
        // No row matches the id, so there is no member to return.
        if (dy == null) {
            return null;
        }
        // The field mapping matches the lambda in find(QFilter, int, int); a field added to one
        // should be added to the other.
        EpicMemberBean bean = new EpicMemberBean();
        bean.setId(dy.getLong("id"));
        bean.setNumber(dy.getString("number"));
        bean.setName(dy.getString("name"));
        bean.setParentId(dy.getLong("parent_id"));
        bean.setViewId(dy.getLong("view_id"));
        // 层级
        bean.setLevel(dy.getInt("level"));
        // 是否叶子节点
        bean.setIsleaf(dy.getBoolean("isleaf"));
        return bean;
    }

    /**
     * 获取指定父成员下最大排序号的集合
     *
     * @param parentIds 父成员id
     * @return 父成员下最大排序号
     */
    public static Map<Long, Integer> getMaxDseqMap(Set<Long> parentIds) {
        // The returned empty map is immutable, so callers must not put entries into it.
        if (parentIds == null || parentIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // One unpaged query loads every row whose parent is in the set.
        DynamicObjectCollection query = QueryServiceHelper.query("epic_member", "parent, dseq", new QFilter("parent", "in", parentIds).toArray());
        // <父成员,最大排序号>
        Map<Long, Integer> result = new HashMap<>();
        for (DynamicObject obj : query) {
            Long parentId = obj.getLong("parent");
            Integer oldSeq = result.get(parentId);
            int seq = obj.getInt("dseq");
            // Keeps a running maximum per parent. For example, rows (parent 1, dseq 3), (1, 7),
            // (1, 5) leave 1 → 7. A parent with no rows gets no key, so a lookup for it returns
            // null.
            result.put(parentId, oldSeq == null ? seq : Math.max(oldSeq, seq));
        }
        return result;
    }

    /**
     * 根据维度和成员编码集合获取成员简要信息
     *
     * @param dimMemberMap 维度和成员编码集合映射
     * @return Map<Long, Map < String, EpicSimpleMember>> 维度ID和成员编码-成员简要信息映射
     */
    public Map<Long, Map<String, EpicSimpleMember>> getSimpleMembers(Map<Long, Set<String>> dimMemberMap) {
        // A null or empty input returns an immutable empty map.
        if (dimMemberMap == null || dimMemberMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // 批量大小
        final int BATCH_SIZE = 5000;

        // 最终结果: Map<维度ID, Map<成员编码, 成员简要信息>>
        Map<Long, Map<String, EpicSimpleMember>> result = new HashMap<>(16);

        // 循环每个维度处理其成员编码集合
        for (Map.Entry<Long, Set<String>> entry : dimMemberMap.entrySet()) {
            Long dimensionId = entry.getKey();
            Set<String> memberNumbers = entry.getValue();

            // 跳过空集合
            if (memberNumbers == null || memberNumbers.isEmpty()) {
                // A dimension with a null or empty set gets no key in the result.
                continue;
            }

            // 将Set<String> 转换为 List<List<String>>
            List<List<String>> batches = new ArrayList<>((memberNumbers.size() + BATCH_SIZE - 1) / BATCH_SIZE);
            List<String> tempList = new ArrayList<>(memberNumbers);
            // Slices the list into views of at most 5000 items. For 12001 numbers this gives
            // [0,5000), [5000,10000) and [10000,12001).
            for (int i = 0; i < tempList.size(); i += BATCH_SIZE) {
                int end = Math.min(i + BATCH_SIZE, tempList.size());
                batches.add(tempList.subList(i, end));
            }

            // 对于每个批次，创建 QFilter
            for (List<String> batch : batches) {
                // Each query is limited to one dimension and one batch, so the IN list never
                // exceeds 5000 values.
                List<QFilter> qFilters = Arrays.asList(
                        // 当前维度
                        new QFilter("dimension", "=", dimensionId),
                        // 当前批次的成员编码
                        new QFilter("number", "in", batch.toArray())
                );
                DynamicObjectCollection query = QueryServiceHelper.query("epic_member",
                        "id, number, name, dimension",
                        qFilters.toArray(new QFilter[0]));
                // The inner map is created even when the query finds nothing. Any dimension with a
                // non-empty set therefore gets a key, and numbers with no matching row are simply
                // absent.
                Map<String, EpicSimpleMember> memberMap = result.computeIfAbsent(dimensionId, k -> new HashMap<>(16));
                for (DynamicObject obj : query) {
                    String memberNumber = obj.getString("number");
                    EpicSimpleMember simpleMember = new EpicSimpleMember();
                    simpleMember.setId(obj.getLong("id"));
                    simpleMember.setNumber(memberNumber);
                    simpleMember.setName(obj.getString("name"));

                    // Keyed by number, so if two rows in a dimension share a number, the later row
                    // replaces the earlier one.
                    memberMap.put(memberNumber, simpleMember);
                }
            }
        }
        return result;
    }

    /**
     * 批量列举指定维度Dimension下的视图View对应的成员
     *
     * @param dimViews <维度ID, 视图ID集合>
     * @param top      最大返回查询成员数量
     * @return 维度和对应的成员
     */
    public Map<Long, List<EpicMemberBean>> find(Map<Long, Set<Long>> dimViews, int top) {
        // Only the upper bound is checked. A top above 10000 throws a business exception with a
        // localized message.
        if (top > 10000) {
            throw new KDBizException(String.format(ResManager.loadKDString("单次最多查询%s条数据", "EpicMemberServiceHelper_1", "epm-epic-business", new Object[0]), 10000));
        }

        // dimViews must not be null, because size() is called on it before any check.
        Map<Long, List<EpicMemberBean>> result = new HashMap<>(dimViews.size());
        for (Map.Entry<Long, Set<Long>> entry : dimViews.entrySet()) {
            QFilter qFilter = new QFilter("dimension", "=", entry.getKey());
            // A null view set leaves out the view condition, so every view of the dimension is
            // included.
            if (entry.getValue() != null) {
                qFilter.and("view", "in", entry.getValue());
            }
            // Each dimension is queried with page index 0 and page size top, so each gets at most
            // top members in level, dseq order.
            List<EpicMemberBean> epicMemberBeans = find(qFilter, 0, top);
            result.put(entry.getKey(), epicMemberBeans);
        }

        return result;
    }

    /**
     * 查询对应维度下的成员
     *
     * @param dimensionId 维度ID
     * @param pageIndex   页码
     * @param pageSize    页面大小
     * @return 维度下成员集合
     */
    public List<EpicMemberBean> find(long dimensionId, int pageIndex, int pageSize) {
        // A null viewIds means no view restriction.
        return find(dimensionId, null, pageIndex, pageSize);
    }

    /**
     * 查询对应维度和视图下的成员
     *
     * @param dimensionId 维度ID
     * @param viewIds     视图ID
     * @param pageIndex   页码
     * @param pageSize    页面大小
     * @return 维度下成员集合
     */
    public List<EpicMemberBean> find(long dimensionId, Set<Long> viewIds, int pageIndex, int pageSize) {
        // A null filter leaves out the name/number condition.
        return find(dimensionId, viewIds, pageIndex, pageSize, null);
    }

    /**
     * 查询对应维度和视图下的成员
     *
     * @param dimensionId 维度ID
     * @param viewIds     视图ID
     * @param pageIndex   页码
     * @param pageSize    页面大小
     * @param filter      过滤条件(code\name)，为空则全量查询
     * @return 维度下成员集合
     */
    public List<EpicMemberBean> find(long dimensionId, Set<Long> viewIds, int pageIndex, int pageSize, String filter) {
        log.info("EpicMemberService find,dimensionId:" + dimensionId + ",pageIndex:" + pageIndex + "pageSize:" + pageSize);

        QFilter qFilter = new QFilter("dimension", "=", dimensionId);
        if (viewIds != null) {
            qFilter.and("view", "in", viewIds);
        }
        // The text is wrapped in % on both sides, so it matches a substring of the name or of the
        // number. For example, "01" matches number "A0102". This OR pair is ANDed with the
        // dimension and view conditions.
        if (StringUtils.isNotEmpty(filter)) {
            qFilter.and(new QFilter("name", "like", "%" + filter + "%").
                    or("number", "like", "%" + filter + "%"));
        }
        return find(qFilter, pageIndex, pageSize);
    }

    /**
     * qFilter must not be null. Paging is done by QueryByPageServiceHelper, and rows are sorted by
     * level then dseq.
     */
    public List<EpicMemberBean> find(QFilter qFilter, int pageIndex, int pageSize) {
        DynamicObjectCollection dynamicObjects = QueryByPageServiceHelper.queryByPage("epic_member", "id,number,name,view_id,parent_id,level,isleaf", qFilter.toArray(), "level,dseq", pageIndex, pageSize);

        // Each row becomes a bean with the same fields that findById fills.
        return dynamicObjects.stream().map(o -> {
            EpicMemberBean bean = new EpicMemberBean();
            bean.setId(o.getLong("id"));
            bean.setNumber(o.getString("number"));
            bean.setName(o.getString("name"));
            bean.setParentId(o.getLong("parent_id"));
            bean.setViewId(o.getLong("view_id"));
            // 层级
            bean.setLevel(o.getInt("level"));
            // 是否叶子节点
            bean.setIsleaf(o.getBoolean("isleaf"));
            return bean;
        }).collect(Collectors.toList());
    }

    /**
     * The query is unpaged. Collecting into a Set merges duplicate numbers.
     */
    public Set<String> findNumbers(QFilter qFilter) {
        DynamicObjectCollection dynamicObjects = QueryByPageServiceHelper.query("epic_member", "id,number", qFilter.toArray());
        return dynamicObjects.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 统计对应维度和视图下的成员数量
     *
     * @param dimensionId 维度ID
     * @param viewIds     视图ID
     * @param filter      过滤条件: code or name
     * @return 维度下成员数量
     */
    public int count(long dimensionId, Set<Long> viewIds, String filter) {
        log.info("EpicMemberService count,dimensionId:" + dimensionId + ",viewIds:" + viewIds + ",filter:" + filter);

        QFilter qFilter = new QFilter("dimension", "=", dimensionId);
        if (viewIds != null) {
            qFilter.and("view", "in", viewIds);
        }
        // This condition repeats the one in the five-argument find, so the count and the paged
        // results cover the same rows.
        if (StringUtils.isNotEmpty(filter)) {
            qFilter.and(new QFilter("name", "like", "%" + filter + "%").
                    or("number", "like", "%" + filter + "%"));
        }
        // 根据过滤条件查询成员数量
        return QueryByPageServiceHelper.queryCount("epic_member", qFilter.toArray());
    }
}
