/*
 * Stand-in for the app's web service at http://sar-service.example/ and https://sar-service.example/,
 * which can't be had here: a small working replacement on the JDK's HTTP and HTTPS servers behind
 * one proxy port, so the app reaches it through the JVM settings http.proxyHost, http.proxyPort,
 * https.proxyHost and https.proxyPort. A request whose target is a full URL goes to the HTTP
 * server; a CONNECT is tunnelled to the HTTPS server, whose key and certificate for
 * sar-service.example keytool makes once in KEYS (password PASSWORD), the JVM's
 * javax.net.ssl.trustStore for the app.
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
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SarService {

    private final List<String[]> models = new ArrayList<String[]>();
    private final Map<String, String> signedIn = new ConcurrentHashMap<String, String>();

    public static final File KEYS = new File("target/sar-service.p12");
    public static final String PASSWORD = "sar-service";

    private final ServerSocket proxy;
    private final HttpServer http;
    private final HttpsServer https;

    /**
     * Starts the service on the loopback address; port 0 takes a free one.
     */
    public static SarService start(int port, File csv) throws Exception {
        return new SarService(csv, port);
    }

    private SarService(File csv, int port) throws Exception {
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                models.add((line + ",,").split(",", -1));
            }
        }

        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                SarService.this.handle(exchange);
            }
        };
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", handler);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", handler);
        https.start();
        proxy = new ServerSocket(port, 50, loopback);
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = proxy.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    relay(client);
                                } catch (IOException failed) {
                                    failed.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (IOException closed) {
                    // stop() closed the proxy
                }
            }
        });
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SarService service = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/sar_values.csv"));
        System.out.println("SAR service on 127.0.0.1:" + service.getPort());
    }

    /**
     * The server's TLS context, from KEYS, which keytool makes first when it is missing.
     */
    private static SSLContext tls() throws Exception {
        if (!KEYS.exists()) {
            KEYS.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "sar-service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=sar-service.example", "-ext", "SAN=dns:sar-service.example", "-storetype", "PKCS12",
                    "-keystore", KEYS.getPath(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEYS);
        keys.load(in, PASSWORD.toCharArray());
        in.close();
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Reads a client's request head, then joins the client to the HTTPS server for a CONNECT, or
     * to the HTTP server with the head passed on, and copies both ways until either side ends.
     */
    private void relay(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b, last = 0; last != 0x0d0a0d0a && (b = in.read()) != -1; last = last << 8 | b) {
            head.write(b);
        }
        boolean connect = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
        InetSocketAddress target = (connect ? https : http).getAddress();
        Socket server = new Socket(target.getAddress(), target.getPort());
        if (connect) {
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            server.getOutputStream().write(head.toByteArray());
        }
        daemon(copy(client, server));
        copy(server, client).run();
    }

    private static Runnable copy(final Socket from, final Socket to) {
        return new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    InputStream in = from.getInputStream();
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        to.getOutputStream().write(buffer, 0, read);
                    }
                } catch (IOException ended) {
                    // either side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        };
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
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
