// Stand-in for the bank's three-elements check (holder's name, ID card and bank card belong together), a
// third-party service that can't be had here: it checks only what the input itself shows.
package com.sytenix.npl.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

public class BankThreeElements {
    private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
    private static final String ID_CHECKS = "10X98765432";

    /** A name is given, the ID card number is well formed and its check digit right, the card number passes Luhn. */
    public static boolean pass(IHandle handle, String cardHolder, String bankCard, String idCard) {
        return !Utils.isEmpty(cardHolder) && isIdCard(idCard) && isBankCard(bankCard);
    }

    public static boolean isIdCard(String idCard) {
        if (idCard == null || !idCard.matches("\\d{17}[\\dXx]"))
            return false;
        int sum = 0;
        for (int i = 0; i < 17; i++)
            sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
        return Character.toUpperCase(idCard.charAt(17)) == ID_CHECKS.charAt(sum % 11);
    }

    public static boolean isBankCard(String card) {
        if (card == null || !card.matches("\\d{12,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int digit = card.charAt(card.length() - 1 - i) - '0';
            if (i % 2 == 1)
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
