/*
 * Imports dimension members from an Excel sheet into one dimension and view: transDataList turns
 * each row into an EpicExcelMember, checks its fields, and splits rows into updates (number
 * already stored) and new members. New members then get their parent resolved, either a stored
 * member or another new row, which fixes each one's id, long number, level and sequence. Row
 * errors go into the shared ValidResult under the Excel row number, and rows with errors are
 * dropped. The number sets filled during transDataList are read later by getExistParentMap,
 * getUpdateMembers and save, so save must run after transDataList on the same instance.
 */
package kd.epm.epic.business.dimension;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epic.business.dimension.imports.EpicExcelMember;
import kd.epm.epic.business.dimension.imports.EpicImportMember;
import kd.epm.epic.business.dimension.imports.EpicMemberImportContext;

/**
 * The three sets below hold per-import state and are never cleared, so one instance serves one
 * import.
 */
public class EpicMemberExcelImportHandler extends ExcelImportHandler<EpicMemberImportContext, EpicExcelMember> {
    private static final String EPIC_MEMBER_ENTITY = "epic_member";

    public EpicMemberExcelImportHandler(EpicMemberImportContext context) {
        super(context);
    }

    /**
     * 要更新的
     */
    private final Set<String> updateNumbers = Sets.newLinkedHashSet();
    /**
     * 已存在的上级
     */
    private final Set<String> existParentNumbers = Sets.newLinkedHashSet();
    /**
     * 要新增的
     */
    private final Set<String> addNewMemberNumbers = Sets.newLinkedHashSet();

    /**
     * Includes every number whose row passed the field checks, even a new row that the parent
     * checks later removed.
     */
    public Set<String> getSaveMemberNumbers() {
        Set<String> numberSet = new HashSet<>(updateNumbers);
        numberSet.addAll(addNewMemberNumbers);
        return numberSet;
    }

    @Override
    protected List<EpicExcelMember> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        // 获取所有数据
        List<Map<String, Object>> fieldDataList = workBookData.getFieldDataList();

        // 导入中的新增数据
        List<EpicExcelMember> addNewMemberList = new ArrayList<>(fieldDataList.size());
        // 导入中的更新数据
        List<EpicExcelMember> updateMemberList = new ArrayList<>(fieldDataList.size());

        // Stored numbers are read once up front; each row is classed as an update or a new member
        // by membership in this set.
        int headerRowIndex = getContext().getHeaderRowIndex();

        Set<String> existMemberNumbers = getExistMemberNumbers();

