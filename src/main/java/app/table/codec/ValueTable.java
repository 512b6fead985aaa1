/*
 * Twelve shared int codes; the field is final but its elements stay writable.
 */
package app.table.codec;

public interface ValueTable {
    int codes[] = {65537,-1,
        65538, 65539,
        -1, 65540,
        65537,65536,
        65538,65539,
        65541, 65540};
}
