/*
 * Carries the dimension id, view id and dimension name for one member import, and defines the
 * sheet layout that the import uses. getTemplateName names the template after the dimension.
 * createTemplateData adds a sheet note to the parent's template data, and getDefaultHeaderData
 * supplies the ordered columns. The field keys of those columns are the same keys that
 * EpicExcelMember.of reads from each row map.
 */
package kd.epm.epic.business.dimension.imports;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * 成员导入上下文
 */
public class EpicMemberImportContext extends ImportContext<EpicExcelMember> {
    /**
     * The ids are stored as primitives, so they can never be null; the getters box them to Long.
     */
    private final long dimensionId;
    private final long viewId;
    private final String dimName;

    public EpicMemberImportContext(long dimId, long viewId, String dimName) {
        this.dimensionId = dimId;
        this.viewId = viewId;
        this.dimName = dimName;
    }
    @Override
    public String getTemplateName() {
        return dimName;
    }
    public Long getDimensionId() {
        return dimensionId;
    }
    public Long getViewId() {
        return viewId;
    }
    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importData = super.createTemplateData(isImport);
        // The note tells users that code and parent code cannot be changed when updating existing
        // members.
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码、上级编码不可更改。",
                "EpicMemberImportContext_1", "epm-epic-business", new Object[0]));
        return importData;
    }
    /**
     * Builds nine columns keyed "0" through "8". The post-increment on size gives the first column
     * key "0" and raises size to 1, and the last column gets key "8". LinkedHashMap keeps the
     * columns in insertion order, so moving a put also changes that column's position and its key.
     */
    protected Map<String, Header> getDefaultHeaderData() {
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        int size = 0;
        // header的顺序要与headerData的key值对应
        // number
        headerData.put(String.valueOf(size++), new Header("number", ResManager.loadKDString("*编码", "EpicMemberImportContext_2", "epm-epic-business", new Object[0]),
                ResManager.loadKDString("必填项。", "EpicMemberImportContext_3", "epm-epic-business", new Object[0])));
        // name
        headerData.put(String.valueOf(size++), new Header("name", ResManager.loadKDString("*名称", "EpicMemberImportContext_4", "epm-epic-business", new Object[0]),
                ResManager.loadKDString("必填项。", "EpicMemberImportContext_3", "epm-epic-business", new Object[0])));
        // parent
        headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级编码", "EpicMemberImportContext_5", "epm-epic-business", new Object[0]),
                ResManager.loadKDString("非必填项，不填则为根节点。", "EpicMemberImportContext_14", "epm-epic-business", new Object[0])));
        // This note is shared by the alias, status, semantic tag, modifier and modify-time
        // columns, and it tells users those cells are shown but not imported.
        String onlyForCheck = ResManager.loadKDString("仅供查看，导入无效。", "EpicMemberImportContext_6", "epm-epic-business", new Object[0]);
        // simpleName
        headerData.put(String.valueOf(size++), new Header("simplename", ResManager.loadKDString("别名", "EpicMemberImportContext_7", "epm-epic-business", new Object[0]),
                onlyForCheck));
        // enable
        headerData.put(String.valueOf(size++), new Header("enable", ResManager.loadKDString("状态", "EpicMemberImportContext_8", "epm-epic-business", new Object[0]),
                onlyForCheck));
        // description
        headerData.put(String.valueOf(size++), new Header("description", ResManager.loadKDString("说明", "EpicMemberImportContext_9", "epm-epic-business", new Object[0]),
                ResManager.loadKDString("非必填项，默认无。", "EpicMemberImportContext_10", "epm-epic-business", new Object[0])));
        // semantic
        headerData.put(String.valueOf(size++), new Header("semantic", ResManager.loadKDString("语义标签", "EpicMemberImportContext_11", "epm-epic-business", new Object[0]),
                onlyForCheck));
        // modifier
        headerData.put(String.valueOf(size++), new Header("modifier.name", ResManager.loadKDString("最后修改人", "EpicMemberImportContext_12", "epm-epic-business", new Object[0]),
                onlyForCheck));
        // modifyTime
        headerData.put(String.valueOf(size++), new Header("modifytime", ResManager.loadKDString("最后修改时间", "EpicMemberImportContext_13", "epm-epic-business", new Object[0]),
                onlyForCheck));
        // The result has nine entries, well under the initial capacity of 32, so the map never
        // resizes.
        return headerData;
    }
}
