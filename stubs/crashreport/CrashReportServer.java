// Stand-in for the crash-report server (https://crashreport.example), which can't be had here:
// a small HTTP server on 127.0.0.1 that takes each POSTed JSON report, keeps it and answers.
// The app is pointed at it with the system property crash_report_url.
package crashreport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportServer {
    private final HttpServer mServer;
    private final BlockingQueue<JSONObject> mReports = new LinkedBlockingQueue<>();

    public CrashReportServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            int status = 405;
            String answer = "{\"ret\":-1}";
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    mReports.add(new JSONObject(body));
                    System.out.println("crash report received: " + body);
                    status = 200;
                    answer = "{\"ret\":0}";
                } catch (JSONException e) {
                    status = 400;
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The next report received, or null when none comes within the timeout. */
    public JSONObject takeReport(long timeoutMillis) throws InterruptedException {
        return mReports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        mServer.stop(0);
    }
}
