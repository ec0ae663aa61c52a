package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the payment gateway that the payment SDK (eghl.sdk) talks to, a billing service
 * that can't be had here. It listens on this machine only; tests hand its url() to the SDK as the
 * "PaymentGateway" setting. It serves a plain payment page, answers the page's Pay button and every
 * status query (TransactionType=QUERY) as unpaid (TxnStatus 1); only a test's own setPaid call
 * makes a transaction paid (TxnStatus 0). A saved-card look-up (TransactionType=SOPCard) answers
 * from the cards a test saved under a token, masked, or "No Record".
 */
public class GatewayStub {
    private final HttpServer server;
    private final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> cards = new ConcurrentHashMap<>();

    public GatewayStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/payment", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/payment";
    }

    public void setPaid(String paymentId) {
        paid.add(paymentId);
    }

    public void saveCard(String token, String cardNo, String cardExp, String cardHolder) {
        cards.put(token, new String[]{cardNo, cardExp, cardHolder});
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String paymentId = String.valueOf(params.get("PaymentID"));
        String status = paid.contains(paymentId) ? "0" : "1";
        String message = paid.contains(paymentId) ? "Transaction paid" : "Transaction not paid";
        String type = String.valueOf(params.get("TransactionType"));
        if (type.equals("QUERY")) {
            boolean known = payments.containsKey(paymentId) || paid.contains(paymentId);
            reply(exchange, 200, "text/plain", "PaymentID=" + enc(paymentId) + "&TxnExists=" + (known ? "1" : "0")
                    + "&TxnStatus=" + status + "&QueryDesc=" + enc(known ? "Transaction found" : "No such transaction")
                    + "&TxnMessage=" + enc(message));
        } else if (type.equals("SOPCard")) {
            String[] card = cards.get(String.valueOf(params.get("Token")));
            reply(exchange, 200, "application/json", card == null ? "{\"ErrStatus\":\"1\",\"ErrDesc\":\"No Record\"}"
                    : "{\"ErrStatus\":\"0\",\"CardNoMask\":\"" + card[0].substring(0, 6)
                    + card[0].substring(6, card[0].length() - 4).replaceAll(".", "X") + card[0].substring(card[0].length() - 4)
                    + "\",\"CardExp\":\"" + card[1] + "\",\"CardHolder\":\"" + card[2]
                    + "\",\"CardType\":\"" + (card[0].startsWith("4") ? "V" : "M") + "\"}");
        } else if (type.equals("PAY") && payments.containsKey(paymentId)) {
            exchange.getResponseHeaders().add("Location", returnUrl(payments.get(paymentId), status, message));
            reply(exchange, 302, "text/plain", "");
        } else if (params.containsKey("PaymentID") && params.containsKey("MerchantReturnURL")) {
            payments.put(paymentId, params);
            reply(exchange, 200, "text/html", "<!DOCTYPE html>\n<html><body>\n<p>Payment " + html(paymentId) + ": "
                    + html(params.get("CurrencyCode")) + " " + html(params.get("Amount")) + "</p>\n"
                    + "<form method=\"get\" action=\"/payment\"><input type=\"hidden\" name=\"TransactionType\" value=\"PAY\">"
                    + "<input type=\"hidden\" name=\"PaymentID\" value=\"" + html(paymentId) + "\">"
                    + "<input type=\"submit\" value=\"Pay\"></form>\n"
                    + "<a id=\"acancel\" href=\"" + html(returnUrl(params, "1", "Buyer cancelled")) + "\">Cancel</a>\n"
                    + "</body></html>\n");
        } else {
            reply(exchange, 400, "text/plain", "PaymentID and MerchantReturnURL are required");
        }
    }

    private static String returnUrl(Map<String, String> payment, String status, String message) {
        String url = payment.get("MerchantReturnURL");
        return url + (url.contains("?") ? "&" : "?") + "PaymentID=" + enc(payment.get("PaymentID"))
                + "&TxnStatus=" + status + "&TxnMessage=" + enc(message);
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String enc(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String html(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
