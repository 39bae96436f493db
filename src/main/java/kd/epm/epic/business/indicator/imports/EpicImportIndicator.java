/*
 * An empty class with no fields or methods; it holds no data.
 */
package kd.epm.epic.business.indicator.imports;

public class EpicImportIndicator {
}
