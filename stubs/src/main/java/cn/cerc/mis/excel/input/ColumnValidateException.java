// Stand-in for the summer framework's Excel import error: a cell of the file (row and column from 0) that cannot be read.
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private final int row;
    private final int col;

    public ColumnValidateException(String message, int row, int col) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
