/*
 * Test helpers that drive the program's Swing UI from a test thread. They run code on the event
 * dispatch thread and wait for it, read private fields and call no-argument methods by reflection,
 * search component trees, and answer modal dialogs from a background watcher. connect builds a
 * ModemController, selects the modem's port, clicks connect and waits for the first reading;
 * shutdown disconnects and disposes it. Call answer and chooseFile before the click that opens the
 * dialog, because onNextDialog only reacts to dialogs that appear after it is called.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/** Drives the program's Swing UI from a test thread. */
final class Ui {
    private Ui() {
    }

    /**
     * Lets edt take lambdas that throw checked exceptions, such as the reflective calls in
     * connect.
     */
    interface Action {
        void run() throws Exception;
    }

    static void edt(Action action) throws Exception {
        onEdt(() -> { action.run(); return null; });
    }

    /**
     * Blocks until the callable has run through invokeAndWait. An Exception is stored and rethrown
     * here unwrapped. An Error such as a failed assertion is not caught, so it arrives wrapped in
     * InvocationTargetException. Calling this from the event dispatch thread itself throws.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) throws Exception {
        // Long arithmetic keeps a large seconds value from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // The condition always runs on the event dispatch thread, and is called directly when
            // already there, since onEdt cannot be. With 100 ms polling, a 30 second limit gives
            // about 300 checks before fail ends the test.
            if (SwingUtilities.isEventDispatchThread() ? condition.getAsBoolean() : onEdt(condition::getAsBoolean)) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // Walks up from the runtime class, so inherited fields are found and the lowest
        // declaration of a name wins. The unchecked cast means a wrong type only shows up as
        // ClassCastException where the caller assigns the result.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object owner, String method) throws Exception {
        // Only finds parameterless methods declared on the runtime class itself, not inherited
        // ones. An exception thrown by the method comes back wrapped in InvocationTargetException.
        Method m = owner.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    /**
     * Depth-first over the children, never the root itself. A matching container is returned
     * before anything inside it, and null means no match.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container sub) {
                T found = find(sub, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends Component> java.util.List<T> findAll(Container root, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container sub) out.addAll(findAll(sub, type));
        }
        return out;
    }

    static AbstractButton button(Container root, String text) {
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
        if (b == null) fail("no button " + text);
        return b;
    }

    /** Clicks the button on the EDT and returns once any modal dialog it opened has closed. */
    static void click(Container root, String text) throws Exception {
        AbstractButton b = button(root, text);
        // doClick runs inside invokeAndWait, so a modal dialog it opens blocks this call until
        // that dialog closes.
        edt(b::doClick);
    }

    @SuppressWarnings("unchecked")
    static <T> void select(JComboBox<T> combo, Predicate<T> match) throws Exception {
        // Takes the first item the predicate accepts. When none matches, fail throws inside
        // invokeAndWait and surfaces as InvocationTargetException.
        edt(() -> {
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (match.test(combo.getItemAt(i))) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
            fail("no such item in " + combo);
        });
    }

    /** The message of the last dialog answered. */
    static volatile String lastDialog = "";

    /** Answers the next dialog that shows a button with this text by clicking it. */
    static void answer(String buttonText) {
        onNextDialog(d -> {
            javax.swing.JOptionPane pane = find(d, javax.swing.JOptionPane.class, x -> true);
            // Uses the option pane's message, or the dialog title when there is no option pane,
            // and records it before clicking so tests can check it afterwards.
            lastDialog = pane == null ? d.getTitle() : String.valueOf(pane.getMessage());
            button(d, buttonText).doClick();
        });
    }

    /** Picks this file and approves the next file chooser. */
    static void chooseFile(File file) {
        onNextDialog(d -> {
            JFileChooser chooser = find(d, JFileChooser.class, x -> true);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static void onNextDialog(java.util.function.Consumer<JDialog> handler) {
        // The snapshot is taken on the calling thread before the triggering action, so dialogs
        // already showing are never picked.
        java.util.List<Window> before = java.util.Arrays.stream(Window.getWindows()).filter(Window::isShowing).toList();
        // Polls every 100 ms for up to 30 seconds. It hands the first newly shown JDialog to the
        // handler on the event dispatch thread via invokeLater, then ends. If no such dialog
        // appears, it ends without doing anything.
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && !before.contains(d)) {
                        SwingUtilities.invokeLater(() -> handler.accept(d));
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "dialog-answer");
        // Daemon, so a watcher still polling does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** A new controller, as the program creates it, connected to the module stand-in. */
    static ModemController connect(StandIns.Modem modem) throws Exception {
        ModemController c = onEdt(ModemController::new);
        JComboBox<SerialModem.PortInfo> ports = field(c, "portCombo");
        edt(() -> call(c, "refreshPorts"));
        // refreshPorts fills the combo first; the modem's port name must then be among the items,
        // or select fails.
        select(ports, p -> p.portName().equals(modem.port));
        edt(() -> ((AbstractButton) field(c, "connectButton")).doClick());
        waitFor("first poll", () -> c.getLastReading() != null, 30);
        return c;
    }

    /** Disconnects (so polling stops) and closes the controller's window. */
    static void shutdown(ModemController c) throws Exception {
        if (c.isConnected()) click(c.getContentPane(), "Disconnect");
        waitFor("disconnect", () -> !c.isConnected(), 10);
        edt(c::dispose);
    }

    /** The text of a label, button or text component held in a field. */
    static String text(Object owner, String name) throws Exception {
        Object component = field(owner, name);
        return onEdt(() -> textOf(component));
    }

    private static String textOf(Object component) {
        // Anything that is not a JLabel or a button is cast to JTextComponent, so other components
        // throw ClassCastException.
        return component instanceof javax.swing.JLabel l ? l.getText() : component instanceof AbstractButton b ? b.getText()
                : ((javax.swing.text.JTextComponent) component).getText();
    }

    /** Like text, for use inside waitFor conditions. */
    static String textOrEmpty(Object owner, String name) {
        // No onEdt here, because waitFor conditions already run on the event dispatch thread. Any
        // failure yields an empty string, so the condition simply stays false.
        try {
            return textOf(field(owner, name));
        } catch (Exception e) {
            return "";
        }
    }

    static String logOrEmpty(ModemController c) {
        return textOrEmpty(c, "logArea");
    }

    /** The controller's log area text. */
    static String log(ModemController c) throws Exception {
        JTextArea area = field(c, "logArea");
        return onEdt(area::getText);
    }
}
