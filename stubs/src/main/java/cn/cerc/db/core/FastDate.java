// Stand-in for the summer framework's date-only value.
package cn.cerc.db.core;

import java.time.LocalDateTime;

public class FastDate extends Datetime {
    private static final long serialVersionUID = 1L;

    public FastDate() {
        super(LocalDateTime.now().toLocalDate().atStartOfDay());
    }

    public FastDate(String text) {
        super(new Datetime(text).asLocalDateTime().toLocalDate().atStartOfDay());
    }

    public FastDate(LocalDateTime value) {
        super(value.toLocalDate().atStartOfDay());
    }

    @Override
    protected Datetime create(LocalDateTime value) {
        return new FastDate(value);
    }

    @Override
    public FastDate toMonthBof() {
        return (FastDate) super.toMonthBof();
    }

    @Override
    public String toString() {
        return getDate();
    }
}