        // 完成Excle中Map转obj封装
        for (int i = 0; i < fieldDataList.size(); i++) {
            Map<String, Object> data = fieldDataList.get(i);
            if (data.isEmpty()) {
                continue;
            }
            // 换算为Excel中的行号
            int rowIndex = i + headerRowIndex + 2;
            // With headerRowIndex 0, the entry at i = 0 is reported as row 2. Any exception from
            // parsing or the checks is caught below and stored against that row, so one bad row
            // does not stop the rest.
            try {
                EpicExcelMember excelMember = EpicExcelMember.of(data);
                excelMember.setRowIndex(rowIndex);
                // 校验编码是否合理
                validNumber(excelMember.getNumber());
                validName(excelMember.getName());
                validSimpleName(excelMember.getSimpleName());
                validDesc(excelMember.getDescription());
                validSemantic(excelMember.getSemantic());
                // A number repeated in the sheet fails on its second and later rows, because the
                // set add returns false; the first row stays.
                if (existMemberNumbers.contains(excelMember.getNumber())) {
                    // 说明编码重复了
                    if (!updateNumbers.add(excelMember.getNumber())) {
                        throw new KDBizException(ResManager.loadKDString("编码重复。", "EpicMemberExcelImportHandler_15", "epm-epic-business"));
                    }
                    updateMemberList.add(excelMember);
                } else {
                    if (!addNewMemberNumbers.add(excelMember.getNumber())) {
                        throw new KDBizException(ResManager.loadKDString("编码重复。", "EpicMemberExcelImportHandler_15", "epm-epic-business"));
                    }
                    addNewMemberList.add(excelMember);
                }
                // Only stored parents are recorded here; getExistParentMap reads this set to load
                // them, so it must be filled first.
                if (existMemberNumbers.contains(excelMember.getParentNumber())) {
                    // 记录已存在的上级编码
                    existParentNumbers.add(excelMember.getParentNumber());
                }
            } catch (Exception e) {
                // Putting the message keeps one entry per row; a later message for the same row
                // replaces this one.
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }

        List<EpicExcelMember> invalidMembers = new ArrayList<>();
        // A parent counts as present if it is stored or is any new row that passed the field
        // checks; a null parent number means a top-level member.
        for (EpicExcelMember member : addNewMemberList) {
            if (member.getParentNumber() != null
                    && !existMemberNumbers.contains(member.getParentNumber())
                    && !addNewMemberNumbers.contains(member.getParentNumber())) {
                workValid.setOk(false);
                workValid.addValidResult(member.getRowIndex(), ResManager.loadKDString("上级编码不存在。", "EpicMemberExcelImportHandler_16", "epm-epic-business"));
                invalidMembers.add(member);
            }
        }
        // 移除这一部分的数据
        addNewMemberList.removeAll(invalidMembers);

        // Must run after the loop, since it queries by the existParentNumbers collected there.
        Map<String, EpicImportMember> existParentMap = getExistParentMap();
        // Keys are unique because repeated numbers were already rejected; the merge function only
        // guards toMap against an exception.
        Map<String, EpicExcelMember> addNewMap = addNewMemberList.stream().collect(Collectors.toMap(EpicExcelMember::getNumber, o1 -> o1, (o1, o2) -> o1));
        for (EpicExcelMember member : addNewMap.values()) {
            // Each top-level call gets its own chain list, which the recursion shares to detect
            // cycles.
            fillParent(existParentMap, addNewMap, member, new ArrayList<>(10), workValid);
        }
        // excel中部分数据有问题则不要了
        addNewMemberList.removeIf(o1 -> workValid.getValidResultMap().containsKey(String.valueOf(o1.getRowIndex())));
        // 更新数据在前, 新增数据在后
        updateMemberList.addAll(addNewMemberList);
        // Update rows come first, then the new rows that passed every check, in sheet order.
        return updateMemberList;
    }

