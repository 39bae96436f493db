/*
 * Builds the handler for an indicator Excel import. Each call makes a fresh import context titled
 * with the localized word for indicator, picks add-only or add-and-update from params, and passes
 * the context to EpicIndicatorExcelImportHandler.
 */
package kd.epm.epic.business.indicator.imports;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.impor.ExcelImportTask;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epic.business.indicator.EpicIndicatorExcelImportHandler;

public class EpicIndicatorExcelImportTask extends ExcelImportTask {

    @Override
    protected ExcelImportHandler<?,?> getExcelImportHandler(Map<String, Object> params){
        // params must carry a Boolean under "isAddNew", since unboxing fails on null; true maps to
        // ADD, false to ADD_AND_UPDATE.
        boolean isAddNew = (Boolean)params.get("isAddNew");
        EpicIndicatorImportContext context = getIndicatorContext();
        context.setOperationType(isAddNew ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        return new EpicIndicatorExcelImportHandler(context);
    }
    public EpicIndicatorImportContext getIndicatorContext(){
        return new EpicIndicatorImportContext(ResManager.loadKDString("指标","EpicIndicatorExcelImportTask_1","epm-epic-business"));

    }

}
