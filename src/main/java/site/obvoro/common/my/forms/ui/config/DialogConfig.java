package site.obvoro.common.my.forms.ui.config;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The dialogs that pick a value for an input, as the calls of their page functions (js/page.js).
 */
public class DialogConfig {

    /** The call of dialog with params, each a quoted text: showDateDialog("start_time_"). */
    public static String getDialog(String dialog, String[] params) {
        return dialog + Arrays.stream(params).map(item -> "\"" + item + "\"")
                .collect(Collectors.joining(",", "(", ")"));
    }

    /** Picks a day for the input. */
    public static String showDateDialog() {
        return "showDateDialog";
    }

    /** Picks a category of a parent: ("code input,name input", parent code). */
    public static String showCategoryDialog() {
        return "showCategoryDialog";
    }
}
