/*
 * Serves fake e-invoice platform, raw-upload and barcode-form endpoints over the JDK HTTP server,
 * answering from the carriers, invoices and prize terms that tests put in through the public
 * hooks. Request parameters come from the query string and, for a POST, the form body. The API
 * handlers log the request and build a JSON reply from a map while holding the server's monitor,
 * which the hooks and the Invoice setters also take. The application form issues a random barcode
 * and verify code for each new mobile number and stores the pair as a carrier, so later carrier
 * queries accept it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Stand-in, on this machine, for the outside hosts the e-invoice code talks to:
 * <ul>
 * <li>the e-invoice platform's carrier service {@code /PB2CAPIVAN/invServ/InvServ}
 *     (actions {@code carrierInvChk}: carrier invoice list, also used as the credential check;
 *     {@code carrierInvDetail}: the items of one carrier invoice);</li>
 * <li>the e-invoice platform's app service {@code /PB2CAPIVAN/invapp/InvApp}
 *     (actions {@code qryInvDetail}: items of the invoice printed in a QR code;
 *     {@code QryWinningList}: the winning numbers of a two-month term);</li>
 * <li>the app's raw-QR upload host {@code /a/invraw};</li>
 * <li>the mobile-barcode application pages {@code /einvoice/apply_form.php}, its submit
 *     {@code /einvoice/apply_submit.php}, its finish page {@code /einvoice/gateway_finish.php}
 *     and {@code /einvoice/redirect_etax.php}.</li>
 * </ul>
 * Plain JDK HTTP on 127.0.0.1. Every answer comes from the carriers, invoices and prize numbers
 * this server keeps (put there by a test or by the application form). The error codes follow the
 * platform's use (919 for a wrong carrier or verify code); the message texts are this
 * replacement's own.
 */
public class EInvoiceServer {

    public static final int DEFAULT_PORT = 18081;

    public static final int CODE_OK = 200;
    public static final int CODE_PARAM = 903;       // missing or malformed parameter
    public static final int CODE_ACTION = 904;      // unknown action
    public static final int CODE_CARRIER = 919;     // carrier number or verify code wrong
    public static final int CODE_NOT_FOUND = 953;   // no such invoice / term

    private static final String MOBILE_BARCODE = "3J0002";
    private static final String CODE39 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.-+";

    /** One invoice kept by the server. The fluent setters may be called after {@link #putInvoice}. */
    public final class Invoice {
        final String invNum;
        final String invDate;          // yyyy/MM/dd
        final String sellerName;
        final String sellerBan;
        final String amount;
        String cardType = MOBILE_BARCODE;
        String cardNo;                 // null: a paper invoice (QR only)
        String invoiceTime = "12:00:00";
        String sellerAddress = "";
        String randomNumber;           // null: not checked by qryInvDetail
        final List<String[]> items = new ArrayList<String[]>();   // description, quantity, unitPrice, amount

        Invoice(String cardNo, String invNum, String invDate, String sellerName, String sellerBan, String amount) {
            this.cardNo = cardNo == null ? null : cardNo.toUpperCase();
            this.invNum = invNum;
            this.invDate = invDate;
            this.sellerName = sellerName;
            this.sellerBan = sellerBan;
            this.amount = amount;
        }

        public Invoice item(String description, String quantity, String unitPrice, String itemAmount) {
            synchronized (EInvoiceServer.this) {
                items.add(new String[]{description, quantity, unitPrice, itemAmount});
            }
            return this;
        }

        public Invoice cardType(String type) {
            synchronized (EInvoiceServer.this) { cardType = type; }
            return this;
        }

        public Invoice time(String hhmmss) {
            synchronized (EInvoiceServer.this) { invoiceTime = hhmmss; }
            return this;
        }

        public Invoice address(String address) {
            synchronized (EInvoiceServer.this) { sellerAddress = address; }
            return this;
        }

