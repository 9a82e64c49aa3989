/*
 * Stand-in for the app's server (in the first commit https://api.shop.example, now the setting
 * api_base_url) and for the geo-IP look-up (http://ip-api.com/json, now geoip_base_url).
 * It answers the paths of today.hotsale.app.api.ApiService that the app calls, from the form
 * fields it sends, the OAuth token endpoint /oauth/token, GET /json (location of the caller's
 * address) and the placeholder pictures in pics/ (GET /pics/<name>).
 * Seeded from data.json beside this file; all state (users, tokens, likes, favourites, coins...)
 * is kept in memory. Uses only the JDK's HTTP server and Gson.
 *
 * Start: mvn -q -o test-compile exec:java -Dexec.mainClass=today.hotsale.server.StubServer -Dexec.classpathScope=test
 * (port 8090; another with -Dstubserver.port=N, token lifetime in seconds with -Dstubserver.tokenLifetime=N)
 * Tests: StubServer server = StubServer.start(8090); ... server.reset();
 */
package today.hotsale.server;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves every request through one handler: picture paths are read straight from pics/, and all
 * other paths merge their query and body fields into one map and are dispatched under the instance
 * lock. The route key is the path without an /apiv2 prefix or a .json suffix, and the route gets
 * the user behind a valid Bearer token, if any. Each route returns plain maps and lists, which
 * Gson renders as the JSON body. An HttpError thrown anywhere becomes an error body with its
 * status code. All mutable state lives in db and the token maps, and every public method and every
 * routed request holds the same monitor.
 */
public class StubServer {
    /** Directory of data.json and pics/: system property stubserver.dir, by default stubs/server. */
    static final Path DIR = Paths.get(System.getProperty("stubserver.dir", "stubs/server"));
    /**
     * Items per page for page(): page 3 skips 20 items and returns at most the next 10.
     */
    static final int PAGE = 10;
    /** The server's date format (date_start, date_end, created, date_of_draw). */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Read once when the class loads, in seconds: with the default 3600, an access token stops
     * working an hour after it is issued.
     */
    private static final long tokenLifetime = Long.getLong("stubserver.tokenLifetime", 3600);

    private final HttpServer http;
    private final Gson gson = new Gson();
    /**
     * Keyed by the path's route name, for example "sales/search" for both /sales/search.json and
     * /apiv2/sales/search.
     */
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    /**
     * Each expiry is in epoch milliseconds; entries are never removed, only made stale by time or
     * expireTokens.
     */
    private final Map<String, Token> tokens = new HashMap<>();      // access token -> owner, expiry
    /**
     * A refresh token works once, because token() removes it when it is used.
     */
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> email
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    /**
     * Replaced whole by reset(); handlers change the objects inside it in place.
     */
    private Data db;
    private LocalDate day0;   // the day data.json was loaded: day numbers count from it
    /**
     * Set by main; when true, every routed request's method, path and fields are printed.
     */
    boolean verbose;

    /** Starts the server on localhost:port, seeded from data.json. */
    public static StubServer start(int port) throws IOException {
        // The constructor starts the HTTP server, so it is already listening when this returns.
        return new StubServer(port);
    }

