/*
 * Swing action whose empty constructor and empty actionPerformed mean firing it does nothing.
 */
package lanriza.rsupport.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RhinoAbstractAction extends AbstractAction {

    public RhinoAbstractAction() {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
    }
}
