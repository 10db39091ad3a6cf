// Stand-in for the summer framework's date-time value: a LocalDateTime with the calls the program makes.
package cn.cerc.db.core;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class Datetime implements Serializable, Comparable<Datetime> {
    private static final long serialVersionUID = 1L;

    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    protected LocalDateTime value;
    /** No date: its text is empty and it is kept as no date (its value is 1970-01-01). */
    private boolean empty;

    public Datetime() {
        this.value = LocalDateTime.now().withNano(0);
    }

    public Datetime(LocalDateTime value) {
        this.value = value.withNano(0);
    }

    public Datetime(Date date) {
        this(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }

    public Datetime(long millis) {
        this(new Date(millis));
    }

    /** Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddTHH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd" or "yyyy-MM". */
    public Datetime(String text) {
        String s = text.trim().replace('/', '-').replace('T', ' ');
        if (s.matches("\\d{8}"))
            s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
        if (s.matches("\\d{4}-\\d{1,2}"))
            s = s + "-01";
        String[] parts = s.split(" ", 2);
        String[] ymd = parts[0].split("-");
        LocalDate date = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]),
                Integer.parseInt(ymd[2]));
        LocalTime time = LocalTime.MIDNIGHT;
        if (parts.length > 1 && !parts[1].isBlank()) {
            String t = parts[1].trim();
            int dot = t.indexOf('.');
            if (dot > 0)
                t = t.substring(0, dot);
            String[] hms = t.split(":");
            time = LocalTime.of(Integer.parseInt(hms[0]), hms.length > 1 ? Integer.parseInt(hms[1]) : 0,
                    hms.length > 2 ? Integer.parseInt(hms[2]) : 0);
        }
        this.value = LocalDateTime.of(date, time);
    }

    protected Datetime create(LocalDateTime value) {
        return new Datetime(value);
    }

    /** A date-time that holds no date. */
    static <T extends Datetime> T ofEmpty(T value) {
        ((Datetime) value).empty = true;
        return value;
    }

    public boolean isEmpty() {
        return empty;
    }

    public Datetime inc(DateType type, int offset) {
        LocalDateTime v = switch (type) {
        case Year -> value.plusYears(offset);
        case Month -> value.plusMonths(offset);
        case Day -> value.plusDays(offset);
        case Hour -> value.plusHours(offset);
        case Minute -> value.plusMinutes(offset);
        case Second -> value.plusSeconds(offset);
        };
        return create(v);
    }

    public Datetime toDayStart() {
        return create(value.toLocalDate().atStartOfDay());
    }

    public Datetime toDayEnd() {
        return create(value.toLocalDate().atTime(23, 59, 59));
    }

    public Datetime toMonthBof() {
        return create(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    public boolean before(Datetime other) {
        return value.isBefore(other.value);
    }

    public boolean after(Datetime other) {
        return value.isAfter(other.value);
    }

    @Override
    public int compareTo(Datetime other) {
        return other == null ? 1 : value.compareTo(other.value);
    }

    public String format(String pattern) {
        return empty ? "" : value.format(DateTimeFormatter.ofPattern(pattern));
    }

    public String getDate() {
        return format("yyyy-MM-dd");
    }

    public String getYearMonth() {
        return format("yyyyMM");
    }

    public FastDate toFastDate() {
        FastDate result = new FastDate(value.toLocalDate().atStartOfDay());
        return empty ? ofEmpty(result) : result;
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime other && other.value.equals(value) && other.empty == empty;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return format("yyyy-MM-dd HH:mm:ss");
    }
}
