package javax.microedition.lcdui;

/** For tests: the current screen, and its commands pressed as their soft keys do. */
public class SoftKeys {
    public static Displayable current(Display display) {
        return display.getCurrent();
    }

    public static void press(Display display, String label) {
        Displayable screen = display.getCurrent();
        for (int i = 0; i < screen.getCommands().size(); i++) {
            Command c = (Command) screen.getCommands().elementAt(i);
            if (c.getLabel().equals(label)) {
                screen.getCommandListener().commandAction(c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }
}
