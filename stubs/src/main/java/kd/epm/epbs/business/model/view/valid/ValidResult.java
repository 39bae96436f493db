// Stand-in for the base module's import validation result: an ok flag and a message per sheet row.
package kd.epm.epbs.business.model.view.valid;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidResult<T> {

    private boolean ok = true;
    private final Map<String, T> validResultMap = new LinkedHashMap<>();

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    /** Row number (String.valueOf(row)) to message. */
    public Map<String, T> getValidResultMap() {
        return validResultMap;
    }

    public void addValidResult(int row, T message) {
        validResultMap.put(String.valueOf(row), message);
    }
}
