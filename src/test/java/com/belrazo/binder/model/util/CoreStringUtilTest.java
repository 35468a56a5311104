package com.belrazo.binder.model.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The display name rule of the entities (UserObject.getName).
 */
public class CoreStringUtilTest {

    /** "first last" trimmed; a Chinese last name goes first without a space; then name; then email. */
    @Test
    public void fullNameFallsBackFromNamesToNameToEmail() {
        assertEquals("Ann Lee", CoreStringUtil.getFullName("Ann", "Lee", "a@x", "n"));
        assertEquals("Ann", CoreStringUtil.getFullName("Ann", null, "a@x", "n"));
        assertEquals("\u738b\u5c0f\u660e", CoreStringUtil.getFullName("\u5c0f\u660e", "\u738b", "a@x", "n"));
        assertEquals("nick", CoreStringUtil.getFullName("", "", "a@x", "nick"));
        assertEquals("a@x", CoreStringUtil.getFullName(null, "", "a@x", ""));
    }
}
