/*
 * Routes by path alone: /ads bodies are parsed, kept and answered from the placement row, /log
 * bodies and /track/ URIs are kept with an empty reply, two file paths return fixed bodies, any
 * other path gets 404 and any exception gives 500.
 */
package com.sigmob.stubs;

import com.sigmob.sdk.base.common.AdTrackEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ad services (not the real ones): the ad server, the file host of the videos and
 * end cards, and the tracking and log endpoints, on 127.0.0.1. Ads are built from the request and
 * stubs/placements.tsv; the files are blank placeholders. It keeps every hit it receives.
 */
public class StubAdServer implements HttpHandler {
    public final List<JSONObject> adRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> trackingHits = Collections.synchronizedList(new ArrayList<String>());
    public final List<JSONObject> points = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final Map<String, String[]> placements = new HashMap<>();
    private final HttpServer server;
    private int served;

    public StubAdServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/placements.tsv"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] fields = line.trim().split("\\s+");
                placements.put(fields[0], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = new byte[0];
        int status = 200;
        try {
            if (path.equals("/ads")) {
                JSONObject request = new JSONObject(body);
                adRequests.add(request);
                answer = answerAd(request).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/log")) {
                points.add(new JSONObject(body));
            } else if (path.startsWith("/track/")) {
                trackingHits.add(exchange.getRequestURI().toString());
            } else if (path.equals("/files/video.mp4")) {
                answer = new byte[4096];
            } else if (path.equals("/files/endcard.html")) {
                answer = "<html><body>Ad</body></html>".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answerAd(JSONObject request) throws Exception {
        String requestId = UUID.randomUUID().toString();
        JSONObject response = new JSONObject().put("request_id", requestId).put("code", 0);
        String[] placement = placements.get(request.getString("placement_id"));
        if (placement != null && !placement[5].equals("0")) {
            return response.put("code", Integer.parseInt(placement[5])).put("error_message", "stand-in server error");
        }
        JSONArray ads = new JSONArray();
        if (placement != null) {
            int number;
            synchronized (this) {
                number = ++served;
            }
            JSONObject tracking = new JSONObject();
            for (AdTrackEvent event : AdTrackEvent.values()) {
                tracking.put(event.name(), new JSONArray().put(getUrl() + "/track/" + event + "?scene=_ADSCENE_&vmd5=_VMD5_&vurl=_VURL_"));
            }
            ads.put(new JSONObject()
                    .put("request_id", requestId)
                    .put("adslot_id", placement[0])
                    .put("crid", "crid-" + number)
                    .put("camp_id", "camp-" + number)
                    .put("ad_type", request.getInt("ad_type"))
                    .put("play_mode", Integer.parseInt(placement[1]))
                    .put("ad_source_channel", placement[2])
                    .put("expired_time", Integer.parseInt(placement[3]))
                    .put("video_url", getUrl() + "/files/" + placement[4])
                    .put("endcard_url", getUrl() + "/files/endcard.html")
                    .put("tracking", tracking));
        }
        return response.put("ads", ads);
    }
}
