/*
 * Stand-in for the emulator's host program, which is not rebuilt here. Run it with
 *   java stubs/host/HostStub.java [PORT]
 * It listens on PORT (default 7100), prints every line the device sends, and sends each line
 * typed on its standard input to the device; the end of its input closes the link.
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HostStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7100;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("host stand-in listening on " + port);
            try (Socket device = server.accept()) {
                System.out.println("device linked");
                Thread printer = new Thread(() -> {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8));
                        for (String line; (line = in.readLine()) != null; ) {
                            System.out.println("< " + line);
                        }
                    } catch (Exception e) {
                        System.out.println("link closed: " + e);
                    }
                });
                printer.setDaemon(true);
                printer.start();
                PrintWriter out = new PrintWriter(device.getOutputStream(), true, StandardCharsets.UTF_8);
                BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = stdin.readLine()) != null; ) {
                    out.println(line);
                }
                Thread.sleep(500);
            }
        }
    }
}
