/*
 * Checks that str2Json gives null for a JSON array, non-JSON text and empty text, and parses a
 * JSON object.
 */
package com.ralvalor.pushmanagerclient.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void str2JsonGivesNullForTextThatIsNotAJsonObject() {
        assertNull(Utils.str2Json(1, "[1,2]"));
        assertNull(Utils.str2Json(2, "not json at all"));
        assertNull(Utils.str2Json(3, ""));
        assertEquals(7L, Utils.str2Json(4, "{\"reqid\":7}").getLongValue("reqid"));
    }
}
