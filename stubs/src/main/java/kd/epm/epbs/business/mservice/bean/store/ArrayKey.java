// Stand-in for the base module's array map key: equal when the arrays hold equal values.
package kd.epm.epbs.business.mservice.bean.store;

import java.util.Arrays;

public final class ArrayKey {

    private final String[] values;

    private ArrayKey(String[] values) {
        this.values = values.clone();
    }

    public static ArrayKey from(String[] values) {
        return new ArrayKey(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayKey && Arrays.equals(values, ((ArrayKey) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
