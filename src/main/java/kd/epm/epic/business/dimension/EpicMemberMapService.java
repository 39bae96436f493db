/*
 * Reads the member mapping records that link a dimension member's number to a data-model member
 * value for one data model and dimension, in either direction. One shared instance is obtained
 * through get().
 */
package kd.epm.epic.business.dimension;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EpicMemberMapService {

    public static final String SERVICE_ID = "epic_memmap";

    /**
     * The holder class creates the single instance the first time get() is called.
     */
    private static class InstanceHolder {
        private static final EpicMemberMapService INSTANCE = new EpicMemberMapService();
    }


    public static EpicMemberMapService get() {
        return EpicMemberMapService.InstanceHolder.INSTANCE;
    }

    private EpicMemberMapService() {
    }


    /**
     * Maps member number to dmmember; numbers with no mapping are absent, and for repeated numbers
     * the first record kept wins.
     */
    public Map<String, String> getMemberMap(long dataModelId, long dimId, Set<String> memberNumberSet) {
        QFilter qFilter = new QFilter("datamodel", "=", dataModelId)
                .and("dimension", "=", dimId)
                // 关联数据模型维度成员的编码
                .and("member.number", "in", memberNumberSet);
        DynamicObjectCollection query = QueryServiceHelper.query(SERVICE_ID, "member.number,dmmember", qFilter.toArray());
        return query.stream().collect(Collectors.toMap(o -> o.getString("member.number")
                , o -> o.getString("dmmember"), (o1, o2) -> o1));
    }

    /**
     * Maps dmmember back to member number; when several members map to one value, the first record
     * kept wins.
     */
    public Map<String, String> getReverseMemberMap(long dataModelId, long dimId, Set<String> dmmemberSet) {
        QFilter qFilter = new QFilter("datamodel", "=", dataModelId)
                .and("dimension", "=", dimId)
                // 这个关联的维度成员的编码
                .and("dmmember", "in", dmmemberSet);
        DynamicObjectCollection query = QueryServiceHelper.query(SERVICE_ID, "member.number,dmmember", qFilter.toArray());
        return query.stream().collect(Collectors.toMap(o -> o.getString("dmmember")
                , o -> o.getString("member.number"), (o1, o2) -> o1));
    }

}
