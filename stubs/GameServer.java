/*
 * STAND-IN for the game's server, which is not part of this program. It only lets the client
 * run: one room (1) with seats 1..4 on loopback port 9999; later arrivals watch (status 6).
 * Run: java stubs/GameServer.java
 *
 * Lines CODE?k=v&k=v both ways, one socket per client.
 * In:  1000 join, gameinidata, gameenddata, requests (codes under 1000, answered with the
 *      line itself), 2002/2021/2022/2023 (relayed to the room), 3001?m= chat.
 * Out: 1001?r&p&s own room, seat, status; 1002?r&p[&u] seat; 1003?u&1&2&5&7&11 user
 *      (name, points, win rate, status, avatar); 1004 round start; 2010; 2006; 3001?u&m.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GameServer {
    static class Client {
        Socket socket;
        Writer out;
        int id, seat, points, wins, games;	// seat 0: watching

        void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
            }
        }

        String record() {
            return "1003?u=" + id + "&1=玩家" + id + "&2=" + points + "&5=" + (games == 0 ? 0 : wins * 100 / games)
                    + "&7=" + (seat == 0 ? 6 : 0) + "&11=" + (id - 1) % 4;
        }
    }

    static final List<Client> clients = new ArrayList<>();
    static final Client[] seats = new Client[5];
    static final boolean[] started = new boolean[5], playing = new boolean[5], done = new boolean[5];
    static final int[] left = new int[5];
    static boolean inRound;
    static int lastId;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(9999, 50, InetAddress.getLoopbackAddress());
        System.out.println("GameServer on port 9999");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        Client c = new Client();
        c.socket = socket;
        try {
            c.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) handle(c, line);
        } catch (IOException e) {
        } finally {
            leave(c);
        }
    }

    static String param(String line, String key) {
        for (String pair : line.substring(line.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return null;
    }

    static void room(String line) {
        for (Client c : clients) c.send(line);
    }

    static void records(Client to) {
        for (int s = 1; s <= 4; s++) to.send("1002?r=1&p=" + s + (seats[s] == null ? "" : "&u=" + seats[s].id));
        for (Client c : clients) to.send(c.record());
    }

    static synchronized void handle(Client c, String line) {
        String code = line.contains("?") ? line.substring(0, line.indexOf('?')) : line;
        int s = c.seat;
        switch (code) {
            case "1000":
                c.id = ++lastId;
                for (int i = 4; i >= 1; i--) if (seats[i] == null) c.seat = i;
                if (c.seat > 0) seats[c.seat] = c;
                c.send("1001?r=1&p=" + (c.seat > 0 ? c.seat : 1) + "&s=" + (c.seat > 0 ? 0 : 6));	// a watcher follows seat 1
                clients.add(c);
                for (Client to : clients) records(to);
                break;
            case "gameinidata":
                records(c);
                StringBuilder wins = new StringBuilder("2010?s=0");
                for (int i = 1; i <= 4; i++) wins.append("&w").append(i).append('=').append(seats[i] == null ? 0 : seats[i].wins);
                c.send(wins.toString());
                break;
            case "gameenddata":
                records(c);
                break;
            case "2002":
                if (s > 0) left[s] = Integer.parseInt(param(line, "n"));
                room(line);
                break;
            case "2021":
                if (s == 0) break;
                started[s] = true;
                room(line);
                checkStart();
                break;
            case "2022":
                room(line);
                break;
            case "2023":
                if (s == 0 || !inRound || !playing[s] || done[s]) break;
                done[s] = true;
                boolean over = true;
                for (int i = 1; i <= 4; i++) over &= !playing[i] || done[i];
                room(over ? line + "&o=1" : line);
                if (over) finish();
                break;
            case "3001":
                for (Client to : clients) if (to != c) to.send("3001?u=" + c.id + "&m=" + line.substring(line.indexOf("m=") + 2));
                break;
            default:	// a request: the answer carries its values
                c.send(line);
                if (code.equals("103")) {
                    try {
                        c.socket.close();
                    } catch (IOException e) {
                    }
                }
        }
    }

    static void checkStart() {
        boolean all = !inRound;
        int seated = 0;
        for (int i = 1; i <= 4; i++) {
            if (seats[i] != null) {
                seated++;
                all &= started[i];
            }
        }
        if (!all || seated == 0) return;
        inRound = true;
        for (int i = 1; i <= 4; i++) {
            playing[i] = seats[i] != null;
            done[i] = started[i] = false;
            left[i] = 64;
        }
        room("1004?");
    }

    /** Ranks the playing seats by tiles left (ties share a rank), scores them, sends 2006. */
    static void finish() {
        StringBuilder result = new StringBuilder("2006?");
        for (int i = 1; i <= 4; i++) {
            if (!playing[i]) continue;
            int better = 0, worse = 0;
            for (int j = 1; j <= 4; j++) {
                if (playing[j] && left[j] < left[i]) better++;
                if (playing[j] && left[j] > left[i]) worse++;
            }
            int score = 10 * (worse - better);
            result.append("w").append(i).append('=').append(better + 1).append("&s").append(i).append('=').append(score).append('&');
            Client p = seats[i];
            if (p != null) {
                p.points += score;
                p.games++;
                if (better == 0) p.wins++;
            }
        }
        inRound = false;
        for (int i = 1; i <= 4; i++) started[i] = false;
        room(result.toString());
    }

    static synchronized void leave(Client c) {
        if (!clients.remove(c)) return;
        if (c.seat > 0) {
            handle(c, "2023?p=" + c.seat);
            seats[c.seat] = null;
            started[c.seat] = false;
            playing[c.seat] = false;
        }
        for (Client to : clients) records(to);
        checkStart();
    }
}
