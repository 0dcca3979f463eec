/*
 * A Rhino shell global scope that also installs a module require function. It exposes the module
 * loaded from a classpath console script as the global console. moduleScope gives that load its
 * base URI.
 */
package lanriza.rsupport.js;

import java.net.URI;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.ModuleScope;
import org.mozilla.javascript.tools.shell.Global;

public class GlobalA extends Global
{
	private ModuleScope moduleScope = new ModuleScope(this, URI.create("rhino:global"), null);
	
	public GlobalA(Context cx)
    {
		super(cx);

	}

	public RequireA installA(Context cx, List<String> modulePath, boolean sandboxed)
	{
        RequireA require = new RequireA(cx, this);
        
        require.install(this);

        // The console module is loaded by calling require directly, with the module scope as this.
        Scriptable console = (Scriptable)require.call(cx, this, this.moduleScope, new String[]{"classpath:builtin/global/console.js"});
		
		ScriptableObject.putProperty(this, "console", console);
				
		return require;
	}



}
