package coldfusion.sql;

/**
 * Stand-in for ColdFusion's query: a table with 1-based rows and columns.
 */
public class QueryTable {

    private final Object[][] rows;

    public QueryTable(int rowCount, String[] columns, String[] columnTypeNames, int[] columnTypes) {
        this.rows = new Object[rowCount][columns.length];
    }

    public void setField(int row, int col, Object value) {
        rows[row - 1][col - 1] = value;
    }

    public Object getField(int row, int col) {
        return rows[row - 1][col - 1];
    }

    public int getRowCount() {
        return rows.length;
    }
}
