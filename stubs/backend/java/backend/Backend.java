/*
 * STAND-IN for the app's backend, which can't be had here: the REST API under /api/ and the
 * socket.io server of the real-time link, on loopback, over the seed data in datos.json (one user,
 * two inventories with their divisions and configuration, and the references of each division).
 * Sessions are bearer tokens handed out by login; counts, new references, starts and pauses
 * change the data in memory, and a changed reference is pushed to its division's channel.
 * Run on its own: java backend.Backend [puertoApi] [puertoSocket]
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class Backend {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Object> datos;
    private final List<Map<String, Object>> referencias;
    /** token de sesión -> usuario */
    private final Map<String, String> sesiones = new ConcurrentHashMap<>();
    /** Peticiones REST recibidas ("GET /api/inventarios"), por orden de llegada. */
    public final List<String> peticiones = Collections.synchronizedList(new ArrayList<String>());
    /** Inicios y pausas de cada división, por orden de llegada. */
    public final List<Map<String, Object>> actividad = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private HttpServer api;
    private SocketIOServer socket;

    public Backend() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("datos.json")) {
            datos = JSON.readValue(in, Map.class);
        }
        referencias = (List<Map<String, Object>>) datos.get("referencias");
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend();
        backend.arrancar(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 3005);
        System.out.println("API " + backend.urlApi() + " socket.io " + backend.urlSocket());
    }

    /** Arranca en puertos libres de loopback. */
    public Backend arrancar() throws IOException {
        return arrancar(puertoLibre(), puertoLibre());
    }

    public Backend arrancar(int puertoApi, int puertoSocket) throws IOException {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", puertoApi), 0);
        api.createContext("/api/", this::atender);
        api.start();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(puertoSocket);
        config.setJsonSupport(new JacksonJsonSupport() {
            @Override
            protected void init(ObjectMapper objectMapper) {
                super.init(objectMapper);
                // Los campos sin valor van como null, igual que en la API REST
                objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
            }
        });
        socket = new SocketIOServer(config);
        registrarEventos();
        socket.start();
        return this;
    }

    public void parar() {
        if (api == null) return;
        api.stop(0);
        socket.stop();
        api = null;
    }

    public String urlApi() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/api/";
    }

    public String urlSocket() {
        return "http://127.0.0.1:" + socket.getConfiguration().getPort();
    }

    /** Las sesiones abiertas dejan de valer, como al caducar. */
    public void caducarSesiones() {
        sesiones.clear();
    }

    public synchronized Map<String, Object> referencia(int id) {
        for (Map<String, Object> referencia : referencias) {
            if (((Number) referencia.get("id")).intValue() == id) return referencia;
        }
        return null;
    }

    private static int puertoLibre() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // ---------------------------------------------------------------- REST

    private static class Respuesta {
        final int code;
        final Object body;

        Respuesta(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Respuesta ok(String clave, Object valor) {
        return new Respuesta(200, mapa(clave, valor));
    }

    private static Respuesta error(int code, String mensaje) {
        return new Respuesta(code, mapa("error", mensaje));
    }

    private static Map<String, Object> mapa(String clave, Object valor) {
        Map<String, Object> mapa = new LinkedHashMap<>();
        mapa.put(clave, valor);
        return mapa;
    }

    private void atender(HttpExchange exchange) throws IOException {
        Respuesta respuesta;
        try {
            respuesta = responder(exchange);
        } catch (Exception e) {
            respuesta = error(400, String.valueOf(e.getMessage()));
        }
        byte[] body = JSON.writeValueAsBytes(respuesta.body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (respuesta.code == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        exchange.sendResponseHeaders(respuesta.code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Respuesta responder(HttpExchange exchange) throws IOException {
        String[] ruta = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String metodo = exchange.getRequestMethod();
        peticiones.add(metodo + " " + exchange.getRequestURI());

        if (ruta[0].equals("login") && metodo.equals("GET")) {
            return login(query.get("username"), query.get("password"));
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String usuario = auth != null && auth.startsWith("Bearer ") ? sesiones.get(auth.substring(7)) : null;
        if (usuario == null) return error(401, "No autorizado");

        Map<String, Object> body = metodo.equals("POST") || metodo.equals("PUT")
                ? JSON.readValue(exchange.getRequestBody(), Map.class) : null;
        int id = ruta.length > 1 ? Integer.parseInt(ruta[1]) : 0;
        switch (metodo + " " + ruta[0]) {
            case "GET checksession":
                return ok("success", usuario);
            case "GET inventarios":
                return ok("inventarios", inventarios());
            case "GET divisiones":
                return divisiones(id);
            case "GET division":
                return division(id);
            case "GET referencias":
                return referencias(id, query.get("desconexiontime"), query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1);
            case "POST referencia":
                return referenciaOError(contar(id, ((Number) body.get("stock")).intValue(), (String) body.get("fechacaducidad")));
            case "POST addreferencia":
                return addReferencia(id, body);
            case "POST iniciardivision":
            case "POST pausardivision":
                registrarActividad(ruta[0], id, usuario, body.get("time"));
                return ok("success", ruta[0]);
            default:
                return error(404, "No existe " + metodo + " " + exchange.getRequestURI().getPath());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String par : raw.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                query.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private Respuesta login(String username, String password) {
        for (Map<String, Object> usuario : (List<Map<String, Object>>) datos.get("usuarios")) {
            if (usuario.get("username").equals(username) && usuario.get("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                sesiones.put(token, username);
                return ok("token", token);
            }
        }
        return error(401, "Usuario o contraseña incorrectos");
    }

    private List<Map<String, Object>> inventarios() {
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Map<String, Object> inventario : (List<Map<String, Object>>) datos.get("inventarios")) {
            Map<String, Object> item = mapa("id", inventario.get("id"));
            item.put("nombre", inventario.get("nombre"));
            lista.add(item);
        }
        return lista;
    }

    private Map<String, Object> inventario(int id) {
        for (Map<String, Object> inventario : (List<Map<String, Object>>) datos.get("inventarios")) {
            if (((Number) inventario.get("id")).intValue() == id) return inventario;
        }
        return null;
    }

    /** El inventario al que pertenece la división. */
    private Map<String, Object> inventarioDeDivision(int division) {
        for (Map<String, Object> inventario : (List<Map<String, Object>>) datos.get("inventarios")) {
            for (Map<String, Object> d : (List<Map<String, Object>>) inventario.get("divisiones")) {
                if (((Number) d.get("id")).intValue() == division) return inventario;
            }
        }
        return null;
    }

    private Respuesta divisiones(int inventarioId) {
        Map<String, Object> inventario = inventario(inventarioId);
        if (inventario == null) return error(404, "No existe el inventario " + inventarioId);
        Map<String, Object> result = mapa("configuracion", inventario.get("configuracion"));
        result.put("divisiones", inventario.get("divisiones"));
        return ok("result", result);
    }

    private synchronized Respuesta division(int divisionId) {
        Map<String, Object> inventario = inventarioDeDivision(divisionId);
        if (inventario == null) return error(404, "No existe la división " + divisionId);
        Map<String, Object> resultado = mapa("inventario", mapa("nombre", inventario.get("nombre")));
        for (Map<String, Object> d : (List<Map<String, Object>>) inventario.get("divisiones")) {
            if (((Number) d.get("id")).intValue() == divisionId) resultado.put("division", d);
        }
        resultado.put("numreferencias", cambiadasDesde(divisionId, null).size());
        return ok("resultado", resultado);
    }

    /**
     * Referencias de la división cambiadas después de desconexiontime ("yyyy-MM-dd_HH:mm:ss"),
     * de la más antigua a la más reciente, para que la última recibida marque la nueva
     * desconexión.
     */
    private synchronized List<Map<String, Object>> cambiadasDesde(int divisionId, String desconexiontime) {
        String desde = desconexiontime == null ? "" : desconexiontime.replace("_", " ");
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Map<String, Object> referencia : referencias) {
            if (((Number) referencia.get("division")).intValue() == divisionId
                    && ((String) referencia.get("updated_at")).compareTo(desde) > 0) {
                lista.add(new LinkedHashMap<>(referencia));
            }
        }
        lista.sort((a, b) -> ((String) a.get("updated_at")).compareTo((String) b.get("updated_at")));
        return lista;
    }

    private Respuesta referencias(int divisionId, String desconexiontime, int page) {
        if (inventarioDeDivision(divisionId) == null) return error(404, "No existe la división " + divisionId);
        List<Map<String, Object>> cambiadas = cambiadasDesde(divisionId, desconexiontime);
        int tamano = ((Number) datos.get("tamanopagina")).intValue();
        int desdeIndice = Math.min((page - 1) * tamano, cambiadas.size());
        Map<String, Object> body = mapa("referencias",
                new ArrayList<>(cambiadas.subList(desdeIndice, Math.min(desdeIndice + tamano, cambiadas.size()))));
        body.put("page", page);
        body.put("totalpages", Math.max(1, (cambiadas.size() + tamano - 1) / tamano));
        return new Respuesta(200, body);
    }

    private Respuesta referenciaOError(Map<String, Object> referencia) {
        return referencia == null ? error(404, "No existe la referencia") : ok("referencia", referencia);
    }

    /**
     * Un recuento suma sus unidades al stock real, marca la referencia como inventariada y guarda
     * la caducidad, si la trae.
     */
    private Map<String, Object> contar(int id, int stock, String fechacaducidad) {
        Map<String, Object> copia;
        synchronized (this) {
            Map<String, Object> referencia = referencia(id);
            if (referencia == null) return null;
            Object stockreal = referencia.get("stockreal");
            referencia.put("stockreal", (stockreal == null ? 0 : ((Number) stockreal).intValue()) + stock);
            referencia.put("estado", 2);
            if (fechacaducidad != null && !fechacaducidad.isEmpty()) {
                referencia.put("caducidadactualizada", fechacaducidad);
            }
            referencia.put("updated_at", ahora());
            copia = new LinkedHashMap<>(referencia);
        }
        publicar(copia);
        return copia;
    }

    private Respuesta addReferencia(int divisionId, Map<String, Object> body) {
        String codigo = (String) body.get("codigo");
        String descripcion = (String) body.get("descripcion");
        if (inventarioDeDivision(divisionId) == null) return error(404, "No existe la división " + divisionId);
        if (codigo == null || codigo.isEmpty() || descripcion == null || descripcion.isEmpty()) {
            return error(400, "Faltan el código o la descripción");
        }
        Map<String, Object> nueva = new LinkedHashMap<>();
        synchronized (this) {
            int id = 0;
            for (Map<String, Object> referencia : referencias) {
                id = Math.max(id, ((Number) referencia.get("id")).intValue());
            }
            nueva.put("id", id + 1);
            nueva.put("division", divisionId);
            nueva.put("codigo", codigo);
            nueva.put("ean", body.get("ean") == null ? "" : body.get("ean"));
            nueva.put("descripcion", descripcion);
            nueva.put("categoria", "");
            nueva.put("laboratorio", "");
            nueva.put("stockesperado", 0);
            nueva.put("stockreal", null);
            nueva.put("estado", 1);
            nueva.put("caducidad", null);
            nueva.put("caducidadactualizada", null);
            nueva.put("updated_at", ahora());
            referencias.add(nueva);
        }
        publicar(nueva);
        return ok("referencia", nueva);
    }

    private void registrarActividad(String accion, int division, String usuario, Object time) {
        Map<String, Object> registro = mapa("accion", accion);
        registro.put("division", division);
        registro.put("usuario", usuario);
        registro.put("time", time);
        actividad.add(registro);
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---------------------------------------------------------------- socket.io

    private void registrarEventos() {
        socket.addEventListener("join-channel", Map.class, (client, data, ack) -> {
            int division = ((Number) data.get("division_id")).intValue();
            client.set("division", division);
            client.joinRoom("division_" + division);
            client.sendEvent("conectadoalcanal", mapa("division_id", division));
        });
        socket.addEventListener("inforeferencias", Map.class, (client, data, ack) -> {
            Integer division = client.get("division");
            if (!sesiones.containsKey(String.valueOf(data.get("token"))) || division == null) {
                client.sendEvent("inforeferencias", mapa("error", "No autorizado"));
                return;
            }
            List<Map<String, Object>> cambiadas = cambiadasDesde(division, (String) data.get("desconexiontime"));
            for (Map<String, Object> referencia : cambiadas) {
                client.sendEvent("inforeferencia", mapa("referencia", referencia));
            }
            client.sendEvent("inforeferencias", mapa("success", cambiadas.size()));
        });
        socket.addEventListener("actualizarreferencia", Map.class, (client, data, ack) -> {
            if (!sesiones.containsKey(String.valueOf(data.get("token")))) {
                client.sendEvent("referenciaactualizada", mapa("error", "No autorizado"));
                return;
            }
            Map<String, Object> referencia = contar(((Number) data.get("id")).intValue(),
                    ((Number) data.get("stock")).intValue(), (String) data.get("fechacaducidad"));
            client.sendEvent("referenciaactualizada", referencia == null ? mapa("error", "No existe la referencia") : mapa("referencia", referencia));
        });
        for (final String evento : new String[]{"iniciarinventario", "pausarinventario"}) {
            socket.addEventListener(evento, Map.class, (client, data, ack) -> {
                String usuario = sesiones.get(String.valueOf(data.get("token")));
                if (usuario != null) {
                    registrarActividad(evento, ((Number) data.get("division")).intValue(), usuario, data.get("time"));
                }
            });
        }
    }

    /** Envía la referencia cambiada al canal de su división. */
    private void publicar(Map<String, Object> referencia) {
        socket.getRoomOperations("division_" + referencia.get("division"))
                .sendEvent("inforeferencia", mapa("referencia", referencia));
    }
}
