/*
 * Holds ascending slot sizes and reuses the codec table's code array.
 */
package app.table;

import app.table.codec.ValueTable;

public interface SizeTable extends ValueTable {
    byte slotSizes[] = {4,10,16,24};
    /**
     * Same array object as codes, so element writes show through both names.
     */
    int[] entries = ValueTable.codes;
}
