/*
 * Stand-in for the platform's OpenAPI gateway, and the program's start: a small HTTP host on
 * 127.0.0.1 that loads the in-memory store, creates the three controllers and serves each mapped
 * method at its @ApiMapping value plus its @ApiGetMapping or @ApiPostMapping value. String
 * parameters are bound by their Java names from the query string and, for POST, a form body.
 * Before each call it sets RequestContext to the data file's proxy user and ServiceApiContext's
 * request headers, names lowercased. System properties: openapi.port (8080) and openapi.data
 * (stubs/data.json).
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.hr.hrcs.webapi.basedata.BasedataQueryController;
import kd.hr.hrcs.webapi.basedata.UserController;
import kd.hr.hrcs.webapi.esign.HRESignCallBackController;

public final class OpenApiHost implements HttpHandler {

    private static final Log log = LogFactory.getLog(OpenApiHost.class);

    /** "GET /openapi/base/getUserInfo" and the like, to the controller method */
    private final Map<String, Method> routes = new HashMap<>();
    private final Map<Class<?>, Object> controllers = new HashMap<>();

    private OpenApiHost() {
        for (Object controller : new Object[]{new BasedataQueryController(), new UserController(),
                new HRESignCallBackController()}) {
            controllers.put(controller.getClass(), controller);
            String basePath = controller.getClass().getAnnotation(ApiMapping.class).value();
            for (Method method : controller.getClass().getMethods()) {
                ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (get != null) {
                    routes.put("GET " + basePath + get.value(), method);
                }
                if (post != null) {
                    routes.put("POST " + basePath + post.value(), method);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("openapi.port", 8080),
                System.getProperty("openapi.data", "stubs/data.json"));
        log.info("OpenAPI host serving on http://127.0.0.1:{}", server.getAddress().getPort());
    }

    /** Loads the data file and serves on the loopback port given (0: a free one). */
    public static HttpServer start(int port, String dataFile) throws IOException {
        MemoryStore.load(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new OpenApiHost());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Method method = routes.get(route);
            if (method == null) {
                code = 404;
                body = "no API at " + route;
            } else {
                body = invoke(method, exchange);
            }
        } catch (Exception e) {
            log.error("OpenAPI host call failed", e);
            code = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String invoke(Method method, HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        putForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && contentType != null
                && contentType.startsWith("application/x-www-form-urlencoded")) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))) {
                putForm(reader.lines().collect(Collectors.joining("\n")), params);
            }
        }
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
        }
        ServiceApiContext.setRequest(headers);
        RequestContext.set(new RequestContext(MemoryStore.get().getProxyUserId()));

        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            args[i] = params.get(parameters[i].getName());
        }
        CustomApiResult<?> result = (CustomApiResult<?>) method.invoke(controllers.get(method.getDeclaringClass()), args);
        boolean rawBody = ((AnnotatedParameterizedType) method.getAnnotatedReturnType())
                .getAnnotatedActualTypeArguments()[0].isAnnotationPresent(ApiResponseBody.class);
        return rawBody ? (String) result.getData() : SerializationUtils.toJsonString(result);
    }

    private static void putForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
