// Stand-in for the summer framework's cell of a grid line: the number of columns it spans.
package cn.cerc.ui.grid.lines;

public class GridCell {
    private int colSpan = 1;

    public int getColSpan() {
        return colSpan;
    }

    public GridCell setColSpan(int colSpan) {
        this.colSpan = colSpan;
        return this;
    }
}
