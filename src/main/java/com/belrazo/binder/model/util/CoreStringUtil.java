package com.belrazo.binder.model.util;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers of the binder model: CJK detection and display names.
 */
public class CoreStringUtil {

    private CoreStringUtil() {
    }

    /**
     * True for a CJK ideograph.
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }

    /**
     * When the last name starts with a Chinese character the order is last+first with no space,
     * otherwise "first last", trimmed. If both are empty, the name is used, and if that is empty
     * too, the email.
     */
    public static String getFullName(String firstName, String lastName, String email, String name) {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        String fullName;
        if (StringUtils.isNotEmpty(first) || StringUtils.isNotEmpty(last)) {
            if (StringUtils.isNotEmpty(last) && isChinese(last.charAt(0))) {
                fullName = last + first;
            } else {
                fullName = first + " " + last;
            }
        } else {
            fullName = name;
        }
        if (StringUtils.isEmpty(fullName)) {
            return email;
        }
        return fullName.trim();
    }
}
