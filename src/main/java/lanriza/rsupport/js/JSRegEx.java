/*
 * Runs Rhino regular expressions from Java. exec calls the exec function of the RegExp prototype
 * on a string and returns what that call returns.
 */
package lanriza.rsupport.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.regexp.NativeRegExp;

public class JSRegEx
{
    public static Class typeOf(Object obj)
    {
        if ( obj == null) { return null;}
        return obj.getClass();
    }

    public static Object tRegExp(NativeRegExp regexp)
    {
        Scriptable prototype = regexp.getPrototype();
        return prototype.get("exec",regexp);
    }


    public static Object exec(NativeRegExp regexp,String input)
    {
        // execIdCall needs a Context entered on this thread. The finally block exits it even when
        // the regex call throws.
        Context cx = Context.enter();
        Scriptable prototype = regexp.getPrototype();
        IdFunctionObject func = (IdFunctionObject)prototype.get("exec",regexp);
        Object oReturnValue = null;
        try
        {
            // The regexp is passed as both scope and this, with the input string as the only
            // argument.
            oReturnValue = regexp.execIdCall(func, cx, regexp, regexp, new Object[] {input});
        }
        finally
        {
            Context.exit();
        }
        return oReturnValue;

    }
}
