/*
 * Checks that a script can subclass RhinoAbstractAction with JavaAdapter and that a Swing button
 * click calls the script's actionPerformed, with the NAME 'Go' as the action command.
 */
package lanriza.rsupport.swing;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import lanriza.rsupport.js.ScriptTestBase;

public class RhinoAbstractActionTest extends ScriptTestBase {

    @Test
    public void scriptActionRunsOnClick() throws IOException {
        // doClick fires the action on the calling thread, so the print is captured before run
        // returns.
        assertEquals("clicked Go\n", run(null, String.join("\n",
                "var action = new JavaAdapter(Packages.lanriza.rsupport.swing.RhinoAbstractAction, {",
                "    actionPerformed: function (e) { print('clicked', e.getActionCommand()); }",
                "});",
                "action.putValue(javax.swing.Action.NAME, 'Go');",
                "new javax.swing.JButton(action).doClick();")));
    }
}
