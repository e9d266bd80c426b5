package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.SoftKeys;

import org.junit.AfterClass;
import org.microemu.app.Headless;

import main.Main;

/** The stand-in server on loopback, the phone running main.Main, and raw players beside it. */
public abstract class Room {
    static Process server;
    static GameScreen screen;
    static Display display;

    interface Check {
        boolean ok() throws Exception;
    }

    static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (!"GameServer on port 9999".equals(line)) throw new IllegalStateException(line);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Boots the phone with main.Main and waits for the ready panel on the screen. */
    static void startPhone() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "main.Main"});
        display = Display.getDisplay(Main.instance);
        await(() -> (screen = Main.instance.screen) != null && GameScreen.gameState == 0 && SoftKeys.current(display) == screen);
    }

    /** The server, a raw player in seat 1, then the phone in seat 2. */
    static Peer enterSecond() throws Exception {
        startServer();
        Peer first = new Peer();
        startPhone();
        return first;
    }

    static void await(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !check.ok(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** A player speaking the protocol by hand. */
    static class Peer {
        final Socket socket;
        final BufferedReader in;
        final Writer out;
        final String seat;

        Peer() throws Exception {
            socket = new Socket("localhost", 9999);
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            send("1000?");
            seat = Protocol.getParam(in.readLine(), "p");
        }

        void send(String line) throws Exception {
            out.write(line + "\n");
            out.flush();
        }

        /** The next line that starts with prefix. */
        String expect(String prefix) throws Exception {
            String line;
            while (!(line = in.readLine()).startsWith(prefix)) ;
            return line;
        }
    }
}
