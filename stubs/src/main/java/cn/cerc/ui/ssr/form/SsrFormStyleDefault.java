// Stand-in for the summer framework's default style of a server-rendered form: makes its blocks.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    /** A search text input with the button that sends the form (submit=search); name it with field(). */
    public FormStringField getSearchTextButton() {
        return new FormStringField("", "", true);
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field, false);
    }
}
