package lanriza.isw;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

import lanriza.rsupport.js.ScriptTestBase;

public class ISWaiterTest extends ScriptTestBase
{
    @Test
    public void scriptWaitsOnProcessOutput() throws IOException
    {
        String out = run(null, String.join("\n",
                "var proc = new java.lang.ProcessBuilder('sh', '-c',",
                "    \"printf 'login: '; read u; printf 'hello %s\\\\r\\\\n' \\\"$u\\\"; echo done\").start();",
                "var log = new java.io.ByteArrayOutputStream();",
                "var w = new Packages.lanriza.isw.ISWaiter(proc.getInputStream(), log);",
                "var heard = [], flags = [];",
                "w.addLogListener(function (data) { heard.push(data); });",
                "w.addWaitListener(function (flag) { if (/start|matched|timeout|eof/.test(flag)) flags.push(flag); });",
                "var found = [w.wait4(/log\\w+:/), w.wait4('never', 300)];",
                "var h = w.history(3);",
                "proc.getOutputStream().write(new java.lang.String('ann\\n').getBytes());",
                "proc.getOutputStream().flush();",
                "found.push(w.wait4(['nothing', 'done']), w.wait4('never', 5000));",
                "print(found);",
                "print(h, w.history(2));",
                "print(JSON.stringify(heard.join('')), JSON.stringify(String(log)));",
                "print(flags);"));
        assertEquals("0,-1,1,-3\n"
                + "[h(txt=\"\",kw=\"login:\")] [h(txt=\"\",kw=\"login:\"), h(txt=\" hello ann\n\",kw=\"done\")]\n"
                + "\"login: hello ann\\ndone\\n\" \"login: hello ann\\ndone\\n\"\n"
                + "start,matched,start,timeout,start,matched,start,eof\n", out);
    }

    @Test
    public void controlCharactersAreDroppedAndMatchesSpanThem()
    {
        StringWriter log = new StringWriter();
        WaitBuffer buffer = new WaitBuffer(100, 10, 100, new PrintWriter(log));
        char[] chunk = "a\rb\u0001c\td\n\uFFFDe".toCharArray();
        buffer.processBuffer(chunk, 0, chunk.length);
        assertEquals("abc\td\ne", log.toString());
        assertEquals(0, buffer.match(Arrays.asList("bc\td")));
        assertEquals("[h(txt=\"a\",kw=\"bc\td\")]", buffer.history(1).toString());
    }
}
