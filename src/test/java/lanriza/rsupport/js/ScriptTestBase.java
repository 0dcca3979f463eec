/*
 * Gives script tests a temp folder, a helper that writes UTF-8 files into it, and run and runFile.
 * These swap System.out to capture printing while JSRunner.exec runs, and they record its return
 * value in exitCode.
 */
package lanriza.rsupport.js;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.NativeObject;

/**
 * Runs scripts written into a temp folder through JSRunner.exec, as the program runs them.
 */
public abstract class ScriptTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected int exitCode;

    protected File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creates parent folders, so names such as lib/x.js work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Runs main.js with JSRunner.exec, keeps its exit code and returns what it printed.
     */
    protected String run(NativeObject opts, String mainJs, Object... args) throws IOException {
        return runFile(opts, write("main.js", mainJs).getPath(), args);
    }

    protected String runFile(NativeObject opts, String path, Object... args) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match the decoding done on return.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            exitCode = JSRunner.exec(opts, path, args);
        } finally {
            // Restored in finally, so an exception from exec cannot leave output captured for
            // later tests.
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }
}
