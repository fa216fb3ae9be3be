/*
 * Filters typed keys so that only digits, '.' and control keys reach the field; text given through
 * setText is not filtered.
 */
package edu.lorvero.sss.tools.gost;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/** A text field for decimal numbers: typing accepts only digits and a decimal point. */
class RationalTextField extends JTextField {
    private static final long serialVersionUID = -1L;

    RationalTextField() {
        this("");
    }

    RationalTextField(int columns) {
        this("");
        setColumns(columns);
    }

    RationalTextField(String text) {
        super(text);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // Control characters such as Backspace and Enter pass, so editing and actions
                // still work.
                if ("0123456789.".indexOf(c) < 0 && !Character.isISOControl(c)) {
                    e.consume();
                }
            }
        });
    }
}