    /**
     * Resolves a new member's parent, recursing up through new parent rows until it reaches a
     * stored parent or a top-level row, and returns false with a row error when the chain fails.
     */
    protected boolean fillParent(Map<String, EpicImportMember> existParentMap, Map<String, EpicExcelMember> addNewMap, EpicExcelMember member
            , List<String> parentNumbers, ValidResult<String> workValid) {
        // setMemberParentInfo always sets a non-null parentId (0 for a top-level member), so null
        // means this row has not been resolved yet.
        if (member.getParentId() == null) {
            try {
                if (member.getParentNumber() == null) {
                    // 没有上级编码
                    setMemberParentInfo(member, null);
                    return true;
                }
                // Stored parents win over a new row with the same number.
                EpicImportMember epicMember = existParentMap.get(member.getParentNumber());
                if (epicMember != null) {
                    // 说明父级已经存在了
                    setMemberParentInfo(member, epicMember);
                    return true;
                }
                // 判断循环引用
                if (parentNumbers.contains(member.getParentNumber())) {
                    // 存在循环引用
                    workValid.setOk(false);
                    workValid.getValidResultMap().put(String.valueOf(member.getRowIndex()), ResManager.loadKDString("存在循环引用", "EpicMemberExcelImportHandler_1", "epm-epic-business"));
                    return false;
                }
                // For rows A (parent B) and B (parent A): A lists B, recursion on B lists A,
                // recursion on A finds B already listed and records a cycle on A, then B and A
                // each get the parent-failed message.
                parentNumbers.add(member.getParentNumber());
                // 走到这一步, 则表示没有父级数据已存在
                EpicExcelMember parent = addNewMap.get(member.getParentNumber());
                if (parent == null) {
                    // 上级编码不存在的情况在前面已经提示过了 (on the parent's row); this row fails with it
                    workValid.setOk(false);
                    workValid.addValidResult(member.getRowIndex(), ResManager.loadKDString("上级导入失败。", "EpicMemberExcelImportHandler_2", "epm-epic-business"));
                    return false;
                }
                // The parent is marked non-leaf before its own resolution is known, so it stays
                // non-leaf even if this child fails.
                parent.setLeaf(false);
                // A non-null parentId means the parent was already resolved, or that
                // setMemberParentInfo failed on it after setting parentId, so its row error is
                // checked before attaching.
                if (parent.getParentId() != null) {
                    // 父级已经处理过, 需要看看是不是有问题
                    if (workValid.getValidResultMap().containsKey(String.valueOf(parent.getRowIndex()))) {
                        // 说明父级上已经有错了
                        workValid.setOk(false);
                        workValid.addValidResult(member.getRowIndex(), ResManager.loadKDString("上级导入失败。", "EpicMemberExcelImportHandler_2", "epm-epic-business"));
                        return false;
                    }
                    setMemberParentInfo(member, parent);
                    return true;
                }
                // Resolves the parent first so its level, long number and next sequence exist
                // before the child uses them.
                boolean isSuccess = fillParent(existParentMap, addNewMap, parent, parentNumbers, workValid);
                if (isSuccess) {
                    // 说明父级的上级信息已填充成功
                    setMemberParentInfo(member, parent);
                    return true;
                }
                workValid.setOk(false);
                workValid.addValidResult(member.getRowIndex(), ResManager.loadKDString("上级导入失败。", "EpicMemberExcelImportHandler_2", "epm-epic-business"));
                return false;
            } catch (Exception e) {
                // Catches the level limit thrown by setMemberParentInfo and stores it on this row.
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(member.getRowIndex()), e.getMessage());
                return false;
            }
        }
        // parentId有数, 已经处理过了, 无需填充
        return true;
    }

    /**
     * Gives the member a new id and derives tree fields from the parent. Each stored or new parent
     * keeps a running maxSeq, so siblings get consecutive sequence numbers.
     */
    protected void setMemberParentInfo(EpicExcelMember member, EpicImportMember parent) {
        member.setId(GlobalIdUtil.genGlobalLongId());
        if (parent != null) {
            member.setParentId(parent.getId());
            member.setLongNumber(parent.getLongNumber() + "!" + member.getNumber());
            // A stored parent whose children reach dseq 3 gives its first new child seq 4 and the
            // next seq 5.
            member.setSeq(parent.getMaxSeq() + 1);
            member.setLevel(parent.getLevel() + 1);
            // A child of a level-10 parent gets level 11 and fails; parentId and long number are
            // already set when this throws.
            if (member.getLevel() > 10) {
                throw new KDBizException(ResManager.loadKDString("维度成员层级不能超过10级。", "EpicMemberExcelImportHandler_17", "epm-epic-business"));
            }
            // Advancing the parent's counter here is what keeps the next sibling's seq distinct.
            parent.setMaxSeq(member.getSeq());
        } else {
            // Top-level rows all get seq 1, level 1 and parent 0.
            member.setParentId(0L);
            member.setLongNumber(member.getNumber());
            member.setLevel(1);
            member.setSeq(1);
            member.setMaxSeq(1);
        }
    }

    /**
     * Returns the numbers of all members already stored for this dimension and view.
     */
    protected Set<String> getExistMemberNumbers() {
        QFilter qFilter = new QFilter("dimension", "=", getContext().getDimensionId())
                .and("view", "=", getContext().getViewId());
        return QueryServiceHelper.query(EPIC_MEMBER_ENTITY, "number", qFilter.toArray())
                .stream().map(o -> o.getString("number"))
                .collect(Collectors.toSet());
    }

    /**
     * Loads the recorded stored parents keyed by number and sets each one's maxSeq from the
     * largest dseq under it.
     */
    protected Map<String, EpicImportMember> getExistParentMap() {
        QFilter qFilter = new QFilter("dimension", "=", getContext().getDimensionId())
                .and("view", "=", getContext().getViewId())
                .and("number", "in", existParentNumbers);
        Map<String, EpicImportMember> memberMap = QueryServiceHelper.query(EPIC_MEMBER_ENTITY, "id,parent,number,longnumber,level", qFilter.toArray())
                .stream().collect(Collectors.toMap(o -> o.getString("number"), o -> {
                    EpicImportMember member = new EpicImportMember();
                    member.setId(o.getLong("id"));
                    member.setParentId(o.getLong("parent"));
                    member.setLongNumber(o.getString("longnumber"));
                    member.setLevel(o.getInt("level"));
                    return member;
                }, (o1, o2) -> o1));
        // 查询每个上级下已有的最大序号
        Map<Long, Integer> maxDseqMap = EpicMemberServiceHelper.getMaxDseqMap(memberMap.values().stream().map(EpicImportMember::getId).collect(Collectors.toSet()));
        for (EpicImportMember member : memberMap.values()) {
            // A parent with no children gets 0, so its first new child gets seq 1.
            member.setMaxSeq(maxDseqMap.getOrDefault(member.getId(), 0));
        }
        return memberMap;
    }

    /**
     * Loads the number (save's key) and the fields save changes on existing members, for every number in updateNumbers.
     */
    protected DynamicObject[] getUpdateMembers() {
        QFilter qFilter = new QFilter("dimension", "=", getContext().getDimensionId())
                .and("view", "=", getContext().getViewId())
                .and("number", "in", updateNumbers);
        return BusinessDataServiceHelper.load(EPIC_MEMBER_ENTITY, "id,number,name,simplename,description,semantic,modifier,modifytime", qFilter.toArray());
    }

    // --------------------------------------------- 各种校验 start -----------------------------------------------------------

    public void validNumber(String number) {
        // Each BizRequire.isFalse check rejects the value when its condition is true; the empty
        // check comes first, so the length check only sees a non-empty number.
        BizRequire.isFalse(StringUtils.isEmpty(number)
                , () -> ResManager.loadKDString("编码为空，或不是文本内容。", "EpicMemberExcelImportHandler_3", "epm-epic-business"));
        // Spaces are rejected as well as line breaks.
        boolean numberContainLineBreakBoolean = org.apache.commons.lang3.StringUtils.containsAny(number, "\r", "\n", " ");
        BizRequire.isFalse(numberContainLineBreakBoolean
                , () -> ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。", "EpicMemberExcelImportHandler_4", "epm-epic-business"));
        BizRequire.isFalse(number.length() > 50, () -> ResManager.loadKDString("编码过长。", "EpicMemberExcelImportHandler_5", "epm-epic-business"));
        // The shared member-number rule runs last, after the local limit of 50 characters.
        MemberSaveValidUtil.checkNumber(number);
    }

    protected void validName(ILocaleString name) {
        // The name must be present; each locale value is then limited to 200 characters with no
        // line breaks.
        BizRequire.isFalse(name == null || StringUtils.isEmpty(name.toString())
                , () -> ResManager.loadKDString("名称为空。", "EpicMemberExcelImportHandler_6", "epm-epic-business"));
        if (name != null) {
            name.forEach((key, value) -> {
                BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(value, "\r", "\n")
                        , () -> ResManager.loadKDString("名称存在换行符。", "EpicMemberExcelImportHandler_7", "epm-epic-business"));
                BizRequire.isFalse(value.length() > 200, () -> ResManager.loadKDString("名称过长。", "EpicMemberExcelImportHandler_8", "epm-epic-business"));
            });
        }
    }

    protected void validSimpleName(ILocaleString simpleName) {
        // The short name is optional; when present, each locale value is limited to 50 characters
        // with no line breaks.
        if (simpleName != null) {
            simpleName.forEach((key, value) -> {
                BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(value, "\r", "\n")
                        , () -> ResManager.loadKDString("简称存在换行符。", "EpicMemberExcelImportHandler_9", "epm-epic-business"));
                BizRequire.isFalse(value.length() > 50, () -> ResManager.loadKDString("简称过长。", "EpicMemberExcelImportHandler_10", "epm-epic-business"));
            });
        }
    }

    protected void validDesc(ILocaleString desc) {
        // The description is optional; each locale value is limited to 255 characters.
        if (desc != null) {
            desc.forEach((key, value) -> {
                BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(value, "\r", "\n")
                        , () -> ResManager.loadKDString("说明存在换行符。", "EpicMemberExcelImportHandler_11", "epm-epic-business"));
                BizRequire.isFalse(value.length() > 255, () -> ResManager.loadKDString("说明过长。", "EpicMemberExcelImportHandler_12", "epm-epic-business"));
            });
        }
    }

    protected void validSemantic(ILocaleString semantic) {
        // The semantic label is optional; each locale value is limited to 255 characters.
        if (semantic != null) {
            semantic.forEach((key, value) -> {
                BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(value, "\r", "\n")
                        , () -> ResManager.loadKDString("语义标签存在换行符。", "EpicMemberExcelImportHandler_13", "epm-epic-business"));
                BizRequire.isFalse(value.length() > 255, () -> ResManager.loadKDString("语义标签过长。", "EpicMemberExcelImportHandler_14", "epm-epic-business"));
            });
        }
    }

    // --------------------------------------------- 各种校验 end -----------------------------------------------------------

    // --------------------------------------------- 各种保存 start ---------------------------------------------------------

    public void save(List<EpicExcelMember> excelMembers) {
        // User and time are read once, so every row in the import gets the same modifier and
        // timestamps.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // Rows are saved 5000 at a time; every batch reloads all members listed in updateNumbers,
        // not only those in the batch.
        BatchProcessHelper.batchConsume(excelMembers, 5000, e -> {
            // 这里加载的更新数据是全量的
            DynamicObject[] updateMembers = getUpdateMembers();
            List<DynamicObject> addNewMemberList = new ArrayList<>(10);
            // Update rows are matched to loaded members by number; a row with no match is built as
            // a new member.
            Map<String, DynamicObject> updateMemberMap = Arrays.stream(updateMembers)
                    .collect(Collectors.toMap(o -> o.getString("number"), o -> o, (o1, o2) -> o1));
            for (EpicExcelMember excelMember : e) {
                DynamicObject dynamicObject = updateMemberMap.get(excelMember.getNumber());
                if (dynamicObject == null) {
                    // Only new members get creator, id and the tree fields from fillParent;
                    // updates keep their stored parent, level and sequence.
                    dynamicObject = DynamicObjectUtils.newDynamicObject(EPIC_MEMBER_ENTITY);
                    dynamicObject.set("creator", userId);
                    dynamicObject.set("createtime", now);
                    dynamicObject.set("id", excelMember.getId());
                    dynamicObject.set("parent", excelMember.getParentId());
                    dynamicObject.set("number", excelMember.getNumber());
                    dynamicObject.set("shownumber", excelMember.getNumber());
                    dynamicObject.set("longnumber", excelMember.getLongNumber());
                    dynamicObject.set("level", excelMember.getLevel());
                    dynamicObject.set("dseq", excelMember.getSeq());
                    dynamicObject.set("isleaf", excelMember.isLeaf());
                    dynamicObject.set("dimension", getContext().getDimensionId());
                    dynamicObject.set("view", getContext().getViewId());
                    addNewMemberList.add(dynamicObject);
                }
                // Both updated and new members take the audit fields and the four text fields from
                // the row.
                dynamicObject.set("modifier", userId);
                dynamicObject.set("modifytime", now);
                dynamicObject.set("name", excelMember.getName());
                dynamicObject.set("simplename", excelMember.getSimpleName());
                dynamicObject.set("description", excelMember.getDescription());
                dynamicObject.set("semantic", excelMember.getSemantic());
            }
            // 保存操作
            if (updateMembers.length != 0) {
                // All reloaded members are saved on each batch, including any whose rows are not
                // in it.
                SaveServiceHelper.save(updateMembers);
            }
            if (!addNewMemberList.isEmpty()) {
                // New members are saved in one call per batch after the updates.
                SaveServiceHelper.save(addNewMemberList.toArray(new DynamicObject[0]));
            }
        });
    }
}
