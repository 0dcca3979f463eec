/*
 * Checks that JSRegEx.exec, given a compiled JavaScript regex and a string, returns Rhino's match
 * array with the whole match, the groups and the index, or null when nothing matches.
 */
package lanriza.rsupport.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.regexp.NativeRegExp;

public class JSRegExTest {

    @Test
    public void execGivesMatchArrayOrNull() {
        Context cx = Context.enter();
        try {
            NativeRegExp re = (NativeRegExp) cx.evaluateString(cx.initStandardObjects(), "/o(\\w)/", "re", 1, null);
            NativeArray match = (NativeArray) JSRegEx.exec(re, "hello world");
            assertEquals("or", match.get(0));
            assertEquals("r", match.get(1));
            // The "o " in "hello" fails the \w, so the first match is "or" at index 7.
            assertEquals(7, match.get("index"));
            assertNull(JSRegEx.exec(re, "xyz"));
        } finally {
            // exit pairs with enter even when an assertion fails.
            Context.exit();
        }
    }
}
