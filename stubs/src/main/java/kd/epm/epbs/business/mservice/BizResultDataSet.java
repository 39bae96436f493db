// Stand-in for the base module's business-model result rows, a host data set.
package kd.epm.epbs.business.mservice;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class BizResultDataSet extends DataSet {

    public BizResultDataSet(RowMeta rowMeta, List<Object[]> rows) {
        super(rowMeta, rows);
    }
}