        public Invoice randomNumber(String random4) {
            synchronized (EInvoiceServer.this) { randomNumber = random4; }
            return this;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    /** key cardType + ":" + cardNo (upper case) → verify code */
    private final Map<String, String> carriers = new LinkedHashMap<String, String>();
    /** mobile number → barcode issued by the application form */
    private final Map<String, String> mobiles = new LinkedHashMap<String, String>();
    private final List<Invoice> invoices = new ArrayList<Invoice>();
    /** term (ROC yyyMM) → prize fields */
    private final Map<String, Map<String, Object>> prizes = new LinkedHashMap<String, Map<String, Object>>();
    private final List<Map<String, String>> rawUploads = new ArrayList<Map<String, String>>();
    private final List<String> requestLog = new ArrayList<String>();
    private int errorCode = 0;
    private String errorMsg = null;

    private EInvoiceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "einvoice-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/PB2CAPIVAN/invServ/InvServ", ex -> handleApi(ex, this::invServ));
        server.createContext("/PB2CAPIVAN/invapp/InvApp", ex -> handleApi(ex, this::invApp));
        server.createContext("/a/invraw", this::handleInvRaw);
        server.createContext("/einvoice/", this::handleForm);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static EInvoiceServer start(int port) {
        try {
            return new EInvoiceServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start e-invoice server on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** AppConfig URL setting (pref key = field name) → its address on this server. */
    public Map<String, String> urlSettings() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("einvoiceApiUrl", baseUrl());
        m.put("invoiceSyncUrl", baseUrl());
        m.put("einvoiceFormUrl", baseUrl() + "/einvoice/apply_form.php");
        return m;
    }

    // ------------------------------------------------------------------ test hooks

    /** A mobile barcode (card type 3J0002) with its verify code. */
    public void putCarrier(String barcode, String verifyCode) {
        putCarrier(MOBILE_BARCODE, barcode, verifyCode);
    }

    /** Any carrier, e.g. card type 1K0001 (EasyCard) with its card number. */
    public synchronized void putCarrier(String cardType, String cardNo, String verifyCode) {
        carriers.put(cardType + ":" + cardNo.toUpperCase(), verifyCode);
    }

    /**
     * An invoice on the carrier {@code cardNo} (null for a paper invoice known only by its QR code),
     * date {@code yyyy/MM/dd}. Add its items with {@link Invoice#item}.
     */
    public synchronized Invoice putInvoice(String cardNo, String invNum, String invDate,
                                           String sellerName, String sellerBan, String amount) {
        Invoice inv = new Invoice(cardNo, invNum, invDate, sellerName, sellerBan, amount);
        invoices.add(inv);
        return inv;
    }

    /**
     * The winning numbers of a term ({@code invTerm} = ROC year + even end month, e.g. "11302"):
     * special prize, grand prize, first prizes (8 digits) and additional sixth prizes (3 digits).
     */
    public synchronized void putPrizeNumbers(String invTerm, String superPrizeNo, String spcPrizeNo,
                                             String[] firstPrizeNos, String[] sixthPrizeNos) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("invoYm", invTerm);
        p.put("superPrizeNo", superPrizeNo);
        p.put("spcPrizeNo", spcPrizeNo);
        for (int i = 0; i < firstPrizeNos.length; i++) p.put("firstPrizeNo" + (i + 1), firstPrizeNos[i]);
        for (int i = 0; i < sixthPrizeNos.length; i++) p.put("sixthPrizeNo" + (i + 1), sixthPrizeNos[i]);
        p.put("superPrizeAmt", "10000000");
        p.put("spcPrizeAmt", "2000000");
        p.put("firstPrizeAmt", "200000");
        p.put("sixthPrizeAmt", "200");
        prizes.put(invTerm, p);
    }

    /** Makes every platform request (InvServ, InvApp) answer this code and message; code 0 clears it. */
    public synchronized void setPlatformError(int code, String msg) {
        errorCode = code;
        errorMsg = msg;
    }

    /** Raw QR uploads received: raw, uuid, agent, os, access_token, mac. */
    public synchronized List<Map<String, String>> rawUploads() {
        return new ArrayList<Map<String, String>>(rawUploads);
    }

    /** "METHOD path action" of every request, in order. */
    public synchronized List<String> requestLog() {
        return new ArrayList<String>(requestLog);
    }

