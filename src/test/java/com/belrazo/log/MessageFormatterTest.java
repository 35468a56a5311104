package com.belrazo.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The logging code's formatting of "{}" patterns and of a trailing Throwable.
 */
public class MessageFormatterTest {

    /** A trailing Throwable no "{}" takes is split off; one a "{}" takes stays in the text. */
    @Test
    public void trailingThrowableIsSplitOffOnlyWhenNoPlaceholderTakesIt() {
        Exception boom = new IllegalStateException("boom");
        FormattingTuple split = MessageFormatter.arrayFormat("join {} failed", new Object[] {"B1", boom});
        assertEquals("join B1 failed", split.getMessage());
        assertSame(boom, split.getThrowable());

        FormattingTuple kept = MessageFormatter.arrayFormat("{} and {}", new Object[] {"a", boom});
        assertEquals("a and " + boom, kept.getMessage());
        assertNull(kept.getThrowable());
    }
}
