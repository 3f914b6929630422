package cpdt.client.dbupdate.impl;

/**
 * One column of a table as the database metadata describes it, built by getTableStructure. Only
 * the size and nullability are read by the processors.
 */
public class TableColumnDescription {

    /**
     * Size as the metadata reports it, e.g. 40 for a VARCHAR(40) column.
     */
    private final int columnSize;
    private final boolean nullable;

    public TableColumnDescription(String name, int dataType, int columnSize, int decimalDigits, boolean nullable,
            String defaultValue) {
        this.columnSize = columnSize;
        this.nullable = nullable;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public boolean isNullable() {
        return nullable;
    }

}
