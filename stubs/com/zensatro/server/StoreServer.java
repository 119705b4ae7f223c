// Stand-in for the store's web service, which can't be had here: a small working replacement on the JDK's HTTP
// server that keeps customers in memory and answers the calls the app makes, at the paths of WsConfig.
package com.zensatro.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StoreServer {
    private static final long TOKEN_SECONDS = 3600;
    private static final Pattern CUSTOMER = Pattern.compile("/customers/(\\d+)$");
    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Map<Integer, Map<String, String>> customers = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private int lastId;

    private record Grant(int customerId, long expires) {
    }

    // Listens on 127.0.0.1 at the given port (0 picks a free one) for the app with this OAuth client
    public StoreServer(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    // One request at a time: the server's dispatcher thread runs every exchange
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        Matcher customerPath = CUSTOMER.matcher(path);
        Map<String, String> customer;
        int status = 200;
        Object body = Map.of();
        if (method.equals("POST") && path.endsWith("/oauth/token")) {
            customer = find(form.get("username"), form.get("password"));
            if (customer == null || !"password".equals(form.get("grant_type"))
                    || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                status = 401;
            } else {
                String token = UUID.randomUUID().toString();
                this.grants.put(token, new Grant(Integer.parseInt(customer.get("id")), System.currentTimeMillis() + TOKEN_SECONDS * 1000));
                body = Map.of("access_token", token, "token_type", "bearer", "expires_in", TOKEN_SECONDS);
            }
        } else if (method.equals("POST") && path.endsWith("/customers/authenticate")) {
            customer = find(form.get("email"), form.get("password"));
            status = customer == null ? 401 : 200;
            body = customer == null ? body : account(customer);
        } else if (method.equals("POST") && path.endsWith("/customers/password")) {
            status = find(form.get("email"), null) == null ? 404 : 200;
        } else if (method.equals("POST") && path.endsWith("/customers")) {
            customer = customerFields(form);
            if (find(customer.get("email"), null) != null || !Objects.equals(customer.get("password"), customer.remove("password_confirmation"))) {
                status = 422;
            } else {
                customer.put("id", "" + ++this.lastId);
                this.customers.put(this.lastId, customer);
                status = 201;
                body = account(customer);
            }
        } else if (customerPath.find() && (method.equals("PUT") || method.equals("DELETE"))) {
            int id = Integer.parseInt(customerPath.group(1));
            customer = this.customers.get(id);
            if (customer == null) {
                status = 404;
            } else if (!authorized(exchange, customer)) {
                status = 401;
            } else if (method.equals("PUT")) {
                customer.putAll(customerFields(form));
                body = account(customer);
            } else {
                this.customers.remove(id);
            }
        } else {
            status = 404;
        }
        byte[] bytes = new Gson().toJson(body).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // The customer with this email and, unless it is null, this password
    private Map<String, String> find(String email, String password) {
        for (Map<String, String> customer : this.customers.values()) {
            if (customer.get("email").equals(email) && (password == null || customer.get("password").equals(password))) {
                return customer;
            }
        }
        return null;
    }

    // An unexpired access token of this customer, or the customer's Basic credentials
    private boolean authorized(HttpExchange exchange, Map<String, String> customer) {
        Grant grant = this.grants.get(parse(exchange.getRequestURI().getRawQuery()).get("access_token"));
        if (grant != null && grant.expires() > System.currentTimeMillis() && customer.get("id").equals("" + grant.customerId())) {
            return true;
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString((customer.get("email") + ":" + customer.get("password")).getBytes(UTF_8));
        return basic.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static Map<String, Object> account(Map<String, String> customer) {
        Map<String, Object> user = new HashMap<>(customer);
        user.remove("password");
        user.put("id", Integer.parseInt(customer.get("id")));
        return Map.of("user", user, "vendor", false);
    }

    // The customer[name] fields of a form, by name
    private static Map<String, String> customerFields(Map<String, String> form) {
        Map<String, String> fields = new HashMap<>();
        form.forEach((name, value) -> {
            if (name.startsWith("customer[") && name.endsWith("]")) {
                fields.put(name.substring(9, name.length() - 1), value);
            }
        });
        return fields;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        return values;
    }
}
