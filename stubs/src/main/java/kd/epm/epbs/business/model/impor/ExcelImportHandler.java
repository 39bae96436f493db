// Stand-in for the base module's Excel import handler: turns the parsed rows into objects and saves those that pass.
package kd.epm.epbs.business.model.impor;

import java.util.List;

import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;

public abstract class ExcelImportHandler<C extends ImportContext<T>, T> {

    private final C context;

    protected ExcelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    /** The rows to save; a bad row goes to the ValidResult under its sheet row instead. */
    protected abstract List<T> transDataList(WorkBookData workBookData, ValidResult<String> validResult);

    public abstract void save(List<T> rows);

    /** transDataList, then save of the rows it returned; the per-row messages. */
    public ValidResult<String> importData(WorkBookData workBookData) {
        ValidResult<String> validResult = new ValidResult<>();
        save(transDataList(workBookData, validResult));
        return validResult;
    }
}
