package rg.tat;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

/**
 * Label shown as a link (link colour, underlined, hand cursor) that opens its address in the
 * default browser when clicked.
 */
public class HyperlinkLabel extends JLabel {

    public HyperlinkLabel(String text, final String address) {
        // Underlined through HTML, so that a later setFont keeps the underline; nobr keeps it on one line.
        super("<html><nobr><u>" + text + "</u></nobr></html>");
        setForeground(Color.BLUE);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                try {
                    Desktop.getDesktop().browse(new URI(address));
                } catch (IOException | URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
