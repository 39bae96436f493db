// Stand-in for the host platform's data-set column types.
package kd.bos.algo;

public class DataType {

    /**
     * This stub defines only the any type, unlike the platform, which has typed constants.
     */
    public static final DataType AnyType = new DataType("any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
