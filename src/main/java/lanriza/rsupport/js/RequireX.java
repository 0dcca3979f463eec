/*
 * Implements a CommonJS-style require for Rhino. requireMain turns a path or absolute URI into a
 * normalized URI and loads it through getExportedModuleInterface, which caches exports by id.
 * executeModule fetches the script from the ModuleScriptProvider and runs it in a fresh
 * ModuleScope that holds exports, module and this same require function. Every module scope has
 * the shared nativeScope as parent, and one exports map serves all modules loaded through this
 * instance. A reload path runs a module again without touching that map.
 */
package lanriza.rsupport.js;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.ModuleScope;
import org.mozilla.javascript.commonjs.module.ModuleScript;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;

/**
 * The require function. It keeps the exports of each loaded module under its id and runs each
 * module in a scope of its own; RequireA turns the ids that scripts pass into full URIs.
 */
public class RequireX extends BaseFunction {

    /**
     * Parent of every module scope, of the exports and module objects, and the scope that script
     * errors are raised in.
     */
    private final Scriptable nativeScope;
    /**
     * Source of compiled scripts, asked once per executeModule call with an already resolved URI.
     */
    private final ModuleScriptProvider moduleScriptProvider;
    /**
     * Exports by module id. A module is put here before it runs, so a require cycle gets its
     * exports as they stand.
     */
    private final Map<String, Scriptable> exportedModuleInterfaces = new HashMap<String, Scriptable>();

    /**
     * preExec, postExec and sandboxed keep the constructor's form; RequireA passes null, null and
     * false, and nothing here uses them.
     */
    public RequireX(Context cx, Scriptable nativeScope,
                    ModuleScriptProvider moduleScriptProvider, Script preExec,
                    Script postExec, boolean sandboxed) {
        this.nativeScope = nativeScope;
        this.moduleScriptProvider = moduleScriptProvider;
        // Gives this function the Function prototype and nativeScope as parent, so scripts can
        // call it like any other function.
        ScriptRuntime.setFunctionProtoAndParent(this, nativeScope);
    }

    public void install(Scriptable scope) {
        // Called on every module scope too, so nested requires reach this instance and share its
        // cache.
        ScriptableObject.putProperty(scope, "require", this);
    }

    /**
     * The module id of a URI, so one file is one id.
     */
    static URI uriNormalize(URI uri) {
        // normalize drops "." and ".." segments, so file:/t/lib/../y.js and file:/t/y.js become
        // the same id.
        return uri.normalize();
    }

    /**
     * Runs the main module: a file path, relative to the working directory, or an absolute URI
     * such as "classpath:x.js". Returns its exports.
     */
    public Scriptable requireMain(Context cx, String mainModuleId) {
        // An existing file wins over URI parsing, so a relative path such as lib/m.js becomes an
        // absolute file URI under the working directory.
        File file = new File(mainModuleId);
        URI uri = null;
        if (file.isFile()) uri = file.getAbsoluteFile().toURI();
        else {
            try {
                uri = new URI(mainModuleId);
            } catch (URISyntaxException e) {
                // Neither a file nor a URI: not found below.
            }
        }
        // A name that is neither a file nor an absolute URI ends here: "nope.js" parses as a
        // relative URI and is reported not found.
        if (uri == null || !uri.isAbsolute())
            throw ScriptRuntime.throwError(cx, nativeScope, "Module \"" + mainModuleId + "\" not found.");
        uri = uriNormalize(uri);
        // The id is the normalized URI string, and the main module has a null base.
        return getExportedModuleInterface(cx, uri.toString(), uri, null, true);
    }

    /**
     * Returns the exports loaded under id, or loads the module and keeps its exports.
     */
    protected Scriptable getExportedModuleInterface(Context cx, String id,
                                                    URI uri, URI base, boolean isMain) {
        // A hit also covers a module that is still running, which is how a require cycle is
        // answered.
        Scriptable exports = exportedModuleInterfaces.get(id);
        if (exports != null) return exports;
        exports = cx.newObject(nativeScope);
        exportedModuleInterfaces.put(id, exports);
        try {
            exports = executeModule(cx, id, exports, uri, base, isMain);
        } catch (RuntimeException e) {
            // A failed module is dropped, so a later require loads it afresh instead of getting
            // half-filled exports.
            exportedModuleInterfaces.remove(id);
            throw e;
        }
        // Replaces the placeholder when the module assigned module.exports; modules that required
        // this one during its run keep the placeholder.
        exportedModuleInterfaces.put(id, exports);
        return exports;
    }

    /**
     * require(id, true): runs the module again with new exports, which are returned and not kept.
     */
    protected Scriptable getExportedModuleInterfaceA(Context cx, String id,
                                                     URI uri, URI base) {
        // The map is neither read nor written, so the kept exports stay as they were and each call
        // gets a distinct object.
        return executeModule(cx, id, cx.newObject(nativeScope), uri, base, false);
    }

    /**
     * Returns module.exports after the run, which the module may have replaced.
     */
    private Scriptable executeModule(Context cx, String id, Scriptable exports,
                                     URI uri, URI base, boolean isMain) {
        ModuleScript moduleScript;
        try {
            // paths is only used for ids without a URI, and ids always come with one here.
            moduleScript = moduleScriptProvider.getModuleScript(cx, id, uri, base, null);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; checked ones such as IOException are
            // wrapped by Context.throwAsScriptRuntimeEx.
            throw e;
        } catch (Exception e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
        // A null script is the provider's way of saying the module does not exist.
        if (moduleScript == null)
            throw ScriptRuntime.throwError(cx, nativeScope, "Module \"" + id + "\" not found.");

        Scriptable moduleObject = cx.newObject(nativeScope);
        ScriptableObject.putProperty(moduleObject, "id", id);
        ScriptableObject.putProperty(moduleObject, "exports", exports);
        // Only the main module sets require.main; since this one function object is shared, a
        // second requireMain overwrites it.
        if (isMain) ScriptableObject.putProperty(this, "main", moduleObject);

        // A new scope per module keeps top-level vars private to that module, while globals are
        // still reached through nativeScope.
        ModuleScope moduleScope = new ModuleScope(nativeScope, uri, base);
        ScriptableObject.putProperty(moduleScope, "exports", exports);
        ScriptableObject.putProperty(moduleScope, "module", moduleObject);
        install(moduleScope);
        moduleScript.getScript().exec(cx, moduleScope);
        // module.exports is read back instead of the exports variable, so module.exports = value
        // wins; toObject wraps a primitive such as a string.
        return ScriptRuntime.toObject(cx, nativeScope,
                ScriptableObject.getProperty(moduleObject, "exports"));
    }
}
