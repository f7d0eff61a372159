/*
 * Stands in for the app's backend (app-request.php), its picture hosts and site, and for the public
 * driving-directions XML web service, none of which can be reached here. It is a small working
 * replacement for running and testing on this machine: accounts, activation codes, profiles, photos,
 * requests, ratings and the workers' places are kept in memory while it runs, all content (settings,
 * texts, service names, discount codes) is read from backend.properties next to this class, and the
 * tutorial and slideshow pictures are the placeholders in img/ next to it.
 * Run alone: java -cp CLASSES jalderex.stubs.Backend [port]
 */
package jalderex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class Backend {

    private static final int PROJECT_CODE_CUSTOMER = 3;
    private static final int PROJECT_CODE_WORKER = 2;
    private static final int HISTORY_PAGE_SIZE = 10;
    private static final int REQUEST_DATE_NUM = 30;
    /**
     * The public directions service returns as many steps as the road route needs, each with
     * html_instructions. Here every leg has exactly four equal straight-line steps and no
     * instructions, and each step's polyline holds only its two end points.
     */
    private static final int DIRECTIONS_STEP_NUM = 4;
    /**
     * Every duration here is the straight-line (haversine) distance at this fixed 30 km/h, about
     * 8.33 m/s. The public service estimates time along the road network instead. For example, a
     * 1000 m step takes round(1000 / 8.333) = 120 s.
     */
    private static final double SPEED_METRES_PER_SECOND = 30 * 1000 / 3600.0;

    // the 25 values of a saved request (0x408), by position
    private static final int V_TYPE = 1, V_LAT = 2, V_LNG = 3, V_DATE_TIME = 4, V_CUSTOMER_NAME = 5,
            V_STREET = 6, V_DESC = 10, V_PRICE = 11, V_HOUR_NUM = 13, V_LOBBY = 24, V_COUNT = 25;

    private static Backend instance;

    private final Properties data;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();    // request id n is at index n - 1
    private final Map<String, Account> current_accounts = new HashMap<>();
    private final Map<String, String> sent_sms = new HashMap<>();

    private static class Account {
        int project_code;
        String cellphone, uid, password = "", activate_code = "";
        String photo = "", nickname = "", email = "", street = "", alley = "", no = "", unit = "";
        double lat, lng;
    }

    private static class Request {
        int id, type, status = 1, rating;
        boolean is_cancelled;
        Account customer, worker;
        String[] values;    // as sent with 0x408
    }

    private Backend(Properties data) {
        this.data = data;
    }

    //region API
    public static synchronized Backend start(int port) {
        if (instance != null) return instance;
        try {
            Backend backend = new Backend(load_data());
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", backend::handle);
            server.start();

            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("jalderex.server.address", address);
            System.setProperty("jalderex.directions.address", address + "maps/api/directions/xml");
            System.setProperty("jalderex.user_image.address", address + "img/user/");
            System.setProperty("jalderex.info_user_image.address", address + "img/user/");
            System.setProperty("jalderex.tutorial_image.address", address + "img/tutorial/");
            System.setProperty("jalderex.slideshow_image.address", address + "img/slideshow/");
            System.setProperty("jalderex.site.address", address + "site/");
            instance = backend;
            return backend;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The last activation code "sent" to the cellphone, or null when none was sent. */
    public synchronized String last_sms(String cellphone) {
        return sent_sms.get(cellphone);
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // the server's own thread keeps the JVM running
        System.out.println("Backend at " + System.getProperty("jalderex.server.address"));
    }
    //endregion

    //region HTTP
    private static Properties load_data() throws IOException {
        String path = System.getProperty("jalderex.backend.data");
        InputStream in;
        if (path != null && !path.isEmpty()) {
            in = new FileInputStream(path);
        } else {
            URL url = Backend.class.getResource("backend.properties");
            if (url == null) throw new FileNotFoundException("backend.properties is not next to Backend.class");
            in = url.openStream();
        }
        Properties data = new Properties();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String type = "text/plain; charset=utf-8";
            byte[] bytes = new byte[0];
            int status = 200;
            try {
                if (path.endsWith("app-request.php") && method.equals("POST")) {
                    bytes = answer(parse_form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/maps/api/directions/xml") && method.equals("GET")) {
                    bytes = directions(parse_form(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
                    type = "application/xml; charset=UTF-8";
                } else if (path.startsWith("/img/user/user-") && path.endsWith(".png") && method.equals("GET")) {
                    bytes = photo(path.substring("/img/user/user-".length(), path.length() - ".png".length()));
                    type = "image/png";
                } else if (path.matches("/img/(tutorial|slideshow)/[\\w-]+\\.png") && method.equals("GET")) {
                    try (InputStream in = Backend.class.getResourceAsStream(path.substring(1))) {
                        if (in == null) status = 404;
                        else bytes = in.readAllBytes();
                    }
                    type = "image/png";
                } else if (!path.equals("/site/")) {
                    status = 404;
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                status = 500;
                bytes = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parse_form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int k = pair.indexOf('=');
            String name = k < 0 ? pair : pair.substring(0, k);
            String value = k < 0 ? "" : pair.substring(k + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
    //endregion

    //region Backend requests
    private synchronized String answer(Map<String, String> form) {
        long min_version_code = Long.parseLong(data.getProperty("min_version_code", "0").trim());
        if (parse_long(form.get("version_code"), 0) < min_version_code) return "NEW VERSION REQUIRE";

        String[] p = new String[V_COUNT + 1];    // p[i] = param i, "" when not sent
        for (int i = 0; i < p.length; i++) p[i] = form.getOrDefault("param" + i, "");
        String cellphone = p[1].trim();
        Account account = current_accounts.get(cellphone);

        switch (p[0].trim()) {
            case "0x400": {    // settings
                if (project_code(p[1]) < 0) return "[]";
                List<String> settings = new ArrayList<>();
                for (int i = 0; i < 25; i++) settings.add(data.getProperty("setting." + i, "").trim());
                return json(settings);
            }
            case "0x401": {    // tutorial texts
                int project = project_code(p[1]);
                List<String> texts = new ArrayList<>();
                for (int i = 0; i < 8 && project > 0; i++) texts.add(data.getProperty("tutorial." + project + "." + i, ""));
                return json(texts);
            }
            case "0x40F": {    // page
                String title = data.getProperty("page." + p[1].trim() + ".title");
                String body = data.getProperty("page." + p[1].trim() + ".body");
                return title == null || body == null ? "[]" : json(title, body);
            }
            case "0x402": {    // send an activation code
                int project = project_code(p[2]);
                if (cellphone.isEmpty() || project < 0) return "0";
                Account found = null;
                for (Account a : accounts) if (a.cellphone.equals(cellphone) && a.project_code == project) found = a;
                if (found == null) {
                    found = new Account();
                    found.project_code = project;
                    found.cellphone = cellphone;
                    found.uid = "" + (accounts.size() + 1);
                    accounts.add(found);
                }
                found.activate_code = "" + (10000 + random.nextInt(90000));
                System.out.println("SMS to " + cellphone + ": " + found.activate_code);
                sent_sms.put(cellphone, found.activate_code);
                return "1";
            }
            case "0x403": {    // activate
                String activate_code = p[2].trim();
                for (Account a : accounts) {
                    if (!activate_code.isEmpty() && a.cellphone.equals(cellphone) && a.activate_code.equals(activate_code)) {
                        a.activate_code = "";
                        if (a.password.isEmpty()) a.password = new_password();
                        current_accounts.put(cellphone, a);
                        return json(a.cellphone, a.password);
                    }
                }
                return "";
            }
            case "0x404": {    // sign in: project code, cellphone, password
                Account found = null;
                for (Account a : accounts) {
                    if (!p[3].isEmpty() && a.cellphone.equals(p[2].trim()) && a.password.equals(p[3])
                            && (found == null || a.project_code == project_code(p[1]))) found = a;
                }
                if (found == null) return "";
                current_accounts.put(found.cellphone, found);
                return profile(found, "0");
            }
            case "0x405": {    // save profile
                if (account == null) return "";
                account.photo = p[2]; account.nickname = p[3]; account.email = p[4];
                account.street = p[5]; account.alley = p[6]; account.no = p[7]; account.unit = p[8];
                return profile(account, "1");
            }
            case "0x409": {    // the request form's address and dates
                List<String> values = new ArrayList<>();
                if (account == null) values.addAll(Arrays.asList("", "", "", ""));
                else values.addAll(Arrays.asList(account.street, account.alley, account.no, account.unit));
                DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy/MM/dd");
                for (int i = 0; i < REQUEST_DATE_NUM; i++) values.add(LocalDate.now().plusDays(i).format(format));
                return json(values);
            }
            case "0x40A": {    // discount code
                String percent = p[1].trim().isEmpty() ? null : data.getProperty("discount." + p[1].trim());
                return percent == null ? "" : percent.trim();
            }
            case "0x408": {    // save a request
                if (account == null || account.project_code != PROJECT_CODE_CUSTOMER) return "";
                Request request = new Request();
                request.values = Arrays.copyOfRange(p, 1, V_COUNT + 1);
                request.values[0] = cellphone;
                request.type = (int) parse_long(request.values[V_TYPE], -1);
                if (data.getProperty("service." + request.type) == null
                        || Double.isNaN(parse_double(request.values[V_LAT])) || Double.isNaN(parse_double(request.values[V_LNG]))) return "";
                request.id = requests.size() + 1;
                request.customer = account;
                requests.add(request);
                return "" + request.id;
            }
            case "0x406": {    // history: cellphone, last id
                if (account == null) return "[]";
                long last_id = parse_long(p[2], Integer.MAX_VALUE);
                List<String> values = new ArrayList<>();
                for (int i = requests.size() - 1, count = 0; i >= 0 && count < HISTORY_PAGE_SIZE; i--) {
                    Request r = requests.get(i);
                    boolean is_worker = account.project_code == PROJECT_CODE_WORKER;
                    if (r.is_cancelled || r.id >= last_id || (is_worker ? r.worker : r.customer) != account) continue;
                    Account other = is_worker ? r.customer : r.worker;
                    values.addAll(Arrays.asList(other == null ? "" : other.uid, "" + r.id, "" + r.status,
                            data.getProperty("service." + r.type, ""), other == null ? "" : other.nickname,
                            other == null ? "" : other.cellphone, r.values[V_DATE_TIME], r.values[V_PRICE],
                            r.values[V_DESC], address(r), r.rating == 0 ? "" : "" + r.rating,
                            r.worker == account ? "1" : "0", "0"));
                    count++;
                }
                return json(values);
            }
            case "0x407": {    // rating
                Request r = find_request(p[2]);
                int stars = (int) parse_long(p[3], 0);
                if (r == null || account == null || r.customer != account || r.status != 4 || stars < 1 || stars > 5) return "0";
                r.rating = stars;
                return "1";
            }
            case "0x40E": {    // cancel
                Request r = find_request(p[2]);
                if (r == null || account == null || r.customer != account || (r.status != 1 && r.status != 2)) return "0";
                r.is_cancelled = true;
                return "1";
            }
            case "0x40B": {    // proceed
                Request r = find_request(p[2]);
                if (r == null || account == null || r.worker != account) return "0";
                r.status = Math.min(4, r.status + 1);
                return "1";
            }
            case "0x40C": {    // worker's place; new requests go to them
                if (account == null || account.project_code != PROJECT_CODE_WORKER) return "0";
                double lat = parse_double(p[2]), lng = parse_double(p[3]);
                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    account.lat = lat;
                    account.lng = lng;
                }
                boolean is_waiting = false;
                for (Request r : requests) {
                    if (r.is_cancelled) continue;
                    if (r.worker == null) r.worker = account;
                    if (r.worker == account && r.status == 1) is_waiting = true;
                }
                return is_waiting ? "1" : "0";
            }
            case "0x40D": {    // request info, for its customer or worker
                Request r = find_request(p[2]);
                if (r == null || account == null || (r.customer != account && r.worker != account)) return "[]";
                List<String> values = new ArrayList<>(Arrays.asList(p[1], "" + r.id, "" + r.status, "" + r.type,
                        r.customer.uid, r.customer.nickname, r.customer.cellphone, r.values[V_DATE_TIME],
                        r.values[V_PRICE], r.values[V_DESC], r.values[V_CUSTOMER_NAME], address(r),
                        r.values[V_LAT].trim(), r.values[V_LNG].trim()));
                values.addAll(Arrays.asList(r.values).subList(V_HOUR_NUM, V_LOBBY + 1));
                return json(values);
            }
            default:
                return "";
        }
    }

    // the photo the account last saved with 0x405; empty when it has none
    private synchronized byte[] photo(String uid) {
        for (Account a : accounts) if (a.uid.equals(uid)) return Base64.getMimeDecoder().decode(a.photo);
        return new byte[0];
    }

    private String profile(Account a, String is_saved) {
        return json("" + a.project_code, a.activate_code, a.cellphone, a.uid, a.nickname, a.email,
                a.street, a.alley, a.no, a.unit, is_saved);
    }

    private String new_password() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 16; i++) password.append(Integer.toHexString(random.nextInt(16)));
        return password.toString();
    }

    private Request find_request(String id) {
        long k = parse_long(id, 0);
        if (k < 1 || k > requests.size()) return null;
        Request r = requests.get((int) k - 1);
        return r.is_cancelled ? null : r;
    }

    // street, alley, no and unit of the request, the empty ones left out
    private static String address(Request r) {
        StringBuilder address = new StringBuilder();
        for (int i = V_STREET; i < V_STREET + 4; i++) {
            if (r.values[i].trim().isEmpty()) continue;
            if (address.length() > 0) address.append(' ');
            address.append(r.values[i].trim());
        }
        return address.toString();
    }

    private static int project_code(String text) {
        int code = (int) parse_long(text, -1);
        return code == PROJECT_CODE_CUSTOMER || code == PROJECT_CODE_WORKER ? code : -1;
    }

    private static long parse_long(String text, long otherwise) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException ex) {
            return otherwise;
        }
    }

    private static double parse_double(String text) {
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isInfinite(value) ? Double.NaN : value;
        } catch (RuntimeException ex) {
            return Double.NaN;
        }
    }

    private static String json(String... values) {
        return json(Arrays.asList(values));
    }

    private static String json(List<String> values) {
        StringBuilder out = new StringBuilder("[");
        for (String value : values) {
            if (out.length() > 1) out.append(',');
            out.append('"');
            for (char c : value.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c == '\n') out.append("\\n");
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
        return out.append(']').toString();
    }
    //endregion

    //region Directions
    // a straight line from origin to destination, cut into DIRECTIONS_STEP_NUM steps
    private static String directions(Map<String, String> query) {
        // Only origin and destination are read, and only as "lat,lng". The public service also
        // geocodes addresses and place names there, and honours parameters such as mode, waypoints
        // and language, all of which are ignored here. It answers REQUEST_DENIED when no API key
        // is sent, a check this stub lacks. Any origin or destination that is not two in-range
        // numbers gets INVALID_REQUEST.
        double[] origin = lat_lng(query.get("origin")), destination = lat_lng(query.get("destination"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
        if (origin == null || destination == null) return xml.append(" <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n").toString();

        xml.append(" <status>OK</status>\n <route>\n  <summary></summary>\n  <leg>\n");
        long total_metres = 0, total_seconds = 0;
        for (int i = 0; i < DIRECTIONS_STEP_NUM; i++) {
            double[] start = between(origin, destination, (double) i / DIRECTIONS_STEP_NUM);
            double[] end = between(origin, destination, (double) (i + 1) / DIRECTIONS_STEP_NUM);
            long metres = Math.round(haversine(start, end));
            long seconds = Math.round(metres / SPEED_METRES_PER_SECOND);
            total_metres += metres;
            total_seconds += seconds;
            xml.append("   <step>\n    <travel_mode>DRIVING</travel_mode>\n")
                    .append(location("    ", "start_location", start)).append(location("    ", "end_location", end))
                    .append("    <polyline>\n     <points>").append(xml_escape(encode_polyline(start, end))).append("</points>\n    </polyline>\n")
                    .append(duration_distance("    ", metres, seconds))
                    .append("   </step>\n");
        }
        // The leg's totals are the sums of the already rounded step values, so they can differ by
        // a few units from rounding the whole line once. start_address and end_address hold the
        // coordinates with seven decimals, such as 25.0330000,121.5654000, where the public
        // service writes readable street addresses.
        return xml.append(duration_distance("   ", total_metres, total_seconds))
                .append(location("   ", "start_location", origin)).append(location("   ", "end_location", destination))
                .append("   <start_address>").append(coordinates(origin)).append("</start_address>\n")
                .append("   <end_address>").append(coordinates(destination)).append("</end_address>\n")
                .append("  </leg>\n </route>\n</DirectionsResponse>\n").toString();
    }

    private static double[] lat_lng(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        double lat = parse_double(parts[0]), lng = parse_double(parts[1]);
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
        return new double[]{lat, lng};
    }

    private static double[] between(double[] from, double[] to, double part) {
        return new double[]{from[0] + (to[0] - from[0]) * part, from[1] + (to[1] - from[1]) * part};
    }

    private static double haversine(double[] from, double[] to) {
        double d_lat = Math.toRadians(to[0] - from[0]), d_lng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(d_lat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(d_lng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String coordinates(double[] point) {
        return String.format(Locale.US, "%.7f,%.7f", point[0], point[1]);
    }

    private static String location(String indent, String name, double[] point) {
        return String.format(Locale.US, "%s<%s>\n%s <lat>%.7f</lat>\n%s <lng>%.7f</lng>\n%s</%s>\n",
                indent, name, indent, point[0], indent, point[1], indent, name);
    }

    /**
     * The distance text is always kilometres with one decimal, so 1234 metres reads "1.2 km". The
     * public service picks metric or imperial text by region or by its units parameter.
     */
    private static String duration_distance(String indent, long metres, long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return indent + "<duration>\n" + indent + " <value>" + seconds + "</value>\n"
                + indent + " <text>" + minutes + (minutes == 1 ? " min" : " mins") + "</text>\n" + indent + "</duration>\n"
                + indent + "<distance>\n" + indent + " <value>" + metres + "</value>\n"
                + indent + " <text>" + String.format(Locale.US, "%.1f km", metres / 1000.0) + "</text>\n" + indent + "</distance>\n";
    }

    // the encoded polyline format: per point, the lat and lng deltas in 1e-5 degrees, 5 bits a char
    private static String encode_polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long[] last = {0, 0};
        for (double[] point : points) {
            for (int k = 0; k < 2; k++) {
                long value = Math.round(point[k] * 1e5), delta = value - last[k];
                last[k] = value;
                delta = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; delta >= 0x20; delta >>= 5) out.append((char) ((0x20 | (delta & 0x1f)) + 63));
                out.append((char) (delta + 63));
            }
        }
        return out.toString();
    }

    private static String xml_escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    //endregion
}
