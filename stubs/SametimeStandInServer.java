/* Stand-in for a chat server, run by a person at a terminal: client lines are shown, typed lines are relayed. */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SametimeStandInServer {
    private static Writer client;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"));
        Thread console = new Thread(SametimeStandInServer::relayConsole, "console");
        console.setDaemon(true);
        console.start();
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            try (Socket socket = server.accept()) {
                serve(socket);
            } catch (IOException e) {
                System.out.println("! " + e);
            } finally {
                setClient(null);
            }
        }
    }

    private static void serve(Socket socket) throws IOException {
        System.out.println("client " + socket.getRemoteSocketAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        setClient(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("< " + line);
            String[] f = line.split(" ", 2);
            String rest = f.length > 1 ? f[1] : "";
            // Any LOGIN gets LOGGEDIN with no check of the name or password, and every ENTER and
            // LEAVE succeeds. A real Sametime server authenticates users instead.
            if (f[0].equals("LOGIN")) {
                send("LOGGEDIN");
            } else if (f[0].equals("ENTER")) {
                send("ENTERED " + rest);
            } else if (f[0].equals("LEAVE")) {
                send("LEFT " + rest + " 0");
            } else if (f[0].equals("LOGOUT")) {
                send("LOGGEDOUT 0");
                break;
            }
        }
        System.out.println("client gone");
    }

    private static void relayConsole() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (!send(line)) {
                    System.out.println("! no client");
                }
            }
        } catch (IOException e) {
            System.out.println("! " + e);
        }
    }

    private static synchronized void setClient(Writer w) {
        client = w;
    }

    private static synchronized boolean send(String line) {
        if (client == null) {
            return false;
        }
        try {
            client.write(line + "\n");
            client.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