    /** Barcode and verify code issued by the application form for a mobile number, or null. */
    public synchronized String[] issuedCarrier(String mobile) {
        String barcode = mobiles.get(mobile);
        return barcode == null ? null : new String[]{barcode, carriers.get(MOBILE_BARCODE + ":" + barcode)};
    }

    // ------------------------------------------------------------------ InvServ (carrier)

    /** Logs the request and answers it with the JSON that api gives for its parameters. */
    private void handleApi(HttpExchange ex, Function<Map<String, String>, Map<String, Object>> api) throws IOException {
        Map<String, String> p = params(ex);
        Map<String, Object> reply;
        synchronized (this) {
            log(ex, p);
            reply = api.apply(p);
        }
        sendJson(ex, reply);
    }

    private Map<String, Object> invServ(Map<String, String> p) {
        if (errorCode != 0) return error(errorCode, errorMsg);
        String action = p.get("action");
        if (action == null) return error(CODE_PARAM, "參數錯誤: action");
        for (String key : new String[]{"version", "cardType", "cardNo", "cardEncrypt", "appID", "uuid", "timeStamp"}) {
            if (isEmpty(p.get(key))) return error(CODE_PARAM, "參數錯誤: " + key);
        }
        String cardType = p.get("cardType");
        String cardNo = p.get("cardNo").toUpperCase();
        String verify = carriers.get(cardType + ":" + cardNo);
        if (verify == null || !verify.equals(p.get("cardEncrypt"))) {
            return error(CODE_CARRIER, "載具號碼或驗證碼錯誤");
        }
        if ("carrierInvChk".equals(action)) {
            String start = p.get("startDate"), end = p.get("endDate");
            if (!isDate(start)) return error(CODE_PARAM, "參數錯誤: startDate");
            if (!isDate(end)) return error(CODE_PARAM, "參數錯誤: endDate");
            List<Object> details = new ArrayList<Object>();
            for (Invoice inv : invoices) {
                if (cardType.equals(inv.cardType) && cardNo.equals(inv.cardNo)
                        && inv.invDate.compareTo(start) >= 0 && inv.invDate.compareTo(end) <= 0) {
                    Map<String, Object> d = new LinkedHashMap<String, Object>();
                    d.put("rowNum", details.size() + 1);
                    d.put("invNum", inv.invNum);
                    d.put("cardType", inv.cardType);
                    d.put("cardNo", inv.cardNo);
                    d.put("sellerName", inv.sellerName);
                    d.put("invStatus", "已確認");
                    d.put("amount", inv.amount);
                    d.put("invPeriod", term(inv.invDate));
                    d.put("sellerBan", inv.sellerBan);
                    if (!isEmpty(inv.sellerAddress)) d.put("sellerAddress", inv.sellerAddress);
                    d.put("invoiceTime", inv.invoiceTime);
                    Map<String, Object> date = new LinkedHashMap<String, Object>();
                    date.put("time", noonMillis(inv.invDate));
                    d.put("invDate", date);
                    details.add(d);
                }
            }
            Map<String, Object> r = ok();
            r.put("onlyWinningInv", p.getOrDefault("onlyWinningInv", "N"));
            r.put("details", details);
            return r;
        }
        if ("carrierInvDetail".equals(action)) {
            Invoice inv = find(p.get("invNum"));
            if (inv == null || !cardNo.equals(inv.cardNo) || !cardType.equals(inv.cardType)
                    || !inv.invDate.equals(p.get("invDate"))) {
                return error(CODE_NOT_FOUND, "查無此發票");
            }
            return detailReply(inv);
        }
        return error(CODE_ACTION, "錯誤的查詢種類: " + action);
    }

    // ------------------------------------------------------------------ InvApp (QR, prizes)

