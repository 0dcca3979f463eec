/*
 * Runs a JavaScript file in Rhino as the main module at ES6 language level. main takes the file
 * from the first argument and passes the rest to the script. exec builds a GlobalA scope with
 * require and console, copies any given options and the arguments onto it as globals, then loads
 * the file. The exit code comes from a quit call in the script, or is 1 on any exception.
 */
package lanriza.rsupport.js;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.shell.QuitAction;

public class JSRunner
{
    public static void main(String[] args)
    {
        if(args.length < 1)
        {
            throw new IllegalArgumentException("No javascript file was specified");
        }

        String js_file_uri = args[0];

        String[] js_args = Arrays.copyOfRange(args,1,args.length);


        int exitCode = exec(null,js_file_uri,js_args);

        // Exits only on a failure, so windows that a script opened keep the program running.
        if (exitCode != 0)
        {
            System.exit(exitCode);
        }

    }

    public static int exec(NativeObject global_opts,String jsfile,Object[] args)
    {
        // The code is held in a one-element array so the anonymous QuitAction can set it. It stays
        // 0 unless quit is called or an exception is caught.
        final int[] exitCode = {0};

        Context cx = Context.enter();

        cx.setLanguageVersion(Context.VERSION_ES6);

        try
        {
            final GlobalA global = new GlobalA(cx);

            ContextFactory cxFactory = cx.getFactory();

            global.initQuitAction(new QuitAction(){

                @Override
                public void quit(Context cx, int ec)
                {
                    System.out.println("JSRunner.exec..QuitAction." + ec);

                    // quit only records the code, and the script's result is returned from exec as
                    // usual.
                    exitCode[0] = ec;
                }
            });

            final List<String> modulePath = new ArrayList<String>();

            // The setup runs through the factory call, so the Context given to run is the one in
            // use on this thread.
            cxFactory.call(new ContextAction<Object>() {
                public Object run(Context cx) {

                    RequireA require = global.installA(cx, modulePath, false);

                    // Each option becomes a global property under its key's string form and
                    // replaces any same-named property.
                    if (global_opts != null)
                    {
                        Iterator<Map.Entry<Object, Object>> entries = global_opts.entrySet().iterator();

                        while (entries.hasNext())
                        {

                            Map.Entry<Object, Object> entry = entries.next();

                            ScriptableObject.putProperty(global, entry.getKey().toString(), entry.getValue());
                        }
                    }

                    //setup
                    ScriptableObject scope = cx.initStandardObjects();

                    Scriptable arguments = cx.newArray(scope,args.length);

                    for(int i=0;i<args.length;i++)
                    {
                        ScriptableObject.putProperty(arguments,i,Context.javaToJS(args[i],scope));
                    }

                    ScriptableObject.putProperty(global, "arguments", arguments);

                    // The file is loaded as the main module, and its result is not used.
                    return require.requireMain(cx, jsfile);
                }
            });

        } catch (Exception e) {

            // Any exception, including a script error, is printed to standard output and gives
            // exit code 1.
            e.printStackTrace(System.out);
            exitCode[0] = 1;

        }
        finally {

            Context.exit();
        }

        return exitCode[0];
    }

}
