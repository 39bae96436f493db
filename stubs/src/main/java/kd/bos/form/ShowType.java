// Stand-in for the host platform's form display styles (kd.bos.form.ShowType).
package kd.bos.form;

public enum ShowType {
    /**
     * The platform's ShowType defines many more styles.
     */
    Modal
}
