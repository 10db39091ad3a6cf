package site.obvoro.common.my.forms.ui.config;

/**
 * Outside script libraries that pages load, as paths under /static/ (served from their packages).
 */
public class VenderJSConfig {

    /** ECharts, the charts library (the org.webjars.npm:echarts package). */
    public static String getEchartsOnline() {
        return "webjars/echarts/5.3.1/dist/echarts.min.js";
    }
}
