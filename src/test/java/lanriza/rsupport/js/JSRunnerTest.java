/*
 * Exercises JSRunner.exec and RequireA through ScriptTestBase: each test writes files into the
 * temp folder, runs a main script and compares what it printed and its exit code. The tests cover
 * arguments, print, console.log and quit; modules required by relative, absolute, bare and
 * classpath ids; plain-text modules and their size limit; reloading, cycles and missing modules.
 * The last test calls RequireA.resolve directly for each branch and its error messages.
 */
package lanriza.rsupport.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.junit.Test;
import org.mozilla.javascript.NativeObject;

public class JSRunnerTest extends ScriptTestBase {

    @Test
    public void scriptSeesArgumentsPrintsAndReturnsQuitCode() throws Exception {
        // Extra args become the script's arguments array, and quit(3) sets the code that exec
        // returns.
        String out = run(null, "print(arguments.join('|')); console.log('log', 1); quit(3);", "a", "b");
        assertTrue(out, out.startsWith("a|b\nlog 1\n"));
        assertEquals(3, exitCode);

        // An uncaught script error is printed and gives exit code 1.
        out = run(null, "throw new Error('boom');");
        assertTrue(out, out.contains("boom"));
        assertEquals(1, exitCode);

        // The program exits with the code.
        File script = write("quit4.js", "quit(4);");
        // A separate JVM runs JSRunner's main, so the code checked here is the process exit
        // status, not a return value of exec.
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), JSRunner.class.getName(), script.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(4, program.waitFor());
    }

    @Test
    public void requiresFileAbsoluteBareAndClasspathModules() throws IOException {
        write("lib/x.js", "exports.y = require('../y.js').name;");
        File y = write("y.js", "exports.name = 'y';");
        write("bare/index.js", "exports.name = 'bare';");
        // Lets the bare id 'bare' resolve to bare/index.js; the finally removes the entry because
        // MODULE_DIRS is static and shared by all tests.
        RequireA.MODULE_DIRS.add(tmp.getRoot().getPath());
        try {
            // lib/x.js requires ../y.js relative to its own URI, not to main.js;
            // classpath:cpmods/a.js is read from the test classpath.
            String out = run(null, "var x = require('./lib/x.js');"
                    + "print(x.y, require('" + y.getPath() + "').name, require('bare').name,"
                    + " require('classpath:cpmods/a.js').b);");
            assertEquals("y y bare b\n", out);
        } finally {
            RequireA.MODULE_DIRS.remove(tmp.getRoot().getPath());
        }
    }

    @Test
    public void plainTextModuleIsItsText() throws IOException {
        write("q.sql", "select \"a\"\nfrom t;\n");
        // A .sql module comes back as a string of its text, with quotes and newlines intact.
        assertEquals("true\n", run(null, "print(require('./q.sql') == 'select \"a\"\\nfrom t;\\n');"));
    }

    @Test
    public void reloadRunsModuleAgainWithoutReplacingLoaded() throws IOException {
        write("m.js", "exports.n = 1;");
        // require(id, true) runs the module again and returns new exports each time, while plain
        // require keeps returning the cached ones.
        String out = run(null, "var a = require('./m.js'), b = require('./m.js');"
                + "var c = require('./m.js', true), d = require('./m.js', true);"
                + "print(a === b, c === d, c === a, c.n, require('./m.js') === a);");
        assertEquals("true false false 1 true\n", out);
    }

    @Test
    public void optionsBecomeGlobals() throws IOException {
        NativeObject opts = new NativeObject();
        opts.put("greeting", opts, "hi");
        // Each option key becomes a global variable of the script.
        assertEquals("hi\n", run(opts, "print(greeting);"));
    }

    @Test
    public void requireCycleGetsExportsAsTheyStand() throws IOException {
        // one.js sets first before requiring two.js, so two.js reads 1 from the half-filled
        // exports.
        write("one.js", "exports.first = 1; exports.two = require('./two.js');");
        write("two.js", "exports.sawOne = require('./one.js').first;");
        assertEquals("1\n", run(null, "print(require('./one.js').two.sawOne);"));
    }

    @Test
    public void missingModulesAreScriptErrors() throws IOException {
        String out = run(null, "try { require('./nope.js'); } catch (e) { print(e.message); }");
        // The message carries the resolved file URI, and a caught error leaves the exit code at 0.
        assertEquals("Module \"" + new File(tmp.getRoot(), "nope.js").toURI() + "\" not found.\n", out);
        assertEquals(0, exitCode);

        // A main path that is no file fails before any script runs and gives exit code 1.
        runFile(null, new File(tmp.getRoot(), "none.js").getPath());
        assertEquals(1, exitCode);
    }

    @Test
    public void tooLargePlainTextIsRejected() throws IOException {
        // 1048577 ASCII characters is 1024 * 1024 + 1 bytes, so a file one byte over a mebibyte
        // must be rejected.
        char[] text = new char[1048577];
        java.util.Arrays.fill(text, 'x');
        write("big.txt", new String(text));
        assertEquals("too large.\n", run(null, "try { require('./big.txt'); } catch (e) { print(e.message); }"));
    }

    @Test
    public void resolveBranches() throws IOException {
        File dir = tmp.getRoot();
        URI main = new File(dir, "main.js").toURI();
        // '../util' from main.js lands in the temp folder's parent, and the result has no .js
        // appended.
        assertEquals(URI.create("file:" + dir.getParent() + "/util"), RequireA.resolve("../util", main, null));
        // classpath: URIs resolve like paths: ../c.js from a/b/m.js gives a/c.js.
        assertEquals(URI.create("classpath:a/c.js"), RequireA.resolve("../c.js", URI.create("classpath:a/b/m.js"), null));
        assertEquals(URI.create("classpath:x.js"), RequireA.resolve("classpath:x.js", main, null));

        // An absolute path gets ".js" or index.js tried.
        File util = write("util.js", "");
        write("pkg/index.js", "");
        // util resolves to util.js and pkg to pkg/index.js, because both files exist.
        assertEquals(util.toURI(), RequireA.resolve(new File(dir, "util").getPath(), main, null));
        assertEquals(new File(dir, "pkg/index.js").toURI(), RequireA.resolve(new File(dir, "pkg").getPath(), main, null));

        // Each row holds an id, a base URI and the start of the expected IOException message: a
        // rhino: base, a missing absolute file and an unknown bare id.
        String[][] failing = {
                {"./x.js", "rhino:global", "1. not implemented yet for schema:rhino"},
                {new File(dir, "util.min").getPath(), "file:/x.js", "2. module file not found"},
                {"no-such-bare-module", "file:/x.js", "3. module file not found"}};
        for (String[] f : failing) {
            try {
                RequireA.resolve(f[0], URI.create(f[1]), null);
                fail(f[0]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(f[2]));
            }
        }
    }
}
