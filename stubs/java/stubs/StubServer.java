/*
 * Stand-in for the StreetSmart server, which this machine cannot reach: a small HTTP server on
 * 127.0.0.1 that computes each answer from the request and the data files in its data folder
 * (stubs/data by default, system property stub.data):
 *   cells.txt     cell id, LAC, MCC, MNC -> latitude, longitude, accuracy (settings, location)
 *   version.txt   current version and download links (settings, version)
 *   listings.txt  the listings that search matches the query's words against
 *   barred.txt    numbers that SMS may not be sent to
 * Sent SMS and e-mail are appended to sent.log and uploaded GPS records to gps-uploads.log in the
 * folder named by stub.out (default target/run). Tiles are a renderer stand-in: a light square
 * with the tile's column.row.zoom written on it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class StubServer {

    /** Messages to one number within this many milliseconds that count as too many. */
    static final long SMS_WINDOW = 10 * 60 * 1000L;
    public static final int SMS_LIMIT = 3;

    private final Path data;
    private final Path out;
    private final Map<String, List<Long>> smsTimes = new ConcurrentHashMap<>();
    private HttpServer server;

    public StubServer(Path data, Path out) {
        this.data = data;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8765"));
        fromProperties().start(port);
    }

    static StubServer fromProperties() {
        return new StubServer(Paths.get(System.getProperty("stub.data", "stubs/data")),
                Paths.get(System.getProperty("stub.out", "target/run")));
    }

    public void start(int port) throws IOException {
        Files.createDirectories(out);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ with data from " + data);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                q.putAll(parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1)));
            }
            byte[] body;
            String type = "text/xml";
            switch (path) {
                case "settings": body = xml(cellElements(q) + versionElements(true)); break;
                case "location": body = xml(cellElements(q)); break;
                case "version": body = xml(versionElements(false)); break;
                case "search": body = search(q); break;
                case "sms": body = sms(q); break;
                case "email": body = email(q); break;
                case "gps": body = gps(q); break;
                case "tile": body = tile(q); type = "image/png"; break;
                default: ex.sendResponseHeaders(404, -1); return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) {
            return m;
        }
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                m.put(kv.substring(0, eq), decode(kv.substring(eq + 1)));
            }
        }
        return m;
    }

    /** Percent-decoding only: '+' stays '+', as the MIDlet's encoder never writes it for a space. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String[]> table(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        Path p = data.resolve(file);
        if (!Files.exists(p)) {
            return rows;
        }
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private static byte[] xml(String inner) {
        return ("<Response>" + inner + "</Response>").getBytes(StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The cell's position and accuracy, or nothing for an unknown cell. */
    private String cellElements(Map<String, String> q) throws IOException {
        for (String[] c : table("cells.txt")) {
            if (c[0].equals(q.get("cellid")) && c[1].equals(q.get("lac")) && c[2].equals(q.get("mcc"))
                    && c[3].equals(q.get("mnc"))) {
                return "<CellLocationInfo>" + c[4] + "," + c[5] + "</CellLocationInfo>"
                        + "<CellLocationAccuracy>" + c[6] + "</CellLocationAccuracy>";
            }
        }
        return "";
    }

    private String versionElements(boolean withMap) throws IOException {
        Map<String, String> v = new HashMap<>();
        for (String[] row : table("version.txt")) {
            v.put(row[0], row[1]);
        }
        return "<AppVersion>" + esc(v.getOrDefault("version", "")) + "</AppVersion>"
                + "<AppDownloadLink>" + esc(v.getOrDefault("link", "")) + "</AppDownloadLink>"
                + (withMap ? "<MapDownloadLink>" + esc(v.getOrDefault("maplink", "")) + "</MapDownloadLink>" : "");
    }

    static final String[] FIELDS = { "listingID", "name", "category", "streetAddress", "locality", "landmark",
            "pin", "city", "stdCode", "landlinePhone", "cellPhone", "email", "url", "latitude", "longitude",
            "errorMargin", "attributes", "ratingCount", "ratingAverage" };

    /**
     * A listing matches when every word of the query is in its name, category, locality or city.
     * Matches come nearest first when a location is given. Listings matching some of the words
     * become suggestions (their category).
     */
    private byte[] search(Map<String, String> q) throws IOException {
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        double[] at = null;
        try {
            String[] ll = q.getOrDefault("location", "").split(",");
            at = new double[] { Double.parseDouble(ll[0]), Double.parseDouble(ll[1]) };
        } catch (Exception e) {
        }
        List<String[]> hits = new ArrayList<>();
        LinkedHashMap<String, Boolean> suggestions = new LinkedHashMap<>();
        for (String[] l : table("listings.txt")) {
            String hay = (l[1] + " " + l[2] + " " + l[4] + " " + l[7]).toLowerCase(Locale.ROOT);
            int found = 0;
            for (String w : words) {
                if (!w.isEmpty() && hay.contains(w)) {
                    found++;
                }
            }
            if (found == words.length && found > 0) {
                hits.add(l);
            } else if (found > 0) {
                suggestions.put(l[2], true);
            }
        }
        if (at != null) {
            final double[] c = at;
            hits.sort((a, b) -> Double.compare(dist(a, c), dist(b, c)));
        }
        StringBuilder x = new StringBuilder("<Result total=\"" + hits.size() + "\"><ListingResultSet>");
        for (String[] l : hits) {
            x.append("<Listing>");
            for (int i = 0; i < FIELDS.length; i++) {
                String f = FIELDS[i];
                String v = i < l.length ? l[i] : "";
                if (f.equals("landlinePhone") || f.equals("cellPhone")) {
                    int n = 1;
                    for (String phone : v.split(";")) {
                        if (!phone.isEmpty()) {
                            x.append('<').append(f).append(n).append('>').append(esc(phone)).append("</").append(f).append(n++).append('>');
                        }
                    }
                } else if (f.equals("attributes")) {
                    x.append("<attributes>");
                    for (String a : v.split(";")) {
                        int eq = a.indexOf('=');
                        if (eq > 0) {
                            x.append("<attribute><name>").append(esc(a.substring(0, eq))).append("</name><value>")
                                    .append(esc(a.substring(eq + 1))).append("</value></attribute>");
                        }
                    }
                    x.append("</attributes>");
                } else if (f.equals("ratingCount")) {
                    x.append("<rating><count>").append(v).append("</count><average>")
                            .append(i + 1 < l.length ? l[i + 1] : "0").append("</average></rating>");
                } else if (!f.equals("ratingAverage")) {
                    x.append('<').append(f).append('>').append(esc(v)).append("</").append(f).append('>');
                }
            }
            x.append("</Listing>");
        }
        x.append("</ListingResultSet><SearchSuggestionResultSet>");
        for (String s : suggestions.keySet()) {
            x.append("<Suggestion><query>").append(esc(s)).append("</query></Suggestion>");
        }
        x.append("</SearchSuggestionResultSet></Result>");
        return x.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static double dist(String[] l, double[] at) {
        try {
            double dLat = Double.parseDouble(l[13]) - at[0];
            double dLon = Double.parseDouble(l[14]) - at[1];
            return dLat * dLat + dLon * dLon;
        } catch (Exception e) {
            return Double.MAX_VALUE;
        }
    }

    private void record(String file, String line) throws IOException {
        Files.write(out.resolve(file), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static byte[] status(String s) {
        return ("<Status>" + s + "</Status>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Success, except: no number or text -> Error; a barred number -> DNCRCheckFailedException;
     * more than SMS_LIMIT messages to the number within SMS_WINDOW -> PhoneHistoryCheckException.
     */
    private byte[] sms(Map<String, String> q) throws IOException {
        String to = q.getOrDefault("to", "").trim();
        String text = q.getOrDefault("text", "");
        if (to.isEmpty() || text.isEmpty()) {
            return "<Error>missing number or text</Error>".getBytes(StandardCharsets.UTF_8);
        }
        for (String[] b : table("barred.txt")) {
            if (b[0].trim().equals(to)) {
                return status("DNCRCheckFailedException");
            }
        }
        long now = System.currentTimeMillis();
        List<Long> times = smsTimes.computeIfAbsent(to, k -> new ArrayList<>());
        synchronized (times) {
            times.removeIf(t -> now - t > SMS_WINDOW);
            if (times.size() >= SMS_LIMIT) {
                return status("PhoneHistoryCheckException");
            }
            times.add(now);
        }
        record("sent.log", "SMS\t" + to + "\t" + text.replace('\n', ' ').replace('\r', ' '));
        return status("Success");
    }

    private byte[] email(Map<String, String> q) throws IOException {
        String to = q.getOrDefault("to", "").trim();
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "<Error>bad address</Error>".getBytes(StandardCharsets.UTF_8);
        }
        record("sent.log", "EMAIL\t" + to + "\t" + q.getOrDefault("subject", "") + "\t"
                + q.getOrDefault("text", "").replace('\n', ' ').replace('\r', ' '));
        return status("Success");
    }

    /** Keeps each uploaded record (one a line) and answers SUCCESS, or FAILED for none. */
    private byte[] gps(Map<String, String> q) throws IOException {
        int n = 0;
        for (String line : q.getOrDefault("records", "").split("\n")) {
            if (!line.trim().isEmpty()) {
                record("gps-uploads.log", line.trim());
                n++;
            }
        }
        return xml("<Message>" + (n > 0 ? "SUCCESS" : "FAILED") + "</Message>");
    }

    private static byte[] tile(Map<String, String> q) throws IOException {
        String name = q.get("x") + "." + q.get("y") + "." + q.get("z");
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xB0B0B0));
        g.drawRect(0, 0, 255, 255);
        g.setColor(Color.DARK_GRAY);
        g.drawString(name, 128 - g.getFontMetrics().stringWidth(name) / 2, 132);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
