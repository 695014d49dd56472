// Stand-in for the app's backend server (the "mobile/..." JSON web service the driver app calls):
// a small loopback HTTP test double with in-memory state seeded from seed.json, not the real service.
package com.belrolix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's proxy-style GET requests (e.g. {@code GET http://host/mobile/inicio/?imei=...}) with a
 * JSON array holding one object. All answers are computed from the state, and the calls change the state.
 */
public final class BackendStandIn {

    /** Ride states; the index is the number the app sees as data_carrera.estado. */
    private static final String[] RIDE_STATES =
            {"", "asignada", "curso_cliente", "curso_destino", "terminada", "rechazada", "cancelada"};
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private interface Call {
        JSONObject answer(String imei, JSONObject device, Map<String, String> q) throws JSONException;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Call> calls = new HashMap<>();
    private final double version;
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONArray> histories = new HashMap<>();
    private final TreeMap<Integer, JSONObject> rides = new TreeMap<>();
    private final TreeMap<Integer, JSONObject> offers = new TreeMap<>();
    private final Map<String, JSONArray> conversations = new HashMap<>();

    public static BackendStandIn start(int port, String seedPath) throws IOException {
        BackendStandIn b = new BackendStandIn(port, Files.readString(Path.of(seedPath), StandardCharsets.UTF_8));
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized JSONObject device(String imei) {
        JSONObject d = devices.get(imei);
        return d == null ? null : copy(d);
    }

    public synchronized JSONObject ride(int id) {
        JSONObject r = rides.get(id);
        return r == null ? null : copy(r);
    }

    private BackendStandIn(int port, String seedText) throws IOException {
        try {
            JSONObject seed = new JSONObject(seedText);
            version = seed.getDouble("version");
            JSONArray ds = array(seed, "devices");
            for (int i = 0; i < ds.length(); i++) {
                JSONObject d = ds.getJSONObject(i);
                String imei = d.getString("imei");
                devices.put(imei, new JSONObject()
                        .put("imei", imei)
                        .put("estado", d.optInt("estado", 2))
                        .put("gcmcode", d.optString("gcmcode"))
                        .put("ubicacion", d.optString("ubicacion"))
                        .put("datos_unidad", strings(d.getJSONObject("datos_unidad")))
                        .put("taximetro", strings(d.getJSONObject("taximetro")))
                        .put("mensajes", rows(array(d, "mensajes"))));
                histories.put(imei, rows(array(d, "historial")));
            }
            JSONArray rs = array(seed, "rides");
            for (int i = 0; i < rs.length(); i++) {
                JSONObject r = copy(rs.getJSONObject(i));
                r.put("tipo", r.optInt("tipo", 1)).put("estado", r.optString("estado", "asignada"));
                rides.put(r.getInt("id_carrera"), r);
            }
            JSONArray os = array(seed, "offers");
            for (int i = 0; i < os.length(); i++) {
                JSONObject o = copy(os.getJSONObject(i));
                offers.put(o.getInt("id"), o);
            }
            JSONArray cs = array(seed, "conversaciones");
            for (int i = 0; i < cs.length(); i++) {
                JSONObject c = cs.getJSONObject(i);
                conversations.put(c.getString("imei") + "|" + c.getString("idcliente"), rows(array(c, "mensajes")));
            }
        } catch (JSONException e) {
            throw new IOException("bad seed data: " + e.getMessage(), e);
        }
        calls.put("inicio", this::inicio);
        calls.put("actualizar_ubicacion", this::actualizarUbicacion);
        calls.put("actualizar_estado", (imei, dev, q) -> status(1));
        calls.put("actualizar_mensajes", this::actualizarMensajes);
        calls.put("carrera_asignada", this::carreraAsignada);
        calls.put("gestionar_curso_destino", this::gestionarCursoDestino);
        calls.put("terminar_carrera", this::terminarCarrera);
        calls.put("ofertas", this::ofertas);
        calls.put("aceptar_oferta", this::aceptarOferta);
        calls.put("historial", this::historial);
        calls.put("clientesmensaje", this::clientesMensaje);
        calls.put("grabarusuariogoogle", (imei, dev, q) -> {
            dev.put("gcmcode", q.getOrDefault("gcmcode", ""));
            return status(1);
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String name = path.startsWith("mobile/") ? path.substring("mobile/".length()) : "";
            Call call = calls.get(name);
            if (call == null) {
                code = 404;
                body = "{\"error\":\"not found\"}";
            } else {
                body = new JSONArray().put(answer(name, call, query(ex.getRequestURI().getRawQuery()))).toString();
            }
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Every call is device-scoped: an unknown IMEI is refused with status 2 (plus the version for inicio). */
    private synchronized JSONObject answer(String name, Call call, Map<String, String> q) throws JSONException {
        String imei = q.getOrDefault("imei", "");
        JSONObject dev = devices.get(imei);
        if (dev == null) {
            JSONObject r = status(2);
            return name.equals("inicio") ? r.put("version", version) : r;
        }
        String where = q.getOrDefault("ubicacion", "");
        if (!where.isEmpty()) dev.put("ubicacion", where);
        if (q.containsKey("estado") && name.startsWith("actualizar_")) {
            dev.put("estado", intOf(q.get("estado"), dev.optInt("estado")));
        }
        return call.answer(imei, dev, q);
    }

    // ---- the calls ----

    private JSONObject inicio(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        JSONArray dispatch = new JSONArray();
        JSONArray all = dev.getJSONArray("mensajes");
        for (int i = 0; i < all.length(); i++) {
            if ("1".equals(all.getJSONObject(i).optString("owner"))) dispatch.put(copy(all.getJSONObject(i)));
        }
        return status(1).put("version", version)
                .put("gcmcode", dev.optString("gcmcode"))
                .put("estado", dev.optInt("estado"))
                .put("datos_unidad", copy(dev.getJSONObject("datos_unidad")))
                .put("taximetro", copy(dev.getJSONObject("taximetro")))
                .put("mensajes", dispatch);
    }

    private JSONObject actualizarUbicacion(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        JSONObject r = status(1);
        if (dev.optInt("estado") != 1) return r;
        for (JSONObject ride : rides.values()) {
            if (imei.equals(ride.optString("imei")) && !ride.has("respuesta") && is(ride, "asignada")) {
                return r.put("carrera", new JSONObject()
                        .put("id_carrera", String.valueOf(ride.getInt("id_carrera")))
                        .put("cliente", ride.optString("cliente"))
                        .put("direccion", ride.optString("direccion"))
                        .put("ubicacion", ride.optString("ubicacion"))
                        .put("movil", ride.optString("movil")));
            }
        }
        return r;
    }

    private JSONObject actualizarMensajes(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        JSONArray msgs = dev.getJSONArray("mensajes");
        String text = q.getOrDefault("mensaje", "");
        if (!text.isEmpty()) msgs.put(message("0", text));
        return status(1).put("mensajes", copy(msgs));
    }

    private JSONObject carreraAsignada(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        int id = intOf(q.get("id"), 0);
        JSONObject ride = rides.get(id);
        if (ride == null) {
            return status(3).put("data_carrera", new JSONObject()
                    .put("id_carrera", String.valueOf(id)).put("idcliente", "0").put("cliente", "")
                    .put("cliente_reservas", "0").put("direccion", "").put("ubicacion", "")
                    .put("tipo", "0").put("estado", "0"));
        }
        int st;
        if (!imei.equals(ride.optString("imei"))) {
            st = 4;
        } else if (is(ride, "cancelada")) {
            st = 3;
        } else if (intOf(q.get("respuesta"), 1) == 0) {
            ride.put("respuesta", 0).put("estado", "rechazada").put("respondida", now());
            st = 1;
        } else if (ride.optInt("respuesta", -1) == 1) {
            st = 5;
        } else {
            ride.put("respuesta", 1).put("estado", "curso_cliente").put("respondida", now());
            st = 1;
        }
        return status(st).put("data_carrera", new JSONObject()
                .put("id_carrera", String.valueOf(id))
                .put("idcliente", ride.optString("idcliente", "0"))
                .put("cliente", ride.optString("cliente"))
                .put("cliente_reservas", ride.optString("cliente_reservas", "0"))
                .put("direccion", ride.optString("direccion"))
                .put("ubicacion", ride.optString("ubicacion"))
                .put("tipo", String.valueOf(ride.optInt("tipo")))
                .put("estado", String.valueOf(stateNumber(ride))));
    }

    private JSONObject gestionarCursoDestino(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        int id = intOf(q.get("id"), -1);
        if (id == 0) {
            int newId = Math.max(rides.isEmpty() ? 0 : rides.lastKey(), offers.isEmpty() ? 0 : offers.lastKey()) + 1;
            rides.put(newId, new JSONObject()
                    .put("id_carrera", newId).put("imei", imei).put("tipo", 2)
                    .put("idcliente", "0").put("cliente", "No cliente").put("cliente_reservas", "0")
                    .put("direccion", "").put("ubicacion", q.getOrDefault("ubicacion", "")).put("movil", "")
                    .put("respuesta", 1).put("estado", "curso_destino").put("respondida", now()));
            return status(1).put("new_id_carrera", newId);
        }
        JSONObject ride = rides.get(id);
        if (ride == null || is(ride, "cancelada") || is(ride, "terminada")) return status(3).put("new_id_carrera", 0);
        if (!imei.equals(ride.optString("imei"))) return status(4).put("new_id_carrera", 0);
        ride.put("estado", "curso_destino").put("tipo_curso", q.getOrDefault("tipo", "")).put("en_destino", now());
        return status(1).put("new_id_carrera", 0);
    }

    private JSONObject terminarCarrera(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        JSONObject ride = rides.get(intOf(q.get("id"), 0));
        if (ride == null || is(ride, "terminada") || is(ride, "cancelada")) return status(3);
        if (!imei.equals(ride.optString("imei"))) return status(4);
        String when = now();
        ride.put("estado", "terminada").put("terminada", when)
                .put("costo", q.getOrDefault("costo", "0")).put("kms", q.getOrDefault("kms", "0"))
                .put("tipo_cobro", q.getOrDefault("tipo_cobro", "")).put("tipo_medicion", q.getOrDefault("tipo_medicion", ""))
                .put("voucher", q.getOrDefault("voucher", ""));
        if (q.containsKey("tarjeta")) ride.put("tarjeta", q.get("tarjeta"));
        histories.computeIfAbsent(imei, k -> new JSONArray()).put(new JSONObject()
                .put("id", String.valueOf(ride.getInt("id_carrera")))
                .put("tipo", String.valueOf(ride.optInt("tipo")))
                .put("fecha", when)
                .put("costo", ride.getString("costo"))
                .put("kms", ride.getString("kms"))
                .put("estado", "1"));
        dev.put("estado", 1);
        return status(1);
    }

    private JSONObject ofertas(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        JSONArray open = new JSONArray();
        for (Map.Entry<Integer, JSONObject> e : offers.entrySet()) {
            if (!e.getValue().has("tomada_por")) {
                open.put(new JSONObject().put("id", String.valueOf(e.getKey())).put("zona", e.getValue().optString("zona")));
            }
        }
        return status(1).put("ofertas", open);
    }

    private JSONObject aceptarOferta(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        int id = intOf(q.get("id"), 0);
        JSONObject offer = offers.get(id);
        if (offer == null) return status(3);
        if (offer.has("tomada_por")) return status(4);
        offer.put("tomada_por", imei).put("tomada", now());
        JSONObject ride = new JSONObject().put("id_carrera", id).put("imei", imei)
                .put("tipo", offer.optInt("tipo", 1)).put("estado", "asignada");
        for (String key : new String[] {"idcliente", "cliente_reservas"}) ride.put(key, offer.optString(key, "0"));
        for (String key : new String[] {"cliente", "direccion", "ubicacion", "movil"}) ride.put(key, offer.optString(key));
        rides.put(id, ride);
        return status(1);
    }

    private JSONObject historial(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        JSONArray day = new JSONArray();
        int[] wanted = ymd(q.getOrDefault("fecha", ""));
        JSONArray all = histories.get(imei);
        for (int i = 0; wanted != null && all != null && i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            int[] at = ymd(row.optString("fecha").split(" ")[0]);
            if (at != null && at[0] == wanted[0] && at[1] == wanted[1] && at[2] == wanted[2]) day.put(copy(row));
        }
        return status(1).put("data_history", day);
    }

    private JSONObject clientesMensaje(String imei, JSONObject dev, Map<String, String> q) throws JSONException {
        JSONArray talk = conversations.computeIfAbsent(imei + "|" + q.getOrDefault("idcliente", ""), k -> new JSONArray());
        String text = q.getOrDefault("message", "");
        if (!text.isEmpty()) talk.put(message("2", text));
        return status(1).put("mensajes", copy(talk));
    }

    // ---- helpers ----

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject message(String owner, String text) throws JSONException {
        return new JSONObject().put("owner", owner).put("leido", "0").put("fecha", now()).put("mensaje", text);
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    private static boolean is(JSONObject ride, String state) {
        return state.equals(ride.optString("estado"));
    }

    private static int stateNumber(JSONObject ride) {
        for (int i = 1; i < RIDE_STATES.length; i++) if (is(ride, RIDE_STATES[i])) return i;
        return 0;
    }

    private static int intOf(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Parses "Y-M-D" (zero padding optional) into three numbers, or null. */
    private static int[] ymd(String date) {
        String[] p = date.trim().split("-");
        if (p.length != 3) return null;
        int[] r = {intOf(p[0], -1), intOf(p[1], -1), intOf(p[2], -1)};
        return r[0] < 0 || r[1] < 0 || r[2] < 0 ? null : r;
    }

    private static JSONArray array(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** A copy of o with every value as a string. */
    private static JSONObject strings(JSONObject o) throws JSONException {
        JSONObject r = new JSONObject();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            r.put(key, o.optString(key));
        }
        return r;
    }

    private static JSONArray rows(JSONArray a) throws JSONException {
        JSONArray r = new JSONArray();
        for (int i = 0; i < a.length(); i++) r.put(strings(a.getJSONObject(i)));
        return r;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
