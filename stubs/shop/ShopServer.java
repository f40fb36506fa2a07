/*
 * Stand-in for the shop's HTTP API, which no machine here has: a plain JDK HTTP server on
 * 127.0.0.1 at a free port, seeded from shop/seed.json, doing the work Api.java and MainActivity
 * expect. It issues CSRF tokens and checks them on every POST, signs the seeded user in and out
 * with a session cookie, answers GET /api/mobile with the stored rows, accounts and a summary
 * computed from them, and applies the writes (/api/stock, /api/data, /api/image, /api/pos,
 * /api/services, /api/finance) to the stored rows, answering a repeated requestId with its first
 * answer. It also serves product photos under /products/ and uploads under /api/image/. start()
 * points the app's settings gestao.base and gestao.catalog at it.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopServer {
    static final ZoneId ZONE = ZoneId.of("America/Araguaina");
    static final List<String> STATUSES = Arrays.asList("Recebida", "Em avaliação", "Aguardando aprovação", "Aprovada", "Em serviço", "Pronta para retirada", "Entregue", "Cancelada");
    static ShopServer shared;

    HttpServer http;
    int port;
    JSONArray users, rows, accounts;
    final Map<String, Long> sessions = new HashMap<>();
    final Set<String> tokens = new HashSet<>();
    final Map<String, Answer> answers = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();

    /** An error answer: the HTTP status and the message sent as {"error"}. */
    static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    static final class Answer {
        final int status; final String body; final List<String> cookies;
        Answer(int status, JSONObject body, String... cookies) { this.status = status; this.body = body.toString(); this.cookies = Arrays.asList(cookies); }
    }

    /** Starts the one server of this JVM (or brings a stopped one back on its port) with the seed data. */
    public static synchronized ShopServer start() throws IOException {
        if (shared == null) shared = new ShopServer();
        if (shared.http == null) {
            shared.http = HttpServer.create(new InetSocketAddress("127.0.0.1", shared.port), 0);
            shared.http.createContext("/", shared::handle);
            shared.http.start();
            shared.port = shared.http.getAddress().getPort();
            System.setProperty("gestao.base", "http://127.0.0.1:" + shared.port);
            System.setProperty("gestao.catalog", "http://127.0.0.1:" + shared.port);
        }
        return shared;
    }

    /** Stops answering; start() brings the server back on the same port with its data kept. */
    public synchronized void stop() { http.stop(0); http = null; }

    /** Replaces everything stored with the seed file's users, rows and accounts. */
    public synchronized void reset() throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            users = seed.getJSONArray("users");
            rows = seed.getJSONArray("rows");
            accounts = seed.getJSONArray("accounts");
        } catch (Exception error) { throw new IOException(error); }
        sessions.clear(); tokens.clear(); answers.clear(); images.clear();
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Answer answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.startsWith("/products/")) { file(exchange, ShopServer.class.getResourceAsStream(path.substring(1))); return; }
            synchronized (this) {
                if (method.equals("GET") && path.startsWith("/api/image/")) { file(exchange, images.containsKey(path.substring(11)) ? new java.io.ByteArrayInputStream(images.get(path.substring(11))) : null); return; }
                answer = route(exchange, method, path, body);
            }
        } catch (Refusal refusal) {
            answer = new Answer(refusal.status, new JSONObject(Map.of("error", refusal.getMessage())));
        } catch (Exception error) {
            answer = new Answer(400, new JSONObject(Map.of("error", "Requisição inválida.")));
        }
        for (String cookie : answer.cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    void file(HttpExchange exchange, InputStream in) throws IOException {
        if (in == null) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
        byte[] bytes;
        try (InputStream stream = in) { bytes = stream.readAllBytes(); }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    Answer route(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) if (part.contains("=")) cookies.put(part.substring(0, part.indexOf('=')).trim(), part.substring(part.indexOf('=') + 1).trim());
        if (method.equals("GET") && path.equals("/api/auth/csrf")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return new Answer(200, new JSONObject().put("token", token), "__Host-lm_csrf=" + token + "; Path=/; Secure; HttpOnly; SameSite=Strict");
        }
        Long expiry = sessions.get(cookies.getOrDefault("__Host-lm_session", ""));
        boolean signed = expiry != null && expiry > System.currentTimeMillis();
        if (method.equals("GET") && path.equals("/api/mobile")) {
            if (!signed) throw new Refusal(401, "Sessão expirada.");
            return new Answer(200, snapshot());
        }
        if (!method.equals("POST")) throw new Refusal(404, "Caminho desconhecido.");
        String token = exchange.getRequestHeaders().getFirst("X-LM-CSRF");
        if (token == null || !tokens.contains(token) || !token.equals(cookies.get("__Host-lm_csrf")))
            throw new Refusal(403, "Falha de verificação. Tente novamente.");
        if (path.equals("/api/auth/login")) return login(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        if (path.equals("/api/auth/logout")) {
            sessions.remove(cookies.getOrDefault("__Host-lm_session", ""));
            return new Answer(200, new JSONObject().put("ok", true), "__Host-lm_session=; Path=/; Max-Age=0");
        }
        if (!signed) throw new Refusal(401, "Sessão expirada.");
        if (path.equals("/api/image")) return new Answer(200, upload(exchange.getRequestHeaders().getFirst("Content-Type"), body));
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String requestId = request.optString("requestId");
        if (!requestId.isEmpty() && answers.containsKey(path + requestId)) return answers.get(path + requestId);
        Answer answer;
        try {
            if (path.equals("/api/stock")) answer = new Answer(200, stock(request));
            else if (path.equals("/api/data")) answer = new Answer(200, data(request));
            else if (path.equals("/api/pos")) answer = new Answer(200, sale(request));
            else if (path.equals("/api/services")) answer = new Answer(200, service(request));
            else if (path.equals("/api/finance")) answer = new Answer(200, finance(request));
            else throw new Refusal(404, "Caminho desconhecido.");
        } catch (Refusal refusal) {
            answer = new Answer(refusal.status, new JSONObject().put("error", refusal.getMessage()));
        }
        if (!requestId.isEmpty()) answers.put(path + requestId, answer);
        return answer;
    }

    Answer login(JSONObject request) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(request.optString("email")) && user.getString("password").equals(request.optString("password"))) {
                // A remembered session lasts 90 days, any other one 12 hours.
                long seconds = request.optBoolean("remember") ? 90L * 24 * 3600 : 12L * 3600;
                String session = UUID.randomUUID().toString();
                sessions.put(session, System.currentTimeMillis() + seconds * 1000);
                return new Answer(200, new JSONObject().put("ok", true).put("name", user.optString("name")),
                        "__Host-lm_session=" + session + "; Path=/; Max-Age=" + seconds + "; Secure; HttpOnly; SameSite=Strict");
            }
        }
        // 403, not 401: the JVM's HttpURLConnection drops the body of a 401 answering a streamed POST.
        throw new Refusal(403, "E-mail ou senha incorretos.");
    }

    JSONObject snapshot() throws Exception {
        LocalDate today = LocalDate.now(ZONE);
        long salesToday = 0, salesMonth = 0, profitMonth = 0, freightMonth = 0, freightProfitMonth = 0, freightUnknown = 0, open = 0, low = 0, owned = 0, consigned = 0, receivable = 0, payable = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String kind = row.optString("kind");
            if (kind.equals("sale")) {
                LocalDate day = Instant.parse(row.getString("created")).atZone(ZONE).toLocalDate();
                if (day.equals(today)) salesToday += row.optLong("totalCents");
                if (day.getYear() != today.getYear() || day.getMonth() != today.getMonth()) continue;
                salesMonth += row.optLong("totalCents");
                profitMonth += row.optLong("profitCents");
                freightMonth += row.optLong("deliveryCents");
                if (row.isNull("deliveryProfitCents")) freightUnknown++;
                else freightProfitMonth += row.optLong("deliveryProfitCents");
            } else if (kind.equals("service_order") && !Arrays.asList("Entregue", "Cancelada").contains(row.optString("status"))) open++;
            else if (kind.equals("product")) {
                if (row.optInt("stock") <= row.optInt("min")) low++;
                long value = row.optInt("stock") * cents(row.optDouble("cost", 0));
                if (row.optString("ownership").equals("consigned")) consigned += value; else owned += value;
            }
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            long balance = account.optLong("balanceCents");
            account.put("state", balance <= 0 ? "paid" : account.getString("dueDate").compareTo(today.toString()) < 0 ? "overdue" : "open");
            if (account.optBoolean("cancelled")) continue;
            if (account.getString("type").equals("payable")) payable += balance; else receivable += balance;
        }
        JSONObject summary = new JSONObject().put("salesTodayCents", salesToday).put("salesMonthCents", salesMonth)
                .put("productProfitMonthCents", profitMonth).put("freightMonthCents", freightMonth)
                .put("freightProfitMonthCents", freightProfitMonth).put("freightUnknownCount", freightUnknown)
                .put("openServices", open).put("lowStockCount", low).put("ownedStockCents", owned)
                .put("consignedStockCents", consigned).put("receivableCents", receivable).put("payableCents", payable);
        return new JSONObject().put("rows", rows).put("accounts", accounts).put("summary", summary);
    }

    static long cents(double reais) {
        if (Double.isNaN(reais) || reais < 0) throw new Refusal(400, "Valor inválido.");
        return Math.round(reais * 100);
    }

    JSONObject find(String kind, String id) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row.optString("kind").equals(kind) && row.optString("id").equals(id)) return row;
        }
        throw new Refusal(400, "Registro não encontrado.");
    }

    int count(String kind) {
        int count = 0;
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("kind").equals(kind)) count++;
        return count;
    }

    static void current(JSONObject row, String field, JSONObject request) {
        if (row.optLong(field) != request.optLong(field, -1))
            throw new Refusal(409, "Este registro foi alterado em outro lugar. Atualize e tente de novo.");
    }

    JSONObject upload(String type, byte[] body) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4, end = text.indexOf("\r\n" + boundary, start);
        if (!text.startsWith(boundary) || start < 4 || end < 0 || !text.substring(0, start).contains("name=\"file\"")) throw new Refusal(400, "Envio de foto inválido.");
        byte[] photo = Arrays.copyOfRange(body, start, end);
        boolean jpeg = photo.length > 2 && (photo[0] & 0xFF) == 0xFF && (photo[1] & 0xFF) == 0xD8;
        boolean png = photo.length > 4 && photo[1] == 'P' && photo[2] == 'N' && photo[3] == 'G';
        if (!jpeg && !png) throw new Refusal(400, "Selecione uma imagem válida.");
        String id = UUID.randomUUID().toString();
        images.put(id, photo);
        return new JSONObject().put("url", "/api/image/" + id);
    }

    /** Adds received units: owned stock averages its cost, consigned stock takes the new hand-over value. */
    JSONObject stock(JSONObject request) throws Exception {
        JSONObject product = find("product", request.optString("productId"));
        current(product, "version", request);
        int quantity = request.optInt("quantity");
        if (quantity < 1 || quantity > 100_000) throw new Refusal(400, "Quantidade inválida.");
        long unit = cents(request.optDouble("unitCost", Double.NaN));
        int before = product.optInt("stock"), after = before + quantity;
        long cost = product.optString("ownership").equals("consigned") ? unit
                : Math.round((before * cents(product.optDouble("cost", 0)) + (double) quantity * unit) / after);
        product.put("stock", after).put("cost", cost / 100.0).put("costPending", false).put("version", product.optLong("version") + 1);
        rows.put(new JSONObject().put("kind", "stock_entry").put("id", UUID.randomUUID().toString()).put("productId", product.getString("id"))
                .put("quantity", quantity).put("unitCostCents", unit).put("totalCostCents", unit * quantity)
                .put("quantityBefore", before).put("quantityAfter", after).put("supplier", request.optString("supplier"))
                .put("notes", request.optString("notes")).put("created", Instant.now().toString()));
        return new JSONObject().put("ok", true).put("stock", after);
    }

    /** Creates or updates a product or customer; an update must carry the stored version. */
    JSONObject data(JSONObject request) throws Exception {
        String kind = request.optString("kind"), id = request.optString("id");
        if (!kind.equals("product") && !kind.equals("customer")) throw new Refusal(400, "Tipo de registro inválido.");
        if (id.isEmpty() || request.optString("name").trim().isEmpty()) throw new Refusal(400, "Informe o nome.");
        int at = -1;
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optString("id").equals(id)) at = i;
        JSONObject existing = at < 0 ? null : rows.getJSONObject(at);
        if (existing != null && !existing.optString("kind").equals(kind)) throw new Refusal(400, "Tipo de registro inválido.");
        if (existing != null) current(existing, "version", request);
        JSONObject row = new JSONObject(request.toString());
        row.remove("requestId");
        if (kind.equals("product")) {
            if (request.optInt("stock", -1) < 0 || request.optInt("min", -1) < 0) throw new Refusal(400, "Quantidade inválida.");
            row.put("costPending", row.optBoolean("costPending") && cents(request.optDouble("cost", 0)) == 0);
            cents(request.optDouble("price", 0));
            if (!row.optString("categoryId").isEmpty()) row.put("category", find("category", row.getString("categoryId")).getString("name"));
        }
        row.put("version", existing == null ? 1 : existing.optLong("version") + 1);
        if (existing == null) rows.put(row);
        else rows.put(at, row);
        return new JSONObject().put("ok", true).put("id", id);
    }

    /** Registers a catalog or standalone sale after checking its total and card fee against the settings row. */
    JSONObject sale(JSONObject request) throws Exception {
        String method = request.optString("method");
        boolean standalone = request.optString("saleType").equals("standalone");
        if (!Arrays.asList("pix", "cash", "card").contains(method) || !(standalone || request.optString("saleType").equals("catalog")))
            throw new Refusal(400, "Forma de pagamento inválida.");
        JSONObject terms = new JSONObject();
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optString("kind").equals("settings")) { terms = rows.getJSONObject(i).optJSONObject("paymentTerms"); break; }
        int installments = request.optInt("installments", 1);
        if (installments < 1 || installments > (method.equals("card") ? terms.optInt("maxInstallments", 5) : 1)) throw new Refusal(400, "Número de parcelas inválido.");
        double rate = terms.optJSONObject("cardRates") == null ? 8.5 : terms.optJSONObject("cardRates").optDouble(String.valueOf(installments), 8.5);
        long delivery = cents(request.optDouble("delivery", 0)), deliveryCost = cents(request.optDouble("deliveryCost", 0));
        long discount = cents(request.optDouble("discount", 0)), fee = cents(request.optDouble("cardFee", 0));
        long products = 0, cost = 0;
        JSONArray items = new JSONArray(), wanted = request.optJSONArray("items");
        List<JSONObject> sold = new ArrayList<>();
        if (standalone) {
            if (request.optString("description").trim().isEmpty()) throw new Refusal(400, "Descreva o produto vendido.");
            products = cents(request.optDouble("totalAmount", Double.NaN)) - delivery;
            cost = cents(request.optDouble("cost", 0));
        } else {
            if (wanted == null || wanted.length() == 0) throw new Refusal(400, "Adicione ao menos um produto.");
            for (int i = 0; i < wanted.length(); i++) {
                JSONObject product = find("product", wanted.getJSONObject(i).optString("id"));
                sold.add(product);
                int quantity = wanted.getJSONObject(i).optInt("quantity");
                if (quantity < 1) throw new Refusal(400, "Quantidade inválida.");
                if (quantity > product.optInt("stock")) throw new Refusal(409, "Estoque insuficiente para " + product.optString("name") + ".");
                long price = cents(product.optDouble("price", 0));
                if (method.equals("card")) price = BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(10_000 + Math.round(rate * 100)))
                        .divide(BigDecimal.valueOf(10_000), 0, RoundingMode.HALF_UP).longValueExact();
                products += price * quantity;
                cost += cents(product.optDouble("cost", 0)) * quantity;
                items.put(new JSONObject().put("id", product.getString("id")).put("name", product.optString("name")).put("quantity", quantity).put("priceCents", price));
            }
            if (discount > products) throw new Refusal(400, "O desconto não pode superar os produtos.");
        }
        long total = products - discount + delivery;
        if (!method.equals("card") && fee > 0) throw new Refusal(400, "Taxa só se aplica ao cartão.");
        if (total <= 0 || products < 0 || fee > total) throw new Refusal(400, "Confira o total da venda.");
        if (request.optLong("expectedTotalCents", -1) != total || request.optLong("expectedCardFeeCents", -1) != fee)
            throw new Refusal(409, "Os valores da venda mudaram. Atualize os dados e confira de novo.");
        boolean paid = request.optBoolean("paid");
        long received = cents(request.optDouble("received", 0));
        if (method.equals("cash") && paid && received < total) throw new Refusal(400, "O valor recebido é menor que o total.");
        String customerId = request.optString("customerId");
        String customer = customerId.isEmpty() ? "Consumidor não identificado" : find("customer", customerId).optString("name");
        for (int i = 0; i < sold.size(); i++)
            sold.get(i).put("stock", sold.get(i).optInt("stock") - items.getJSONObject(i).getInt("quantity")).put("version", sold.get(i).optLong("version") + 1);
        String number = String.format("V-%04d", count("sale") + 1);
        String label = method.equals("pix") ? "Pix" : method.equals("cash") ? "Dinheiro" : "Cartão " + installments + "x";
        rows.put(new JSONObject().put("kind", "sale").put("id", UUID.randomUUID().toString()).put("number", number)
                .put("created", Instant.now().toString()).put("customerId", customerId).put("customer", customer)
                .put("description", request.optString("description")).put("items", items).put("deliveryCents", delivery)
                .put("deliveryCostCents", deliveryCost).put("discountCents", discount).put("totalCents", total)
                .put("cardFeeCents", fee).put("profitCents", products - discount - cost - fee)
                .put("deliveryProfitCents", delivery - deliveryCost).put("payment", label).put("installments", installments)
                .put("paymentStatus", paid ? "paid" : "pending").put("receivedCents", received)
                .put("changeCents", method.equals("cash") && paid ? received - total : 0).put("notes", request.optString("notes")));
        // An unpaid sale leaves a receivable for its total.
        if (!paid) accounts.put(account("receivable", "Venda " + number, customer, "Vendas", total, LocalDate.now(ZONE).toString()));
        return new JSONObject().put("ok", true).put("number", number);
    }

    static JSONArray list(JSONObject row, String name) {
        JSONArray list = row.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    static JSONObject account(String type, String description, String party, String category, long amount, String due) throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type).put("description", description)
                .put("party", party).put("category", category).put("amountCents", amount).put("paidCents", 0)
                .put("balanceCents", amount).put("dueDate", due).put("cancelled", false).put("version", 1);
    }

    /** Service order actions: consume the parts from stock, receive a payment, or save the order. */
    JSONObject service(JSONObject request) throws Exception {
        String action = request.optString("action");
        if (action.equals("save")) return saveOrder(request);
        JSONObject order = find("service_order", request.optString("id"));
        current(order, "revision", request);
        if (action.equals("consume")) {
            JSONArray parts = order.optJSONArray("products");
            for (int i = 0; parts != null && i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i), product = find("product", part.getString("id"));
                int need = part.optInt("quantity") - part.optInt("used");
                if (need <= 0) continue;
                if (need > product.optInt("stock")) throw new Refusal(409, "Estoque insuficiente para " + product.optString("name") + ".");
                product.put("stock", product.optInt("stock") - need).put("version", product.optLong("version") + 1);
                part.put("used", part.optInt("quantity"));
            }
        } else if (action.equals("payment")) {
            long amount = cents(request.optDouble("amount", Double.NaN));
            if (amount <= 0 || amount > order.optLong("balanceCents")) throw new Refusal(400, "Confira o valor recebido.");
            order.put("paidCents", order.optLong("paidCents") + amount).put("balanceCents", order.optLong("balanceCents") - amount);
            order.put("payments", list(order, "payments").put(new JSONObject().put("amountCents", amount).put("method", request.optString("method"))
                    .put("note", request.optString("note")).put("created", Instant.now().toString())));
        } else throw new Refusal(400, "Ação inválida.");
        order.put("revision", order.optInt("revision") + 1);
        return new JSONObject().put("ok", true).put("id", order.getString("id"));
    }

    JSONObject saveOrder(JSONObject request) throws Exception {
        JSONObject input = request.getJSONObject("order");
        JSONObject existing = request.has("id") ? find("service_order", request.getString("id")) : null;
        if (existing != null) current(existing, "revision", request);
        if (input.optString("customer").trim().isEmpty() || input.optString("problem").trim().isEmpty())
            throw new Refusal(400, "Preencha o cliente e o defeito relatado.");
        if (!STATUSES.contains(input.optString("status"))) throw new Refusal(400, "Situação inválida.");
        long subtotal = 0;
        JSONArray services = new JSONArray(), parts = new JSONArray(), expenses = new JSONArray();
        JSONArray given = input.optJSONArray("services");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject item = given.getJSONObject(i);
            double quantity = item.optDouble("quantity", Double.NaN);
            if (!(quantity > 0)) throw new Refusal(400, "Quantidade de serviço inválida.");
            long price = cents(item.optDouble("price", 0));
            subtotal += Math.round(quantity * price);
            services.put(new JSONObject().put("name", item.optString("name")).put("quantity", quantity).put("unitPriceCents", price).put("unit", item.optString("unit")));
        }
        given = input.optJSONArray("products");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject item = given.getJSONObject(i), product = find("product", item.optString("id"));
            int used = 0, quantity = item.optInt("quantity", -1);
            JSONArray before = existing == null ? null : existing.optJSONArray("products");
            for (int j = 0; before != null && j < before.length(); j++) if (before.getJSONObject(j).optString("id").equals(item.optString("id"))) used = before.getJSONObject(j).optInt("used");
            if (quantity < used) throw new Refusal(400, "Quantidade de peça menor que a já utilizada.");
            long price = cents(item.optDouble("price", 0));
            subtotal += price * quantity;
            parts.put(new JSONObject().put("id", product.getString("id")).put("name", product.optString("name")).put("quantity", quantity).put("used", used).put("unitPriceCents", price));
        }
        given = input.optJSONArray("expenses");
        for (int i = 0; given != null && i < given.length(); i++)
            expenses.put(new JSONObject().put("name", given.getJSONObject(i).optString("name")).put("amountCents", cents(given.getJSONObject(i).optDouble("amount", 0))));
        long discount = cents(input.optDouble("discount", 0)), paid = existing == null ? 0 : existing.optLong("paidCents");
        if (discount > subtotal) throw new Refusal(400, "O desconto não pode superar o total.");
        if (subtotal - discount < paid) throw new Refusal(400, "O total não pode ficar abaixo do já recebido.");
        JSONObject order = existing != null ? existing : new JSONObject().put("kind", "service_order").put("id", UUID.randomUUID().toString())
                .put("number", String.format("OS-%04d", count("service_order") + 1)).put("created", Instant.now().toString()).put("revision", 0);
        for (String field : new String[]{"customer", "phone", "equipment", "problem", "diagnosis", "workDone", "status", "dueDate", "notes"})
            order.put(field, input.optString(field));
        order.put("services", services).put("products", parts).put("expenses", expenses)
                .put("laborHours", input.optDouble("laborHours", 0)).put("hourCostCents", cents(input.optDouble("hourCost", 0)))
                .put("discountCents", discount).put("totalCents", subtotal - discount).put("paidCents", paid)
                .put("balanceCents", subtotal - discount - paid).put("revision", order.optInt("revision") + 1);
        if (existing == null) rows.put(order);
        return new JSONObject().put("ok", true).put("id", order.getString("id"));
    }

    /** Settles an account in part or in whole, or creates a payable or receivable. */
    JSONObject finance(JSONObject request) throws Exception {
        String action = request.optString("action");
        long amount = cents(request.optDouble("amount", Double.NaN));
        if (action.equals("save")) {
            String type = request.optString("type");
            if (!type.equals("payable") && !type.equals("receivable")) throw new Refusal(400, "Tipo de conta inválido.");
            if (request.optString("description").trim().isEmpty() || amount <= 0) throw new Refusal(400, "Informe a descrição e um valor maior que zero.");
            if (!request.optString("dueDate").matches("\\d{4}-\\d{2}-\\d{2}")) throw new Refusal(400, "Data de vencimento inválida.");
            JSONObject account = account(type, request.getString("description"), request.optString("party"), request.optString("category"), amount, request.getString("dueDate"));
            accounts.put(account.put("feeCents", cents(request.optDouble("fee", 0))).put("notes", request.optString("notes")));
            return new JSONObject().put("ok", true).put("id", account.getString("id"));
        }
        if (!action.equals("settle")) throw new Refusal(400, "Ação inválida.");
        JSONObject account = null;
        for (int i = 0; i < accounts.length(); i++) if (accounts.getJSONObject(i).optString("id").equals(request.optString("id"))) account = accounts.getJSONObject(i);
        if (account == null) throw new Refusal(400, "Conta não encontrada.");
        current(account, "version", request);
        if (amount <= 0 || amount > account.optLong("balanceCents") || account.optBoolean("cancelled")) throw new Refusal(400, "Confira o valor do pagamento.");
        if (!request.optString("date").matches("\\d{4}-\\d{2}-\\d{2}")) throw new Refusal(400, "Data do movimento inválida.");
        account.put("paidCents", account.optLong("paidCents") + amount).put("balanceCents", account.optLong("balanceCents") - amount)
                .put("version", account.optLong("version") + 1);
        account.put("movements", list(account, "movements").put(new JSONObject().put("amountCents", amount).put("date", request.getString("date"))
                .put("method", request.optString("method")).put("note", request.optString("note"))));
        return new JSONObject().put("ok", true).put("id", account.getString("id"));
    }
}