    private Map<String, Object> invApp(Map<String, String> p) {
        if (errorCode != 0) return error(errorCode, errorMsg);
        String action = p.get("action");
        if (action == null) return error(CODE_PARAM, "參數錯誤: action");
        if (isEmpty(p.get("version"))) return error(CODE_PARAM, "參數錯誤: version");
        if (isEmpty(p.get("appID"))) return error(CODE_PARAM, "參數錯誤: appID");
        if ("qryInvDetail".equals(action)) {
            for (String key : new String[]{"type", "invNum", "invDate", "invTerm", "randomNumber", "UUID"}) {
                if (isEmpty(p.get(key))) return error(CODE_PARAM, "參數錯誤: " + key);
            }
            if (!isDate(p.get("invDate"))) return error(CODE_PARAM, "參數錯誤: invDate");
            if (!term(p.get("invDate")).equals(p.get("invTerm"))) return error(CODE_PARAM, "參數錯誤: invTerm");
            Invoice inv = find(p.get("invNum"));
            if (inv == null || !inv.invDate.equals(p.get("invDate"))
                    || (inv.randomNumber != null && !inv.randomNumber.equals(p.get("randomNumber")))
                    || (p.get("sellerID") != null && !inv.sellerBan.equals(p.get("sellerID")))) {
                return error(CODE_NOT_FOUND, "查無此發票");
            }
            return detailReply(inv);
        }
        if ("QryWinningList".equals(action)) {
            String term = p.get("invTerm");
            if (isEmpty(term) || !term.matches("\\d{3}(02|04|06|08|10|12)")) return error(CODE_PARAM, "參數錯誤: invTerm");
            Map<String, Object> prize = prizes.get(term);
            if (prize == null) return error(CODE_NOT_FOUND, "查無 " + term + " 期開獎資料");
            Map<String, Object> r = ok();
            r.putAll(prize);
            return r;
        }
        return error(CODE_ACTION, "錯誤的查詢種類: " + action);
    }

    private Map<String, Object> detailReply(Invoice inv) {
        Map<String, Object> r = ok();
        r.put("invNum", inv.invNum);
        r.put("invDate", inv.invDate.replace("/", ""));
        r.put("invPeriod", term(inv.invDate));
        r.put("invStatus", "已確認");
        r.put("sellerName", inv.sellerName);
        r.put("sellerBan", inv.sellerBan);
        r.put("sellerAddress", inv.sellerAddress);
        r.put("invoiceTime", inv.invoiceTime);
        r.put("amount", inv.amount);
        List<Object> details = new ArrayList<Object>();
        for (String[] it : inv.items) {
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("rowNum", String.valueOf(details.size() + 1));
            d.put("description", it[0]);
            d.put("quantity", it[1]);
            d.put("unitPrice", it[2]);
            d.put("amount", it[3]);
            details.add(d);
        }
        r.put("details", details);
        return r;
    }

    // ------------------------------------------------------------------ raw QR upload

    private void handleInvRaw(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "application/json", "{\"error\":\"POST only\"}");
            return;
        }
        String mac = p.get("mac");
        if (isEmpty(p.get("raw")) || mac == null || mac.length() != 5) {
            send(ex, 400, "application/json", "{\"error\":\"raw and mac required\"}");
            return;
        }
        int id;
        synchronized (this) {
            log(ex, p);
            Map<String, String> upload = new LinkedHashMap<String, String>();
            for (String key : new String[]{"raw", "uuid", "agent", "os", "access_token", "mac"}) {
                upload.put(key, p.get(key));
            }
            rawUploads.add(upload);
            id = rawUploads.size();
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("id", id);
        sendJson(ex, r);
    }

    // ------------------------------------------------------------------ barcode application pages

