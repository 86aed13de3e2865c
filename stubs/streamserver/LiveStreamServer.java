// Stand-in for a live stream's server, which can't be had here: a small HTTP server on this
// machine that streams the file it is given to each listener, over and over, and serves the
// status page /7.html from its own counts.
package streamserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class LiveStreamServer {
    private final byte[] audio;
    private final String songTitle;
    private final int bitrate;
    private final int maxListeners;
    private final ServerSocket serverSocket;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public LiveStreamServer(int port, byte[] audio, String songTitle, int bitrate, int maxListeners) throws IOException {
        this.audio = audio;
        this.songTitle = songTitle;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "LiveStreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Runs the server: port, audio file, song title, bitrate in kbps, max listeners. */
    public static void main(String[] args) throws IOException, InterruptedException {
        new LiveStreamServer(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])), args[2],
                Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        System.out.println("Streaming " + args[1] + " on port " + args[0]);
        // The acceptor is a daemon thread: the process serves until it is stopped.
        Thread.currentThread().join();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> serve(socket), "LiveStreamServer listener");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(reader.readLine()).split(" ");
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                // The request's headers are not needed.
            }
            OutputStream out = client.getOutputStream();
            String path = request.length > 1 ? request[1] : "";
            if (path.equals("/7.html")) {
                byte[] page = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if (path.equals("/stream") && join(client)) {
                try {
                    // Only icy-br is sent, and no metadata is ever mixed into the audio, even when
                    // a client asks for it with Icy-MetaData: 1. The server this imitates then
                    // sends icy-metaint and inserts the song title into the stream at that
                    // interval.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    while (!serverSocket.isClosed()) {
                        out.write(audio);
                        out.flush();
                    }
                } finally {
                    leave();
                }
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // The listener went away.
        }
    }

    private synchronized String statusLine() {
        // The second field is always 1 here, so the page always reports the stream as up. The
        // server this imitates sets that field to 0 while no source is feeding the stream.
        return listeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle;
    }

    private synchronized boolean join(Socket client) {
        if (listeners >= maxListeners) {
            return false;
        }
        listeners++;
        peakListeners = Math.max(peakListeners, listeners);
        uniqueListeners.add(client.getInetAddress().getHostAddress());
        return true;
    }

    private synchronized void leave() {
        listeners--;
    }
}
