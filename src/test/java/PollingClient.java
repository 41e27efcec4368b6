/*
 * Test-side client for the stand-in of the Jabber server and its HTTP polling gateway
 * (stubs/JabberStandIn.java), written for running and testing the client: it plays another
 * account over the same polling protocol the MIDlet uses (POST "<session id>,<xml>", the reply
 * sets the cookie ID=<session id> and carries the XML queued for the session).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PollingClient {
    private final String url;
    private String sid = "0";
    private final StringBuilder inbox = new StringBuilder(); // received, not yet returned by poll()

    public PollingClient(String baseUrl) {
        this.url = baseUrl;
    }

    /** Opens the stream, logs in with jabber:iq:auth and sends initial presence; throws on failure. */
    public void login(String user, String password, String domain, String resource) {
        send("<stream:stream to='" + esc(domain) + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        send("<iq id='1000' type='set'><query xmlns='jabber:iq:auth'><username>" + esc(user) + "</username><digest>"
                + esc(password) + "</digest><resource>" + esc(resource) + "</resource></query></iq>");
        String reply = waitFor("id='1000'", 5000);
        if (!reply.contains("type='result' id='1000'")) throw new IllegalStateException("login of " + user + " failed: " + reply);
        send("<presence/>");
    }

    /** Sends XML; what the reply carries is kept for the next poll(). */
    public synchronized void send(String xml) {
        inbox.append(post(xml));
    }

    /** Polls once and returns the XML received since the last poll() (including replies to send()). */
    public synchronized String poll() {
        inbox.append(post(""));
        return take();
    }

    /**
     * Polls every 100 ms until the received text contains the substring, and returns that text up to
     * the end of the stanza holding the match; later stanzas stay queued for the next poll/waitFor.
     */
    public String waitFor(String substring, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        StringBuilder seen = new StringBuilder(take());
        for (boolean polled = false; ; polled = true) {
            int i = seen.indexOf(substring);
            if (i >= 0) {
                int stop = stanzaEnd(seen.toString(), i + substring.length() - 1);
                synchronized (this) {
                    inbox.insert(0, seen.substring(stop));
                }
                return seen.substring(0, stop);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no '" + substring + "' within " + timeoutMs + " ms, got: " + seen);
            }
            if (polled) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            seen.append(poll());
        }
    }

    private synchronized String take() {
        String text = inbox.toString();
        inbox.setLength(0);
        return text;
    }

    /** Index after the top-level stanza that contains position at (the stream tags do not count). */
    private static int stanzaEnd(String text, int at) {
        int depth = 0;
        for (int i = text.indexOf('<'); i >= 0; i = text.indexOf('<', i + 1)) {
            int gt = text.indexOf('>', i);
            if (gt < 0) break;
            if (text.startsWith("<?", i) || text.startsWith("<stream:", i) || text.startsWith("</stream:", i)) continue;
            depth += text.charAt(i + 1) == '/' ? -1 : text.charAt(gt - 1) == '/' ? 0 : 1;
            if (depth == 0 && gt >= at) return gt + 1;
        }
        return text.length();
    }

    /** Ends the stream; the server answers with its own end and forgets the session. */
    public void close() {
        send("</stream:stream>");
    }

    private String post(String xml) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write((sid + "," + xml).getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) throw new IllegalStateException("HTTP " + c.getResponseCode() + " from " + url);
            String cookie = c.getHeaderField("Set-Cookie");
            if (cookie != null && cookie.startsWith("ID=")) sid = cookie.substring(3).split(";")[0];
            if (sid.endsWith(":0")) throw new IllegalStateException("the server refused the session");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