    private void handleForm(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            log(ex, p);
        }
        if (path.endsWith("/apply_form.php")) {
            send(ex, 200, "text/html; charset=utf-8", formPage(p.get("access_token"), null));
        } else if (path.endsWith("/apply_submit.php")) {
            String mobile = p.getOrDefault("mobile", "").trim();
            String email = p.getOrDefault("email", "").trim();
            if (!mobile.matches("09\\d{8}")) {
                send(ex, 200, "text/html; charset=utf-8", formPage(p.get("access_token"), "手機號碼格式錯誤"));
                return;
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                send(ex, 200, "text/html; charset=utf-8", formPage(p.get("access_token"), "Email 格式錯誤"));
                return;
            }
            String barcode, verify;
            synchronized (this) {
                barcode = mobiles.get(mobile);
                if (barcode == null) {
                    do {
                        barcode = "/" + randomChars(CODE39, 7);
                    } while (carriers.containsKey(MOBILE_BARCODE + ":" + barcode));
                    carriers.put(MOBILE_BARCODE + ":" + barcode, randomChars("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6));
                    mobiles.put(mobile, barcode);
                }
                verify = carriers.get(MOBILE_BARCODE + ":" + barcode);
            }
            // The app keeps the values raw (not URL-decoded), so they go into the URL as they are.
            String finish = "http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/einvoice/gateway_finish.php?mobile=" + mobile + "&barcode=" + barcode + "&verifycode=" + verify;
            ex.getResponseHeaders().set("Location", finish);
            send(ex, 302, "text/html; charset=utf-8", "<html><body><a href=\"" + html(finish) + "\">完成</a></body></html>");
        } else if (path.endsWith("/gateway_finish.php")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h3>手機條碼申請完成</h3><p>"
                    + html("手機條碼: " + p.getOrDefault("barcode", "") + "　驗證碼: " + p.getOrDefault("verifycode", ""))
                    + "</p></body></html>");
        } else if (path.endsWith("/redirect_etax.php")) {
            send(ex, 200, "text/html; charset=utf-8",
                    "<html><body><p>此頁代替財政部電子發票整合服務平台的載具申請網站。</p></body></html>");
        } else {
            send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>");
        }
    }

    private String formPage(String token, String error) {
        StringBuilder b = new StringBuilder();
        b.append("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
        b.append("<h3>申請手機條碼</h3>");
        if (error != null) b.append("<p style=\"color:red\">").append(html(error)).append("</p>");
        b.append("<form method=\"get\" action=\"apply_submit.php\">");
        b.append("<input type=\"hidden\" name=\"access_token\" value=\"").append(html(token == null ? "" : token)).append("\">");
        b.append("<p>手機號碼 <input type=\"tel\" name=\"mobile\"></p>");
        b.append("<p>Email <input type=\"email\" name=\"email\"></p>");
        b.append("<p><input type=\"submit\" value=\"申請\"></p></form>");
        b.append("<p><a href=\"redirect_etax.php\">至財政部網站申請</a></p>");
        b.append("</body></html>");
        return b.toString();
    }

    // ------------------------------------------------------------------ helpers

    private Invoice find(String invNum) {
        if (invNum == null) return null;
        for (Invoice inv : invoices) {
            if (inv.invNum.equalsIgnoreCase(invNum)) return inv;
        }
        return null;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("v", "0.3");
        r.put("code", CODE_OK);
        r.put("msg", "執行成功");
        return r;
    }

    private static Map<String, Object> error(int code, String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("v", "0.3");
        r.put("code", code);
        r.put("msg", msg == null ? "" : msg);
        return r;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isDate(String s) {
        if (s == null || !s.matches("\\d{4}/\\d{2}/\\d{2}")) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
        f.setLenient(false);
        try {
            f.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** yyyy/MM/dd → ROC year + even end month of its two-month term, e.g. 2024/03/05 → "11304". */
    private static String term(String date) {
        int year = Integer.parseInt(date.substring(0, 4)) - 1911;
        int month = Integer.parseInt(date.substring(5, 7));
        if (month % 2 == 1) month++;
        return String.format("%03d%02d", year, month);
    }

    /** Noon of that day in this JVM's zone, so the app's own zone formats the same day. */
    private static long noonMillis(String date) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
                Integer.parseInt(date.substring(8, 10)), 12, 0, 0);
        return c.getTimeInMillis();
    }

    private String randomChars(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    private void log(HttpExchange ex, Map<String, String> p) {
        requestLog.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + (p.get("action") == null ? "" : " " + p.get("action")));
    }

    /** Query parameters plus, for a POST, the url-encoded form body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        parseInto(p, ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            parseInto(p, new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void parseInto(Map<String, String> p, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void sendJson(HttpExchange ex, Map<String, Object> body) throws IOException {
        StringBuilder b = new StringBuilder();
        json(b, body);
        send(ex, 200, "application/json; charset=utf-8", b.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static void json(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                json(b, e.getKey());
                b.append(':');
                json(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) b.append(',');
                first = false;
                json(b, o);
            }
            b.append(']');
        } else {
            String s = v.toString();
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        EInvoiceServer s = start(port);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }
}
