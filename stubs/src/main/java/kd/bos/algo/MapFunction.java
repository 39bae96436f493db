// Stand-in for the host platform's row mapping function of a data set.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
