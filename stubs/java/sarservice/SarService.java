/*
 * Stand-in for the app's web service at http://sar-service.example/, which can't be had here: a
 * small working replacement on the JDK's HTTP server. It answers requests whose target is a full
 * URL, so the app reaches it through the JVM settings http.proxyHost and http.proxyPort.
 *   POST /login.php   name, avatar, email_address, imei: "success", or "logout" when that email is
 *                     signed in from another imei
 *   POST /logout.php  email_address: ends that sign-in
 *   POST /get_sar.php model_number: {"data":[{"sar_value":"..."}]} for the first model that
 *                     matches it case-insensitively, {"data":[]} when none does
 *   GET  /get_sar.php an HTML table: a header row, then model, SAR and fallback SAR a row
 * The models come from a CSV file (stubs/sar_values.csv) with a header line.
 * Run: java -cp target/classes sarservice.SarService PORT [CSV]
 */
package sarservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SarService {

    private final List<String[]> models = new ArrayList<String[]>();
    private final Map<String, String> signedIn = new ConcurrentHashMap<String, String>();

    SarService(File csv) throws IOException {
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                models.add((line + ",,").split(",", -1));
            }
        }
    }

    /**
     * Starts the service on the loopback address; port 0 takes a free one.
     */
    public static HttpServer start(int port, File csv) throws IOException {
        final SarService service = new SarService(csv);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                service.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/sar_values.csv"));
        System.out.println("SAR service on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange);
        String reply;
        String type = "text/plain";
        int status = 200;
        if (path.equals("/login.php")) {
            String email = form.get("email_address");
            String imei = String.valueOf(form.get("imei"));
            String known = signedIn.putIfAbsent(email, imei);
            reply = known == null || known.equals(imei) ? "success" : "logout";
        } else if (path.equals("/logout.php")) {
            signedIn.remove(form.get("email_address"));
            reply = "success";
        } else if (path.equals("/get_sar.php") && exchange.getRequestMethod().equals("GET")) {
            reply = sarTable();
            type = "text/html";
        } else if (path.equals("/get_sar.php")) {
            reply = sarJson(form.get("model_number"));
            type = "application/json";
        } else {
            status = 404;
            reply = "not found";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String sarJson(String modelNumber) {
        for (String[] model : models) {
            if (model[0].equalsIgnoreCase(modelNumber)) {
                String sar = model[1].isEmpty() ? model[2] : model[1];
                return "{\"data\":[{\"sar_value\":\"" + sar.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]}";
            }
        }
        return "{\"data\":[]}";
    }

    private String sarTable() {
        StringBuilder html = new StringBuilder("<html><body><table><tr><th>Model</th><th>SAR</th><th>Fallback SAR</th></tr>");
        for (String[] model : models) {
            html.append("<tr>");
            for (int i = 0; i < 3; i++) {
                html.append("<td>").append(model[i].replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }
}
