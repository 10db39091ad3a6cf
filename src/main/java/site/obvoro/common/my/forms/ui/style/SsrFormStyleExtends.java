package site.obvoro.common.my.forms.ui.style;

import static cn.cerc.ui.core.UIComponent.escape;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.form.FormBlock;
import cn.cerc.ui.ssr.form.VuiForm;

/**
 * The program's blocks of search forms beside the default ones: tabs (one button a choice of the map, the chosen one
 * kept in a hidden input), tabs with the search text, number of records and search button, and a year and month.
 */
public class SsrFormStyleExtends {

    /** Tabs of the map's choices, field holding the chosen key. */
    public TabsBlock getTabs(String field) {
        return new TabsBlock(field, null, null);
    }

    /** Tabs, then the search text, the number of records to load and the search button (submit=search). */
    public TabsBlock getSearchTabs(String field, String searchText, String maxRecord) {
        return new TabsBlock(field, searchText, maxRecord);
    }

    /** A year and month, typed as yyyyMM. */
    public YearMonthBlock getYearMonth(String title, String field) {
        return new YearMonthBlock(title, field);
    }

    public static class TabsBlock extends FormBlock {
        private final String searchText;
        private final String maxRecord;

        TabsBlock(String field, String searchText, String maxRecord) {
            super("", field);
            this.searchText = searchText;
            this.maxRecord = maxRecord;
        }

        @Override
        public List<String> fields() {
            List<String> items = new ArrayList<>(super.fields());
            if (searchText != null)
                items.addAll(List.of(searchText, maxRecord));
            return items;
        }

        /** The clicked tab's button comes before the hidden input, so its value is the one read. */
        @Override
        public void output(HtmlWriter html, DataRow row, boolean required) {
            String value = row.getString(field());
            html.print("<span class=\"tabs\">");
            for (var item : map.entrySet()) {
                html.print("<button type=\"submit\" name=\"%s\" value=\"%s\"%s>%s</button>", escape(field()),
                        escape(item.getKey()), item.getKey().equals(value) ? " class=\"current\"" : "",
                        escape(item.getValue()));
            }
            html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\"></span>", escape(field()),
                    escape(value));
            if (searchText == null)
                return;
            html.print("<input type=\"text\" name=\"%s\" value=\"%s\" placeholder=\"查询条件\">", escape(searchText),
                    escape(row.getString(searchText)));
            html.print("<label>载入笔数</label><input type=\"number\" name=\"%s\" value=\"%s\">",
                    escape(maxRecord), escape(row.getString(maxRecord)));
            html.print("<button type=\"submit\" name=\"submit\" value=\"search\">查询</button>");
        }
    }

    public static class YearMonthBlock extends FormBlock {

        YearMonthBlock(String title, String field) {
            super(title, field);
        }

        /** The block stays shown in the form, whatever its settings. */
        public YearMonthBlock fixed(VuiForm form) {
            display(ViewDisplay.默认显示.ordinal());
            return this;
        }

        @Override
        public void output(HtmlWriter html, DataRow row, boolean required) {
            html.print("<label for=\"%s\">%s</label><input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\" "
                    + "pattern=\"\\d{6}\" placeholder=\"yyyyMM\">", escape(field()), escape(title()),
                    escape(field()), escape(field()), escape(row.getString(field())));
        }
    }
}
