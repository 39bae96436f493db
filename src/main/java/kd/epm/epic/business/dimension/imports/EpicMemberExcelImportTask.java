/*
 * Builds the Excel import handler for dimension members from a task model map.
 * getExcelImportHandler checks that "dimensionId" and "viewId" are present, reads "isAddNew", and
 * loads the dimension name through getMemberContext. It then sets the operation type on the
 * resulting context and passes the context to EpicMemberExcelImportHandler.
 */
package kd.epm.epic.business.dimension.imports;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.impor.ExcelImportTask;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epic.business.dimension.EpicMemberExcelImportHandler;

/**
 * 成员excel导入
 */
public class EpicMemberExcelImportTask extends ExcelImportTask {
    @Override
    protected ExcelImportHandler<?, ?> getExcelImportHandler(Map<String, Object> taskModel) {
        // The map value must be a Long, because an Integer here would throw ClassCastException
        // before the null check.
        Long dimId = (Long)taskModel.get("dimensionId");
        if(dimId == null){
            throw new KDBizException(ResManager.loadKDString("体系和维度不能为空。", "EpicMemberExcelImportTask_2", "epm-epic-business", new Object[0]));
        }
        Long viewId = (Long)taskModel.get("viewId");
        if(viewId == null){
            throw new KDBizException(ResManager.loadKDString("视图不能为空。", "EpicMemberExcelImportTask_3", "epm-epic-business", new Object[0]));
        }
        // The value must be present: a missing "isAddNew" unboxes null and throws
        // NullPointerException.
        boolean isAddNew = (boolean) taskModel.get("isAddNew");
        EpicMemberImportContext memberContext = getMemberContext(dimId,viewId);
        // With isAddNew true, the import only adds members; with false, it adds new members and
        // updates existing ones.
        memberContext.setOperationType(isAddNew ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        return new EpicMemberExcelImportHandler(memberContext);
    }

    /**
     * 获取上下文。
     * @param dimId 维度id
     * @param viewId 视图id
     * @return 上下文。
     */
    public EpicMemberImportContext getMemberContext(long dimId, long viewId) {
        // Fetches only the name field, because the context needs nothing else from the dimension
        // record.
        DynamicObject queryOne = QueryServiceHelper.queryOne("epic_dimension", "name", new QFilter[]{new QFilter("id", "=", dimId)});
        if(queryOne == null){
            throw new KDBizException(ResManager.loadKDString("维度不存在。", "EpicMemberExcelImportTask_1", "epm-epic-business", new Object[0]));
        }
        // The dimension name becomes the template name that the context returns from
        // getTemplateName.
        return new EpicMemberImportContext(dimId, viewId, queryOne.getString("name"));
    }
}
