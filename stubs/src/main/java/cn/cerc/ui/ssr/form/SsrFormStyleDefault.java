// Stand-in for the summer framework's default style of a server-rendered form: makes its blocks.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    /** A search text input with the button that sends the form (submit=search); name it with field(). */
    public FormStringField getSearchTextButton() {
        return new FormStringField("", "", true);
    }

    /** The button alone that sends the form (submit=search). */
    public FormStringField getSubmitButton() {
        return new FormStringField("", "", true);
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field, false);
    }

    public FormStringField getNumber(String title, String field) {
        return new FormStringField(title, field, false).type("number");
    }
}
