// Stand-in for the host platform's data-set row.
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    String getString(String field);

    Date getDate(String field);
}
