// Stand-in for the summer framework's translation lookup: this program runs in one language, so text is its own translation.
package cn.cerc.db.core;

public class Lang {
    public static String as(String text) {
        return text;
    }
}
