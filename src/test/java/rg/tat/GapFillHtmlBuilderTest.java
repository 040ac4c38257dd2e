/*
 * Tests the gap-fill page builder by driving its real window: each test builds a fresh window on
 * the event dispatch thread and disposes it afterwards, then clicks menu items and buttons and
 * reads the text fields. Actions that open a modal dialog are started with invokeLater so the test
 * thread stays free. showingDialog then polls for the dialog, and answer or chooseFile close it on
 * the event thread. find walks the component tree, so the order in which the window adds its
 * components decides which field is which.
 */
package rg.tat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real window through its menu items, its Generate button and its link, answering the
 * dialogs it opens as a user would.
 */
public class GapFillHtmlBuilderTest {

    /**
     * Relative path, so the tests must run with the project root as working directory.
     */
    static final File DISTRIB_PAGE = new File("distrib/texte-a-trous.html");

    @TempDir
    Path dir;

    GapFillHtmlBuilder window;
    JTextField titleField;
    JTextField consigneField;
    JTextArea origTextArea;
    JTextArea htmlTextArea;

    @BeforeEach
    void openWindow() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                window = new GapFillHtmlBuilder();
            }
        });
        // Depth-first order puts the title field before the instruction field and the source area
        // before the HTML area; reordering the window's layout breaks these lookups.
        List<JTextField> fields = find(window, JTextField.class);
        titleField = fields.get(0);
        consigneField = fields.get(1);
        List<JTextArea> areas = find(window, JTextArea.class);
        origTextArea = areas.get(0);
        htmlTextArea = areas.get(1);
    }

    @AfterEach
    void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                window.dispose();
            }
        });
    }

    @Test
    void openFillsTitleInstructionAndPrompt() throws Exception {
        titleField.setText("old title");
        consigneField.setText("old instruction");
        // A page without the expected headings still loads into the HTML area but leaves title and
        // instruction as they were.
        Path bare = Files.writeString(dir.resolve("bare.html"), "<html><body><p>no headings</p></body></html>");
        chooseFile(window.openItem, bare.toFile());
        assertEquals("<html><body><p>no headings</p></body></html>", htmlTextArea.getText());
        assertEquals("old title", titleField.getText());
        assertEquals("old instruction", consigneField.getText());

        chooseFile(window.openItem, DISTRIB_PAGE);
        assertEquals(Files.readString(DISTRIB_PAGE.toPath()), htmlTextArea.getText());
        assertEquals("Texte à trous", titleField.getText());
        assertEquals("Choisissez le bon mot pour chaque trou.", consigneField.getText());
        assertEquals(GapFillHtmlBuilder.res.getString("Enonce_Trous"), origTextArea.getText());
    }

    @Test
    void generateOnTheDistribPageRewritesItAndSaveKeepsVerifier() throws Exception {
        chooseFile(window.openItem, DISTRIB_PAGE);
        // invokeAndWait is enough here because Generate opens no modal dialog; onEdt also waits
        // for anything the click queued.
        onEdt(new Runnable() {
            @Override
            public void run() {
                origTextArea.setText("Le *chat* dort sur le *tapis* rouge");
                titleField.setText("Nouveau titre");
                consigneField.setText("Nouvelle consigne");
                buttonNamed(GapFillHtmlBuilder.res.getString("Generer_HTML")).doClick();
            }
        });
        String html = htmlTextArea.getText();
        assertTrue(html.contains("<h2>Nouveau titre</h2>"), html);
        assertTrue(html.contains("<h4>Nouvelle consigne</h4>"), html);
        // Each starred word becomes an empty select, and the test asserts that the unstarred text
        // after the last gap is absent from the output.
        assertTrue(html.contains("Le <select class=\"gapSelect\"></select> dort sur le <select class=\"gapSelect\"></select>"), html);
        assertFalse(html.contains("rouge"), html);
        assertTrue(html.contains("<button type=\"button\" onclick=\"verifier()\">Vérifier</button>"), html);
        // These two checks pin the exact script layout, newlines included, so any change to how
        // the answer arrays are printed must update them.
        assertTrue(html.contains("const reponsesExactes = [[\"chat\"],\n\"tapis\"\n];"), html);
        assertTrue(html.contains("const reponsesPossibles = [\"chat\",\"tapis\"\n];"), html);

        File saved = dir.resolve("saved.html").toFile();
        chooseFile(window.saveItem, saved);
        String savedHtml = Files.readString(saved.toPath());
        assertEquals(html, savedHtml);
        assertTrue(savedHtml.contains("function verifier()"), savedHtml);

        // With no starred word both arrays come out empty, holding only the newline before the
        // closing bracket.
        onEdt(new Runnable() {
            @Override
            public void run() {
                origTextArea.setText("Le chat dort");
                buttonNamed(GapFillHtmlBuilder.res.getString("Generer_HTML")).doClick();
            }
        });
        html = htmlTextArea.getText();
        assertTrue(html.contains("const reponsesExactes = [\n];"), html);
        assertTrue(html.contains("const reponsesPossibles = [\n];"), html);
    }

    @Test
    void saveWritesTheTextAndAsksBeforeReplacing() throws Exception {
        File saved = dir.resolve("page.html").toFile();
        htmlTextArea.setText("<p>first</p>");
        chooseFile(window.saveItem, saved);
        assertEquals("<p>first</p>", Files.readString(saved.toPath()));

        htmlTextArea.setText("<p>second</p>");
        chooseFile(window.saveItem, saved);
        // Saving over an existing file asks first; NO leaves the first content on disk, and YES
        // below replaces it.
        answer(JOptionPane.NO_OPTION);
        assertEquals("<p>first</p>", Files.readString(saved.toPath()));

        chooseFile(window.saveItem, saved);
        answer(JOptionPane.YES_OPTION);
        assertEquals("<p>second</p>", Files.readString(saved.toPath()));

        // A parent directory that does not exist makes the save fail, and the message shown names
        // the file.
        chooseFile(window.saveItem, dir.resolve("missing/page.html").toFile());
        assertTrue(answer(JOptionPane.OK_OPTION).toString().contains("page.html"));
    }

    @Test
    void aboutShowsTheAboutText() throws Exception {
        // invokeLater because the about box is modal and invokeAndWait would block until it
        // closed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                window.aboutMenuItem.doClick();
            }
        });
        assertEquals(GapFillHtmlBuilder.res.getString("About_CC"), answer(JOptionPane.OK_OPTION));
    }

    @Test
    void labelsFollowTheDefaultLanguage() {
        Locale before = Locale.getDefault();
        try {
            // getBundle gets an explicit locale; the default is changed too and restored in
            // finally because it is JVM-wide and would leak into other tests.
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("File", ResourceBundle.getBundle("rg.tat.Res", Locale.ENGLISH).getString("File"));
            Locale.setDefault(Locale.FRENCH);
            assertEquals("Fichier", ResourceBundle.getBundle("rg.tat.Res", Locale.FRENCH).getString("File"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void clickOnTheLinkOpensTheValidatorInTheBrowser() throws Exception {
        // STUB_BROWSER_LOG must name the file a stub browser writes the opened address to, since
        // Desktop.browse launches the system browser.
        Path log = Path.of(System.getenv("STUB_BROWSER_LOG"));
        Files.deleteIfExists(log);
        HyperlinkLabel link = find(window, HyperlinkLabel.class).get(0);
        Point p = link.getLocationOnScreen();
        Robot robot = new Robot();
        // Twenty pixels in and half the height down lands on the link text rather than its edge.
        robot.mouseMove(p.x + 20, p.y + link.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Polls up to 100 times at 100 ms, about ten seconds, until the browser stub has written
        // something.
        for (int i = 0; i < 100 && (!Files.exists(log) || Files.size(log) == 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("https://validator.nu/#textarea"), Files.readAllLines(log));
    }

    /** Clicks the menu item, picks the file in the dialog it opens and waits for the action to end. */
    void chooseFile(final AbstractButton item, final File file) throws Exception {
        // Clicking later on the event thread lets the modal chooser open while this thread goes on
        // to look for it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                item.doClick();
            }
        });
        final JFileChooser chooser = find(showingDialog(), JFileChooser.class).get(0);
        onEdt(new Runnable() {
            @Override
            public void run() {
                // approveSelection closes the chooser as the Open or Save button would; onEdt then
                // waits for the file action queued after it.
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Answers the showing option pane with the value and returns its message. */
    Object answer(final int value) throws Exception {
        final JOptionPane pane = find(showingDialog(), JOptionPane.class).get(0);
        onEdt(new Runnable() {
            @Override
            public void run() {
                // Setting the value closes the pane's dialog, and the window's dialog call then
                // returns that value.
                pane.setValue(value);
            }
        });
        return pane.getMessage();
    }

    /** Runs the code on the event dispatch thread, then waits for what it queued to run too. */
    static void onEdt(Runnable code) throws Exception {
        SwingUtilities.invokeAndWait(code);
        // The event thread runs tasks in order, so this empty task finishes only after whatever
        // the first task queued.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    static JDialog showingDialog() throws InterruptedException {
        // Returns the first showing JDialog in getWindows order, waiting up to about ten seconds
        // for one to appear.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog showed");
    }

    AbstractButton buttonNamed(String text) {
        // Exact text match against the localized label; the first match in tree order wins.
        for (AbstractButton b : find(window, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Every component of the type inside the container, in the order they were added. */
    static <T> List<T> find(Container container, Class<T> type) {
        // Depth-first, a container before its children; a matching container is added and still
        // searched.
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