    public static void main(String[] args) throws Exception {
        // Port from the first argument, else the stubserver.port property, else 8090.
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 8090));
        server.verbose = true;
        System.out.println("Stand-in server on http://localhost:" + server.getPort() + "/ (data " + DIR.toAbsolutePath() + ")");
        // Joins its own thread, which never ends, so main keeps running while the HTTP server's
        // threads answer requests.
        Thread.currentThread().join();
    }

    private StubServer(int port) throws IOException {
        // Loads db and day0 before the server starts, so no request can arrive before the data is
        // there.
        reset();
        addRoutes();
        // Bound to the loopback address, so it takes connections from this machine only; backlog 0
        // leaves the queue length to the system.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context catches every path; handle and route do all the dispatching.
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Reloads data.json and forgets every token, feedback and change made since. */
    public synchronized void reset() {
        // With the default DIR, the path is resolved against the working directory.
        try (Reader in = Files.newBufferedReader(DIR.resolve("data.json"), StandardCharsets.UTF_8)) {
            // Gson calls the no-argument constructors, so fields that data.json leaves out keep
            // their initialisers; for example, a user without likes gets an empty set.
            db = gson.fromJson(in, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DIR.resolve("data.json"), e);
        }
        // Day numbers in data.json count from this date, so sale periods and lottery draws shift
        // forward with each reload.
        day0 = LocalDate.now();
        tokens.clear();
        refreshTokens.clear();
        feedbacks.clear();
    }

    /** Makes every access token issued so far expired (their refresh tokens stay valid). */
    public synchronized void expireTokens() {
        // Entries stay in the map, but expiry 0 is always in the past, so tokenUser rejects every
        // one of them.
        tokens.values().forEach(t -> t.expires = 0);
    }

    /** A user's state (coins, settings, push id, city...), or null. */
    public synchronized User user(String email) {
        // Matches email case-insensitively; if two users match, the first in the list wins.
        return db.users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    /** The feedback messages received, each with its form fields and the sender's email ("user"). */
    public synchronized List<Map<String, String>> feedbacks() {
        // Copy of the list, so callers can iterate while requests add to it; the maps inside are
        // shared.
        return new ArrayList<>(feedbacks);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            // Pictures are sent before any form parsing or token check and without taking the
            // lock.
            if (path.startsWith("/pics/")) {
                String name = path.substring(6);
                Path file = DIR.resolve("pics").resolve(name);
                // A name with a slash never matches the pattern, so only files directly under
                // pics/ are served; a missing file or a directory gives 404. Every file is sent as
                // image/png, whatever its extension.
                if (!name.matches("[\\w.-]+") || !Files.isRegularFile(file)) throw new HttpError(404, "not_found", path);
                send(ex, 200, "image/png", Files.readAllBytes(file));
                return;
            }
            Map<String, String> f = new HashMap<>();
            // Query fields go in first and body fields second, so a key present in both takes the
            // body's value.
            parseForm(ex.getRequestURI().getRawQuery(), f);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
            if (verbose) System.out.println(ex.getRequestMethod() + " " + path + " " + f);
            Object answer;
            // Route handlers run under the same lock as reset, user and the other public methods;
            // JSON rendering and sending happen after it is released.
            synchronized (this) { answer = route(ex, path, f); }
            // Every routed answer is HTTP 200, even a status of fail; only HttpError changes the
            // code.
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            // OAuth-style error body; LinkedHashMap puts error before error_description.
            Map<String, String> body = new LinkedHashMap<>();
            body.put("error", e.error);
            body.put("error_description", e.getMessage());
            send(ex, e.code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        // No query string or an empty body adds nothing.
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            // A piece without '=' gets an empty value: "x=1&y" gives x=1 and y="".
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            // URLDecoder follows form encoding, so '+' becomes a space.
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(HttpExchange ex, String path, Map<String, String> f) {
        // Both paths are matched before any token check. The geo look-up uses the caller's socket
        // address, so a local client normally gets the "*" entry.
        if (path.equals("/json")) return geoIp(ex.getRemoteAddress().getAddress().getHostAddress());
        if (path.equals("/oauth/token")) return token(f);
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        User u = tokenUser(authorization);
        boolean v2 = path.startsWith("/apiv2/");
        // Under /apiv2/, a header with an unknown or expired token is rejected at once, and a
        // request without a header goes on anonymously. On other paths, a bad token also just
        // makes the request anonymous.
        if (v2 && u == null && authorization != null) throw new HttpError(401, "invalid_token", "Нужен действующий токен доступа");
        // Example: "/apiv2/sales/search.json" becomes "/sales/search.json" after substring(6) and
        // then "sales/search" after the two replacements.
        String name = (v2 ? path.substring(6) : path).replaceFirst("^/", "").replaceFirst("\\.json$", "");
        Function<Req, Object> r = routes.get(name);
        if (r == null) throw new HttpError(404, "not_found", path);
        String host = ex.getRequestHeaders().getFirst("Host");
        // Links are built on the Host header so that picture URLs reach the address the client
        // used; the fallback is localhost with the bound port.
        return r.apply(new Req(f, u, "http://" + (host != null ? host : "localhost:" + getPort())));
    }

    /** The form fields of a request, its user (valid token) and the address to build links from. */
    record Req(Map<String, String> f, User u, String base) {
        String s(String k) {
            String v = f.get(k);
            // A missing field reads as "", and every value is trimmed.
            return v == null ? "" : v.trim();
        }

        int i(String k, int def) {
            try {
                // A missing, empty or non-numeric field gives def; " 5 " parses, because s() trims
                // it.
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        User me() {
            // Routes that need a login call this; the HttpError becomes a 401 in handle.
            if (u == null) throw new HttpError(401, "invalid_token", "Нужен действующий токен доступа");
            return u;
        }

        String pic(String name) {
            // A null name stays null in the JSON; "logo.png" becomes base + "/pics/logo.png".
            return name == null ? null : base + "/pics/" + name;
        }
    }

    static class HttpError extends RuntimeException {
        /**
         * The HTTP status code; error is the short code and the message is the description.
         */
        final int code;
        final String error;

        HttpError(int code, String error, String description) {
            super(description);
            this.code = code;
            this.error = error;
        }
    }

    static Map<String, Object> status(boolean good) {
        // Renders as {"response":{"status":"good"}} or "fail".
        return Map.of("response", Map.of("status", good ? "good" : "fail"));
    }

    static Map<String, Object> coin(boolean good, int coin, String description) {
        // A LinkedHashMap rather than Map.of, because description may be null and callers add keys
        // such as lotteries.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", good ? "good" : "fail");
        m.put("coin", coin);
        m.put("description", description);
        return m;
    }

    // ---------------------------------------------------------------- OAuth and geo-IP

    private Object token(Map<String, String> f) {
        String clientId = f.getOrDefault("client_id", ""), secret = f.getOrDefault("client_secret", "");
        // The client pair is checked before the grant type, so a bad client fails even with a
        // valid grant.
        if (db.clients.stream().noneMatch(c -> c.id.equals(clientId) && c.secret.equals(secret)))
            throw new HttpError(400, "invalid_client", "Неизвестное приложение");
        String grant = f.getOrDefault("grant_type", "");
        User u;
        switch (grant) {
            case "password":
                u = user(f.getOrDefault("username", "").trim());
                // The password is compared exactly; a missing password field gives null, which
                // never equals a stored password.
                if (u == null || !u.password.equals(f.get("password")))
                    throw new HttpError(400, "invalid_grant", "Неверный email или пароль");
                break;
            case "register":
                String email = f.getOrDefault("email", "").trim(), password = f.getOrDefault("password", "");
                String nickname = f.getOrDefault("nickname", "").trim();
                // The user is found case-insensitively, but registering with an email already
                // taken fails even when the letter case differs.
                if (email.isEmpty() || password.isEmpty() || nickname.isEmpty())
                    throw new HttpError(400, "invalid_request", "Укажите email, пароль и имя");
                if (user(email) != null)
                    throw new HttpError(400, "email_taken", "Пользователь с таким email уже зарегистрирован");
                u = new User();
                u.email = email;
                u.password = password;
                u.nickname = nickname;
                String city = f.getOrDefault("city_id", "");
                // A city_id that is not a key of cities falls back to 4400.
                u.city_id = db.cities.containsKey(city) ? Integer.parseInt(city) : 4400;
                u.coins = db.start_coins;
                db.users.add(u);
                break;
            case "refresh_token":
                // The refresh token is removed as it is used, so a second use gets invalid_grant;
                // the old access token keeps working until it expires.
                String email2 = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
                u = email2 == null ? null : user(email2);
                if (u == null) throw new HttpError(400, "invalid_grant", "Неизвестный refresh token");
                break;
            default:
                throw new HttpError(400, "unsupported_grant_type", grant);
        }
        // Every grant issues a new pair, and earlier tokens of the same user stay valid; a
        // registration logs the new user in at once.
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        // Expiry in milliseconds: now + 3600 × 1000 with the default lifetime.
        tokens.put(access, new Token(u.email, System.currentTimeMillis() + tokenLifetime * 1000));
        refreshTokens.put(refresh, u.email);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", access);
        m.put("token_type", "bearer");
        m.put("expires_in", tokenLifetime);
        m.put("refresh_token", refresh);
        m.put("scope", "read write");
        return m;
    }

    private User tokenUser(String authorization) {
        // "Bearer " is matched case-insensitively over its 7 characters; any other header means no
        // user.
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        Token t = tokens.get(authorization.substring(7).trim());
        // An expired token, or one whose user is no longer found, gives null.
        return t == null || t.expires <= System.currentTimeMillis() ? null : user(t.email);
    }

    private Object geoIp(String ip) {
        // An exact IP match first, else the "*" entry; with neither, orElseThrow gives a 500.
        Geo g = db.geo.stream().filter(x -> x.ip.equals(ip)).findFirst()
                .orElseGet(() -> db.geo.stream().filter(x -> x.ip.equals("*")).findFirst().orElseThrow());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "success");
        m.put("query", ip);
        m.put("city", g.city);
        m.put("lat", g.lat);
        m.put("lon", g.lon);
        return m;
    }

    // ---------------------------------------------------------------- the API

    private void addRoutes() {
        // catalogue, open and under /apiv2 alike (personalised when a valid token comes with it)
        routes.put("sales/getsubcategories", r -> {
            int category = r.i("category_id", -1);
            // Only subcategories of sales that are active in the request's city, distinct and
            // ordered by id.
            return subcategories(activeSales(r).map(s -> s.sub).filter(id -> sub(id).category == category));
        });
        routes.put("sales/getcategorysales", r -> salesPage(r, activeSales(r).filter(s -> s.sub == r.i("subcategory_id", -1))));
        routes.put("sales/getcompanysales", r -> salesPage(r, activeSales(r)
                .filter(s -> s.company == r.i("company_id", -1) && s.sub == r.i("subcategory_id", -1))));
        routes.put("sales/search", r -> {
            String q = r.s("query").toLowerCase(Locale.ROOT);
            int sub = r.i("subcategory_id", -1), company = r.i("company_id", -1);
            // Subcategory and company are optional (negative means any). The query is a
            // case-insensitive substring of the company title, brief and text, so an empty query
            // matches every active sale.
            return salesPage(r, activeSales(r)
                    .filter(s -> (sub < 0 || s.sub == sub) && (company < 0 || s.company == company))
                    .filter(s -> (company(s.company).title + " " + s.brief + " " + s.text).toLowerCase(Locale.ROOT).contains(q)));
        });
        routes.put("sales/getsaleandadresses", r -> {
            // Finds the sale among all sales, ended ones included; its addresses are limited to
            // the request's city.
            Sale s = sale(r.i("id", -1));
            if (s == null) throw new HttpError(404, "not_found", "Акция не найдена");
            Map<String, Object> m = saleJson(s, r);
            m.put("addresses", addresses(company(s.company), city(r), r));
            return m;
        });
        Function<Req, Object> companies = r -> companiesBlock(db.companies.stream().filter(c -> inCity(c, city(r))), r);
        routes.put("companies/getallcompanies", companies);
        routes.put("companies/getallcompanies2", companies);
        routes.put("companies/getcompanysubcategories", r -> subcategories(activeSales(r).filter(s -> s.company == r.i("company_id", -1)).map(s -> s.sub)));
        routes.put("addresses/getcoordinates2", r -> {
            Company c = company(r.i("company_id", -1));
            // Shops in every city; an unknown company gives an empty list, not 404.
            return c == null ? List.of() : addresses(c, null, r);
        });
        routes.put("specialoffers/getsubcategories", r -> subcategories(offers(r).map(o -> o.sub)));
        // category_id is compared with the offer's subcategory.
        routes.put("specialoffers/getspecialoffers", r -> Map.of("specialoffers",
                page(r, offers(r).filter(o -> o.sub == r.i("category_id", -1))).map(o -> offerJson(o, r)).collect(Collectors.toList())));
        routes.put("specialoffers/getspecialoffer", r -> {
            Offer o = find(db.specialoffers, x -> x.id, r.i("id", -1), "Предложение не найдено");
            Map<String, Object> m = offerJson(o, r);
            m.put("addresses", addresses(company(o.company), city(r), r));
            return m;
        });
        routes.put("specialoffers/getcoordinates", r -> {
            Offer o = find(db.specialoffers, x -> x.id, r.i("specialoffer_id", -1), "Предложение не найдено");
            return addresses(company(o.company), null, r);
        });
        Function<Req, Object> advices = r -> Map.of("expertadvices", articles(db.expertadvices, r));
        routes.put("expertadvices/getexpertadvices", advices);
        Function<Req, Object> advice = r -> article(db.expertadvices, r);
        routes.put("expertadvices/getexpertadvice", advice);
        routes.put("openingweeks/getopeningweeks", r -> Map.of("openingweeks", articles(db.openingweeks, r)));
        routes.put("openingweeks/getopeningweek", r -> article(db.openingweeks, r));
        routes.put("feedbacks/send", r -> {
            // An empty message returns fail and stores nothing; anonymous feedback is kept without
            // the user field.
            if (r.s("message").isEmpty()) return status(false);
            Map<String, String> fb = new HashMap<>(r.f());
            if (r.u() != null) fb.put("user", r.u().email);
            feedbacks.add(fb);
            return status(true);
        });

        // likes
        routes.put("sales/setlike", r -> {
            Sale s = sale(r.i("sale_id", -1));
            // The sale is checked first, so an unknown sale gives fail even without a login.
            // Set.add is false for a repeat like, so the count rises once per user.
            boolean ok = s != null && r.me().likes.add(s.id);
            if (ok) s.likes++;
            return status(ok);
        });
        routes.put("sales/removelike", r -> {
            Sale s = sale(r.i("sale_id", -1));
            // Removing a like that was never given returns fail and leaves the count unchanged.
            boolean ok = s != null && r.me().likes.remove(s.id);
            if (ok) s.likes--;
            return status(ok);
        });

        // favourite companies
        routes.put("companies/getfavorite", r -> companiesBlock(db.companies.stream().filter(c -> r.me().fav_companies.contains(c.id)), r));
        routes.put("companies/addtofavorite", r -> {
            Company c = company(r.i("company_id", -1));
            if (c != null) r.me().fav_companies.add(c.id);   // adding it twice is no error
            return status(c != null);
        });
        // The Set has no remove by index, so the int is boxed and removed by value; it is false
        // when the company was not a favourite.
        routes.put("companies/removefromfavorite", r -> status(r.me().fav_companies.remove(r.i("company_id", -1))));

        // favourite lists and the sales in them
        routes.put("favoritelists/getlists", r -> Map.of("favoritelists",
                r.me().lists.stream().map(l -> listJson(l, r.u())).collect(Collectors.toList())));
        routes.put("favoritelists/addlist", r -> {
            // An empty title creates nothing and needs no login.
            if (r.s("title").isEmpty()) return Map.of("favoritelists", List.of());
            FavList l = new FavList();
            // One more than the highest list id of any user, so ids are unique across users: with
            // lists 3 and 7, the new one is 8; with no lists at all, it is 1.
            l.id = db.users.stream().flatMap(x -> x.lists.stream()).mapToInt(x -> x.id).max().orElse(0) + 1;
            l.title = r.s("title");
            r.me().lists.add(l);
            return Map.of("favoritelists", List.of(listJson(l, r.u())));
        });
        routes.put("favoritelists/editlist", r -> {
            FavList l = list(r.me(), r.i("id", -1));
            if (l == null || r.s("title").isEmpty()) return status(false);
            l.title = r.s("title");
            return status(true);
        });
        routes.put("favoritelists/deletelist", r -> {
            FavList l = list(r.me(), r.i("id", -1));
            if (l == null) return status(false);
            // Deleting a list also drops the favourite sales filed in it.
            r.u().lists.remove(l);
            r.u().favs.removeIf(x -> x.list == l.id);
            return status(true);
        });
        routes.put("sales/getfavorite2", r -> {
            int list = r.i("list", -1);
            // Keyed by sale id; addtofavorite2 keeps one entry per sale, but duplicate sales in
            // data.json would make toMap throw and the request answer 500.
            Map<Integer, Fav> favs = r.me().favs.stream().filter(x -> x.list == list && sale(x.sale) != null)
                    .collect(Collectors.toMap(x -> x.sale, x -> x));
            // Ordered by company title first, then by the requested sorting.
            Comparator<Sale> byCompany = Comparator.comparing(s -> company(s.company).title);
            return Map.of("sales", favs.keySet().stream().map(this::sale).sorted(byCompany.thenComparing(sorting(r)))
                    .map(s -> {
                        Map<String, Object> m = saleJson(s, r);
                        m.put("quantity", favs.get(s.id).quantity);
                        m.put("fav_status", favs.get(s.id).fav_status);
                        return m;
                    }).collect(Collectors.toList()));
        });
        routes.put("sales/addtofavorite2", r -> {
            Sale s = sale(r.i("sale_id", -1));
            FavList l = list(r.me(), r.i("list", -1));
            if (s == null || l == null) return status(false);
            Fav fav = fav(r.u(), s.id);
            // A sale that is already a favourite is moved to the new list and keeps its quantity
            // and status; a new entry starts at quantity 1.
            if (fav == null) {
                fav = new Fav();
                fav.sale = s.id;
                r.u().favs.add(fav);
            }
            fav.list = l.id;
            return status(true);
        });
        // Removes the sale named by "id" from whichever list holds it.
        routes.put("sales/removefavorite", r -> status(r.me().favs.removeIf(x -> x.sale == r.i("id", -1))));
        routes.put("sales/updatequantity", r -> {
            Fav fav = fav(r.me(), r.i("sale_id", -1));
            // The field is a change added to the current value: from 2, -1 gives 1 and is saved,
            // while -2 gives 0 and fails unchanged. An unknown sale counts as 0 and fails.
            int quantity = fav == null ? 0 : fav.quantity + r.i("quantity", 0);
            if (quantity < 1) return status(false);
            fav.quantity = quantity;
            return status(true);
        });
        routes.put("sales/updatefavstat", r -> {
            Fav fav = fav(r.me(), r.i("sale_id", -1));
            int st = r.i("fav_status", -1);
            // Only 0 and 1 are accepted.
            if (fav == null || (st != 0 && st != 1)) return status(false);
            fav.fav_status = st;
            return status(true);
        });

        // coins and lotteries
        routes.put("coins/getmycoins", r -> {
            Map<String, Object> m = coin(true, r.me().coins, null);
            // Only lotteries not yet drawn, soonest draw first.
            m.put("lotteries", db.lotteries.stream().filter(l -> !drawn(l)).sorted(Comparator.comparingInt(l -> l.draw))
                    .map(l -> lotteryJson(l, r)).collect(Collectors.toList()));
            return m;
        });
        routes.put("coins/checkbox", r -> {
            User u = r.me();
            if (System.currentTimeMillis() < u.box_next)
                return coin(false, 0, "Следующий сундук откроется через два дня после прошлого");
            // The next opening is two days away, whatever the prize.
            u.box_next = System.currentTimeMillis() + 2L * 24 * 3600 * 1000;
            // Prizes cycle per user in array order: with [10, 0, 50], the opens give 10, 0, 50,
            // then 10 again. A 0 prize still uses up the opening and reports fail, and an empty
            // array makes the modulo throw (500).
            int prize = db.box_prizes[u.box_opened++ % db.box_prizes.length];
            u.coins += prize;
            return prize > 0 ? coin(true, prize, null) : coin(false, 0, "Сундук пуст");
        });
        routes.put("coins/payphone", r -> {
            User u = r.me();
            // An optional + and then 10 to 12 digits; the number is checked before the balance.
            if (!r.s("number").matches("\\+?\\d{10,12}")) return coin(false, u.coins, "Неверный номер телефона");
            if (u.coins < 100) return coin(false, u.coins, "Недостаточно монет: нужно 100");
            // From 250 coins, a payment leaves 150, which is returned as coin.
            u.coins -= 100;
            u.payments.add(r.s("number"));
            return coin(true, u.coins, null);
        });
        // Drawn lotteries only, latest draw first, paged.
        routes.put("lotteries/getarchivedlotteries", r -> Map.of("lotteries", page(r, db.lotteries.stream().filter(this::drawn)
                .sorted(Comparator.comparingInt((Lottery l) -> l.draw).reversed())).map(l -> lotteryJson(l, r)).collect(Collectors.toList())));
        routes.put("lotteries/getlottery", r -> lotteryJson(find(db.lotteries, l -> l.id, r.i("id", -1), "Розыгрыш не найден"), r));
        routes.put("lotteries/registerlottery", r -> {
            User u = r.me();
            Lottery l = find(db.lotteries, x -> x.id, r.i("id", -1), "Розыгрыш не найден");
            if (drawn(l)) return coin(false, u.coins, "Розыгрыш уже состоялся");
            if (u.lotteries.contains(l.id)) return coin(false, u.coins, "Вы уже участвуете в этом розыгрыше");
            // Checks run in order (already drawn, already registered, not enough coins), and coins
            // are taken only after all three pass.
            if (u.coins < l.cost) return coin(false, u.coins, "Недостаточно монет: нужно " + l.cost);
            u.coins -= l.cost;
            u.lotteries.add(l.id);
            l.participants++;
            return coin(true, u.coins, null);
        });

        // settings
        routes.put("settings/updatepush", r -> {
            if (r.s("push").isEmpty()) return status(false);
            r.me().push = r.s("push");
            return status(true);
        });
        routes.put("settings/updatecity", r -> {
            if (!db.cities.containsKey(r.s("city_id"))) return status(false);
            r.me().city_id = r.i("city_id", 0);
            return status(true);
        });
        routes.put("settings/savesettings", r -> {
            // Every form field is merged in, overwriting keys sent again and keeping the others;
            // an invalid city_id is ignored and the answer is still good.
            r.me().settings.putAll(r.f());
            if (db.cities.containsKey(r.s("city_id"))) r.u().city_id = r.i("city_id", 0);
            return status(true);
        });
    }

    // ---------------------------------------------------------------- helpers

    /** The city of a request: city_id, else the user's city, else none (all cities). */
    private Integer city(Req r) {
        int c = r.i("city_id", -1);
        // A city_id that is missing, 0 or negative falls back to the user's city; an anonymous
        // request then gets null, which means all cities.
        return c > 0 ? Integer.valueOf(c) : r.u() != null ? Integer.valueOf(r.u().city_id) : null;
    }

    private static boolean inCity(Company c, Integer city) {
        // s.city is an int, so the Integer is unboxed and compared by value.
        return city == null || c.shops.stream().anyMatch(s -> s.city == city);
    }

    /**
     * Day n counts from the load day: -3 is three days before it.
     */
    private LocalDate day(int n) {
        return day0.plusDays(n);
    }

    /** Sales not yet ended, of companies with a shop in the request's city. */
    private Stream<Sale> activeSales(Req r) {
        Integer city = city(r);
        // A sale stays active through its last day; its first day is not checked, so sales that
        // start later are listed too.
        return db.sales.stream().filter(s -> !day(s.to).isBefore(LocalDate.now()) && inCity(company(s.company), city));
    }

    private Stream<Offer> offers(Req r) {
        Integer city = city(r);
        return db.specialoffers.stream().filter(o -> inCity(company(o.company), city));
    }

    private static <T> Stream<T> page(Req r, Stream<T> s) {
        // A page below 1 counts as 1; page 2 skips 10 items.
        return s.skip((Math.max(1, r.i("page", 1)) - 1L) * PAGE).limit(PAGE);
    }

    private static <T> T find(List<T> list, Function<T, Integer> id, int wanted, String missing) {
        // The Integer from id is unboxed against wanted, so ids compare by value; no match gives
        // 404 with the missing text.
        return list.stream().filter(x -> id.apply(x) == wanted).findFirst().orElseThrow(() -> new HttpError(404, "not_found", missing));
    }

    private Company company(int id) {
        return db.companies.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private Sale sale(int id) {
        return db.sales.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    private Sub sub(int id) {
        // Throws NoSuchElementException instead of returning null, so an unknown subcategory id
        // ends in a 500.
        return db.subcategories.stream().filter(s -> s.id == id).findFirst().orElseThrow();
    }

    private static FavList list(User u, int id) {
        return u.lists.stream().filter(l -> l.id == id).findFirst().orElse(null);
    }

    private static Fav fav(User u, int saleId) {
        return u.favs.stream().filter(f -> f.sale == saleId).findFirst().orElse(null);
    }

    private boolean drawn(Lottery l) {
        // On the draw day itself, a lottery is not yet drawn and still takes registrations.
        return day(l.draw).isBefore(LocalDate.now());
    }

    private static Integer percent(Sale s) {
        if (s.old == null) return null;
        double old = Double.parseDouble(s.old);
        // Rounded discount: an old price of 200 and a new one of 150 give 25.
        return (int) Math.round((old - Double.parseDouble(s.price)) * 100 / old);
    }

    /** sorting: percent (biggest first), price (cheapest first), rating (most liked first), else date (newest first). */
    private Comparator<Sale> sorting(Req r) {
        Comparator<Sale> c;
        switch (r.s("sorting")) {
            // A sale without an old price sorts as 0 percent.
            case "percent": c = Comparator.comparing((Sale s) -> percent(s) == null ? 0 : percent(s)).reversed(); break;
            case "price": c = Comparator.comparingDouble(s -> Double.parseDouble(s.price)); break;
            case "rating": c = Comparator.comparingInt((Sale s) -> s.likes).reversed(); break;
            // An empty or unknown sorting orders by start day, latest first.
            default: c = Comparator.comparingInt((Sale s) -> s.from).reversed();
        }
        // Ties fall back to ascending id, so page boundaries stay stable between requests.
        return c.thenComparingInt(s -> s.id);
    }

    private Map<String, Object> salesPage(Req r, Stream<Sale> sales) {
        // Sorted before paging, so pages follow the chosen order.
        return Map.of("sales", page(r, sales.sorted(sorting(r))).map(s -> saleJson(s, r)).collect(Collectors.toList()));
    }

    private Map<String, Object> subcategories(Stream<Integer> ids) {
        return Map.of("subcategories", ids.distinct().sorted().map(this::sub)
                .map(s -> Map.of("id", String.valueOf(s.id), "title", s.title)).collect(Collectors.toList()));
    }

    private Map<String, Object> saleJson(Sale s, Req r) {
        Company c = company(s.company);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("company_id", String.valueOf(c.id));
        m.put("company_title", c.title);
        m.put("company_logo", r.pic(c.logo));
        m.put("company_site", c.site);
        m.put("company_phone", c.phone);
        m.put("short_description", s.brief);
        m.put("description", s.text);
        // The period runs from 00:00:00 of the first day to 23:59:59 of the last.
        m.put("date_start", day(s.from).atStartOfDay().format(DATE));
        m.put("date_end", day(s.to).atTime(23, 59, 59).format(DATE));
        m.put("pic_normal", r.pic(s.pic));
        m.put("pic_big", r.pic(s.pic));
        m.put("percent", percent(s) == null ? null : String.valueOf(percent(s)));
        m.put("old_price", s.old);
        m.put("new_price", s.price);
        // 1 only for a user with a valid token who has liked this sale.
        m.put("like", r.u() != null && r.u().likes.contains(s.id) ? 1 : 0);
        m.put("share_link", r.base() + "/share/sale/" + s.id);
        return m;
    }

    /** The shops of a company in a city (all of them for city null). */
    private List<Map<String, Object>> addresses(Company c, Integer city, Req r) {
        // A null city keeps every shop; each shop's city id is looked up in cities as a string.
        return c.shops.stream().filter(s -> city == null || s.city == city).map(s -> {
            String[] cityAndRegion = db.cities.get(String.valueOf(s.city));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("address", "г. " + cityAndRegion[0] + ", " + s.street);
            m.put("street", s.street);
            m.put("city", cityAndRegion[0]);
            m.put("region", cityAndRegion[1]);
            m.put("phone", s.phone);
            m.put("working_time_start", s.open);
            m.put("working_time_end", s.close);
            // coor_x carries the latitude and coor_y the longitude, both as strings.
            m.put("coor_x", String.valueOf(s.lat));
            m.put("coor_y", String.valueOf(s.lon));
            m.put("logo", r.pic(c.logo));
            return m;
        }).collect(Collectors.toList());
    }

    /** Companies in category order, each category with the count of its companies. */
    private Map<String, Object> companiesBlock(Stream<Company> companies, Req r) {
        // Sorted by category and then title, and the LinkedHashMap keeps categories in the order
        // they first appear: companies in categories 2, 2, 5 give [2 with count 2, 5 with count
        // 1].
        List<Company> list = companies.sorted(Comparator.comparingInt((Company c) -> c.category).thenComparing(c -> c.title))
                .collect(Collectors.toList());
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        list.forEach(c -> counts.merge(c.category, 1, Integer::sum));
        List<Object> categories = new ArrayList<>();
        counts.forEach((id, n) -> categories.add(Map.of("title", db.categories.getOrDefault(String.valueOf(id), ""), "count", n)));
        List<Object> out = new ArrayList<>();
        for (Company c : list) {
            // Map.of rejects null values, so a company without a logo or title makes this throw
            // and the request answer 500.
            out.add(Map.of("id", String.valueOf(c.id), "title", c.title, "logo", r.pic(c.logo),
                    "favorite", r.u() != null && r.u().fav_companies.contains(c.id) ? 1 : 0, "type", c.type));
        }
        return Map.of("companiescategories", Map.of("categories", categories, "companies", out));
    }

    private Map<String, Object> offerJson(Offer o, Req r) {
        Company c = company(o.company);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(o.id));
        m.put("company_id", String.valueOf(c.id));
        m.put("company_title", c.title);
        m.put("pic_normal", r.pic(o.pic));
        m.put("description", o.text);
        m.put("code", o.code);
        m.put("barcode", r.pic(o.barcode));
        m.put("phone", c.phone);
        m.put("site", c.site);
        return m;
    }

    private List<Object> articles(List<Article> all, Req r) {
        return page(r, all.stream().sorted(Comparator.comparingInt((Article a) -> a.created).reversed()))
                .map(a -> articleJson(a, r)).collect(Collectors.toList());
    }

    /** One expert advice or opening week; each look counts as a view. */
    private Object article(List<Article> all, Req r) {
        Article a = find(all, x -> x.id, r.i("id", -1), "Статья не найдена");
        // Only opening a single article adds a view; lists do not.
        a.views++;
        return articleJson(a, r);
    }

    private Map<String, Object> articleJson(Article a, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("title", a.title);
        m.put("description", a.description);
        m.put("text", a.text);
        // Shown at 10:00 on the created day.
        m.put("created", day(a.created).atTime(10, 0).format(DATE));
        m.put("views", a.views);
        m.put("image", r.pic(a.image));
        return m;
    }

    private Map<String, Object> listJson(FavList l, User u) {
        double total = 0;
        int count = 0;
        for (Fav f : u.favs) {
            Sale s = sale(f.sale);
            if (f.list != l.id || s == null) continue;
            count++;
            // 2 × 99.5 + 1 × 1 gives 200 and prints "200"; 2 × 10.25 gives 20.5 and prints
            // "20.50".
            total += f.quantity * Double.parseDouble(s.price);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(l.id));
        m.put("title", l.title);
        m.put("sales_count", count);
        m.put("sales_price", total == Math.rint(total) ? String.valueOf((long) total) : String.format(Locale.ROOT, "%.2f", total));
        return m;
    }

    private Map<String, Object> lotteryJson(Lottery l, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", l.id);
        m.put("title", l.title);
        m.put("description", l.description);
        // Drawn at 20:00 on the draw day.
        m.put("date_of_draw", day(l.draw).atTime(20, 0).format(DATE));
        m.put("cost", String.valueOf(l.cost));
        m.put("participants_count", String.valueOf(l.participants));
        m.put("image", r.pic(l.image));
        m.put("vk_link", l.vk_link);
        // A boolean here, while the like field of a sale is 0 or 1.
        m.put("registered", r.u() != null && r.u().lotteries.contains(l.id));
        return m;
    }

    // ---------------------------------------------------------------- data.json and state

    static class Data {
        /**
         * Gson fills these fields from the top-level keys of data.json with the same names.
         */
        List<Client> clients;
        List<User> users;
        /**
         * Coins given to each user who registers.
         */
        int start_coins;
        int[] box_prizes;
        List<Geo> geo;
        Map<String, String[]> cities;     // city id -> [title, region title]
        Map<String, String> categories;   // drawer category id -> title
        List<Sub> subcategories;
        List<Company> companies;
        List<Sale> sales;
        List<Offer> specialoffers;
        List<Article> expertadvices, openingweeks;
        List<Lottery> lotteries;
    }

    static class Client { String id, secret; }

    static class Token {
        final String email;
        /**
         * Epoch milliseconds; not final so that expireTokens can set it to 0.
         */
        long expires;

        Token(String email, long expires) {
            this.email = email;
            this.expires = expires;
        }
    }

    /** A user with everything the server keeps for them. */
    public static class User {
        public String email, password, nickname, push;
        public int city_id, coins;
        public Map<String, String> settings = new HashMap<>();   // the last savesettings fields
        public Set<Integer> likes = new HashSet<>(), fav_companies = new HashSet<>(), lotteries = new HashSet<>();
        public List<FavList> lists = new ArrayList<>();
        public List<Fav> favs = new ArrayList<>();
        public List<String> payments = new ArrayList<>();        // phone numbers paid with coins
        public int box_opened;
        public long box_next;                                    // the coin box stays shut until then
    }

    public static class FavList { public int id; public String title; }

    /**
     * New entries, and entries in data.json without a quantity, start at 1; fav_status holds 0 or
     * 1.
     */
    public static class Fav { public int sale, list, quantity = 1, fav_status; }

    /**
     * The entry with ip "*" answers any address that has no entry of its own.
     */
    static class Geo { String ip, city; double lat, lon; }

    static class Sub { int id, category; String title; }

    static class Company { int id, category, type; String title, logo, site, phone; List<Shop> shops; }

    static class Shop { int city; String street, phone, open, close; double lat, lon; }

    /** from/to: first and last day, counted from the load day; old may be null (no old price). */
    static class Sale {
        int id, company, sub, from, to, likes;
        /**
         * The JSON keys "short" and "new" are Java keywords, so the fields are mapped to them by
         * name.
         */
        @SerializedName("short") String brief;
        String text, old, pic;
        @SerializedName("new") String price;
    }

    static class Offer { int id, company, sub; String text, code, barcode, pic; }

    /**
     * created is a day number counted from the load day; views only grows while the server runs.
     */
    static class Article { int id, created, views; String title, description, text, image; }

    /**
     * draw is a day number; cost is in coins; participants grows with each registration.
     */
    static class Lottery { int id, draw, cost, participants; String title, description, image, vk_link; }
}
