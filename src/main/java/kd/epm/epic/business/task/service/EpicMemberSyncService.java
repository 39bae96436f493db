/*
 * Copies a model's dimension members from a remote service into epic_member records, either in
 * full or as changes since a given time, and maps stored records to search documents. syncMembers
 * walks the dimensions already stored locally for the model, so dimensions must be synced first. A
 * full sync (null sinceTime) deletes all of the model's members up front and then saves every
 * fetched page. An incremental sync first deletes local members whose ids the remote side no
 * longer returns. It then replaces each changed member by deleting it by id and saving it again.
 * Progress moves from 40 toward 100 as each dimension finishes.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.dimension.EpmMember;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;

public class EpicMemberSyncService {

    private static final EpicMemberSyncService INSTANCE = new EpicMemberSyncService();

    public static EpicMemberSyncService get() {
        return INSTANCE;
    }

    /**
     * 获取远程成员并保存到本地数据库
     *
     * @param appType  应用类型（用于调用远程服务）
     * @param modelId  模型ID
     * @param sinceTime 从开始时间到现在，为空时全量同步
     * @param progressCallback 进度回调 (40~100)
     */
    public void syncMembers(AppTypeEnum appType, long modelId,
                            Date sinceTime,
                            IntConsumer progressCallback) {
        // Same app id rule as the dimension sync: "cm" is dispatched as "bcm".
        String mserviceAppId = appType.getMserivceAppId().equals("cm") ? "bcm" : appType.getMserivceAppId();
        // Only dimensions already in epic_dimension for this model are synced. If there are none,
        // the loop does nothing, and a full sync still clears the model's members.
        DynamicObjectCollection dims = QueryServiceHelper.query("epic_dimension", "id",
                new QFilter("model", "=", modelId).toArray());

        // 全量同步，先清空
        if (sinceTime == null) {
            // After this wipe, pages are saved without any per-id delete.
            DeleteServiceHelper.delete("epic_member", new QFilter("model", "=", modelId).toArray());
        }
        int dimCount = dims.size();
        int di = 0;
        for (DynamicObject dim : dims) {
            long dimId = dim.getLong("id");
            if (sinceTime != null) {
                // 删除远程已不存在的本地成员
                Set<Long> localMemberIds = new HashSet<>();
                try (DataSet ds = QueryServiceHelper.queryDataSet("syncMemberDelete", "epic_member",
                        "id", new QFilter("dimension", "=", dimId).toArray(), null)) {
                    while (ds.hasNext()) {
                        localMemberIds.add(ds.next().getLong("id"));
                    }
                }

                // Remote ids are paged 100000 at a time, and a short or empty page ends the loop.
                // For example, 250000 ids take three calls, and the last call returns 50000.
                int idPage = 0;
                int idSize = 100000;
                while (true) {
                    List<Long> pageIds = (List<Long>)
                            DispatchServiceHelper.invokeBizService(appType.getColudNum(),
                                    mserviceAppId,
                                    "EpicSyncService",
                                    "getMemberIds",
                                    new Object[]{modelId, dimId, idPage++, idSize});
                    if (pageIds == null || pageIds.isEmpty()) {
                        break;
                    }
                    pageIds.forEach(localMemberIds::remove);
                    if (pageIds.size() < idSize) {
                        break;
                    }
                }

                if (!localMemberIds.isEmpty()) {
                    // Leftover ids are deleted in chunks of up to 100000.
                    BatchProcessHelper.batchConsume(new ArrayList<>(localMemberIds), idSize, ids ->
                            DeleteServiceHelper.delete("epic_member", new QFilter("id", "in", ids).toArray()));
                }
            }

            // Changed members are fetched 50000 per page, and the loop continues only while a page
            // is full. Exactly 100000 changed members therefore cost a third call that returns
            // nothing.
            int page = 0;
            int size = 50000;
            List<EpmMember> members;
            do {
                // page,size分页，获取远程差异成员
                members = (List<EpmMember>) DispatchServiceHelper.invokeBizService(appType.getColudNum(),
                                mserviceAppId,
                                "EpicSyncService",
                                "getChangedMembers",
                                new Object[]{modelId, dimId, sinceTime, page++, size});
                saveMemberBatch(members, modelId, dimId, sinceTime);
            } while (members != null && members.size() >= size );
            // di is counted only when a callback exists. With 4 dimensions, integer math on 40 +
            // di * 60 / 4 gives reports of 55, 70, 85 and 100.
            if (progressCallback != null) {
                di++;
                progressCallback.accept(40 + di * 60 / dimCount);
            }
        }
    }

    /**
     * 分批保存维度成员
     */
    private void saveMemberBatch(List<EpmMember> members, long modelId, long dimId,
                                  Date sinceTime) {
        // One timestamp per page, stored as syncdatatime on every member saved from it.
        Date now = TimeServiceHelper.now();
        // Saves in chunks of 5000 members.
        BatchProcessHelper.batchConsume(members, 5000, batch -> {
            // 增量时先删除已存在的记录（按id更新）
            if (sinceTime != null) {
                Set<Long> ids = batch.stream().map(EpmMember::getId).collect(Collectors.toSet());
                DeleteServiceHelper.delete("epic_member",
                        new QFilter("id", "in", ids).toArray());
            }
            List<DynamicObject> newMembers = new ArrayList<>(batch.size());
            for (EpmMember member : batch) {
                newMembers.add(toDynamicObject(member, modelId, dimId, now));
            }
            SaveServiceHelper.save(newMembers.toArray(new DynamicObject[0]));
        });
    }

    /**
     * Builds an epic_member record. The model and dimension come from the caller's arguments, not
     * from the member.
     */
    public static DynamicObject toDynamicObject(EpmMember member, long modelId, long dimId, Date syncTime) {
        DynamicObject memberDy = DynamicObjectUtils.newDynamicObject("epic_member");
        memberDy.set("id", member.getId());
        memberDy.set("model", modelId);
        memberDy.set("dimension", dimId);
        memberDy.set("number", member.getNumber());
        // shownumber falls back to number when the member has none.
        memberDy.set("shownumber", member.getShowNumber() != null ? member.getShowNumber() : member.getNumber());
        memberDy.set("simplename", member.getSimpleName());
        memberDy.set("view", member.getViewId());
        memberDy.set("parent", member.getParentId());
        memberDy.set("name", member.getName());
        memberDy.set("level", member.getLevel());
        memberDy.set("isleaf", member.isLeaf());
        memberDy.set("dseq", member.getSeq());
        memberDy.set("longnumber", member.getLongNumber());
        // The boolean flag is stored as "1" or "0".
        memberDy.set("enable", member.isEnable() ? "1" : "0");
        memberDy.set("description", member.getDescription());
        memberDy.set("semantic", member.getSemantic());
        memberDy.set("datatype", member.getDatatype());
        memberDy.set("drcrdirect", member.getDrcrdirect());
        memberDy.set("defcurrency", member.getDefcurrency());
        memberDy.set("syncdatatime", syncTime);
        return memberDy;
    }

    /**
     * DynamicObject 转换为 ES Document Map
     */
    public static Map<String, Object> toEsDocument(DynamicObject member) {
        // Keeps insertion order. The dimension, view and parent ids are written as strings under
        // the keys dimensionId, viewId and parentId, level is written as an int, and isleaf as a
        // boolean.
        Map<String, Object> doc = new LinkedHashMap<>(16);
        doc.put("id", member.getString("id"));
        doc.put("number", member.getString("number"));
        doc.put("name", member.getString("name"));
        doc.put("simplename", member.getString("simplename"));
        doc.put("description", member.getString("description"));
        doc.put("semantic", member.getString("semantic"));
        doc.put("dimensionId", member.getString("dimension"));
        doc.put("viewId", member.getString("view"));
        doc.put("level", member.getInt("level"));
        doc.put("parentId", member.getString("parent"));
        doc.put("isleaf", member.getBoolean("isleaf"));
        return doc;
    }
}
