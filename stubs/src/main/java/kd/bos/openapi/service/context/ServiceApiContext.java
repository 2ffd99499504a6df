// Stand-in for the platform's OpenAPI context: the current request's headers, set by the host.
package kd.bos.openapi.service.context;

import java.util.Map;

public final class ServiceApiContext {

    private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();

    private ServiceApiContext() {
    }

    public static Request getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(Map<String, String> requestHeaders) {
        REQUEST.set(new Request(requestHeaders));
    }

    public static final class Request {

        private final Map<String, String> requestHeaders;

        private Request(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }
    }
}
