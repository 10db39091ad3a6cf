package site.obvoro.common.admin.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Short codes of names: the first letter of each character's pinyin, upper case; letters and digits stay.
 */
public class PyIme {

    public static String GetShortCode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null && pinyin.length > 0)
                sb.append(Character.toUpperCase(pinyin[0].charAt(0)));
            else if (Character.isLetterOrDigit(c))
                sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
