/* Stand-in for the vendor virtualization engine's HttpVirtEngine: runs each HTTP virt on its port with the JDK's HTTP server, answers by method and path with the dispatched mock response, and posts the start, stop, request and response events. */
package com.welvitro.servicev.core.model.http.impl;

import com.eviware.soapui.impl.rest.RestRequestInterface.HttpMethod;
import com.eviware.soapui.impl.rest.mock.RestMockAction;
import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.rest.panels.mock.MockResultMessageExchange;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.core.utils.MachineResourceService;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIHttpVirt;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.SvpPortException;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;
import com.welvitro.servicev.event.SvpOnRequestMessage;
import com.welvitro.servicev.event.SvpOnResponseMessage;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HttpVirtEngine implements SvpEngine {

    private static final Logger LOG = LoggerFactory.getLogger(HttpVirtEngine.class);

    private final ConfigurationContainer configuration;
    private final Set<Runner> runners = ConcurrentHashMap.newKeySet();
    private final HarLog harLog = new HarLog();
    private final AtomicLong lastTimestamp = new AtomicLong();

    @Inject
    public HttpVirtEngine(ConfigurationContainer configuration) {
        this.configuration = configuration;
    }

    @Override
    public VirtRunner prepare(Virt virt) throws SvpException {
        if (!(virt instanceof SoapUIHttpVirt httpVirt)) {
            throw new SvpException("The virtual service " + virt.getName() + " is not an HTTP virtual service");
        }
        int port = httpVirt.getPort();
        if (port <= 0) {
            throw new SvpPortException("The virtual service " + virt.getName() + " has no port set");
        }
        if (!new MachineResourceService().isPortFree(port)) {
            throw new SvpPortException("Port " + port + " is not free");
        }
        return new Runner(httpVirt);
    }

    @Override
    public void run(VirtRunner virtRunner) throws SvpException {
        Runner runner = (Runner) virtRunner;
        runner.start();
        runners.add(runner);
        EventBus.getEventBus().post(new SvpOnVirtStartMessage(runner));
    }

    /** Also for a runner that never ran, so the virt's running flags are cleared. */
    @Override
    public void stop(VirtRunner virtRunner) {
        if (virtRunner == null) {
            return;
        }
        Runner runner = (Runner) virtRunner;
        runner.close();
        runners.remove(runner);
        harLog.finish(runner);
        EventBus.getEventBus().post(new SvpOnVirtStopMessage(runner));
    }

    @Override
    public void subscribe(Object listener) {
        EventBus.getEventBus().register(listener);
    }

    @Override
    public void unsubscribe(Object listener) {
        EventBus.getEventBus().unregister(listener);
    }

    /** Stops every running virt; may be called more than once. */
    public void shutDown() {
        runners.forEach(this::stop);
        harLog.finishAll();
    }

    /** Completes the HAR file of that name, so it can be read or deleted; later exchanges go to a new file. */
    public void rotateHarLogFileByHarLogFileName(String fileName) {
        harLog.finish(fileName);
    }

    /** Milliseconds, made unique so an exchange can be found by its timestamp. */
    private long nextTimestamp() {
        return lastTimestamp.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    private final class Runner implements VirtRunner {

        private final SoapUIHttpVirt virt;
        private HttpServer server;
        private ExecutorService executor;

        Runner(SoapUIHttpVirt virt) {
            this.virt = virt;
        }

        @Override
        public Virt getVirt() {
            return virt;
        }

        @Override
        public synchronized boolean isRunning() {
            return server != null;
        }

        synchronized void start() throws SvpPortException {
            try {
                HttpServer httpServer = HttpServer.create(new InetSocketAddress(virt.getPort()), 0);
                httpServer.createContext("/", this::handle);
                executor = Executors.newCachedThreadPool();
                httpServer.setExecutor(executor);
                httpServer.start();
                server = httpServer;
            } catch (IOException e) {
                throw new SvpPortException("Could not listen on port " + virt.getPort(), e);
            }
        }

        synchronized void close() {
            if (server != null) {
                server.stop(0);
                executor.shutdownNow();
                server = null;
            }
        }

        private void handle(HttpExchange exchange) throws IOException {
            try (exchange) {
                long started = System.currentTimeMillis();
                String requestContent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                EventBus.getEventBus().post(new SvpOnRequestMessage(this));

                HttpVirtResponse response = answer(exchange);
                int delay = virt.getGenericMockService().getConfig().getResponseDelay();
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                MockResultMessageExchange result = new MockResultMessageExchange(nextTimestamp(), System.currentTimeMillis() - started,
                        exchange.getRequestMethod(), exchange.getRequestURI().toString(), new TreeMap<>(exchange.getRequestHeaders()),
                        requestContent, response);
                EventBus.getEventBus().post(new SvpOnResponseMessage(this, result, null, Collections.emptyList()));
                if (configuration.isHarLogEnabled()) {
                    harLog.append(this, virt.getName(), result, configuration.usingPrettyPrint());
                }
                send(exchange, response);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException | IOException e) {
                LOG.warn("Virtual service {} failed to answer {}: {}", virt.getName(), exchange.getRequestURI(), e.getMessage());
                throw e;
            }
        }

        /** The mock response for the request; an automatic answer to OPTIONS; 404 when no action fits. */
        private HttpVirtResponse answer(HttpExchange exchange) {
            RestMockService mockService = virt.getGenericMockService();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            RestMockAction action = mockService.findMockAction(method, path);
            if (mockService.getConfig().isCorsEnabled()) {
                headers.put("Access-Control-Allow-Origin", List.of("*"));
            }
            if (action == null && "OPTIONS".equals(method) && (mockService.getConfig().isAutoOptions() || mockService.getConfig().isCorsEnabled())) {
                Set<HttpMethod> allowed = mockService.getAllowedMethods(path);
                if (!allowed.isEmpty()) {
                    String methods = allowed.stream().map(Enum::name).collect(Collectors.joining(", "));
                    headers.put("Allow", List.of(methods));
                    if (mockService.getConfig().isCorsEnabled()) {
                        headers.put("Access-Control-Allow-Methods", List.of(methods));
                        String requested = exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers");
                        headers.put("Access-Control-Allow-Headers", List.of(requested == null ? "*" : requested));
                    }
                    return new HttpVirtResponse(200, null, headers, "");
                }
            }
            if (action == null) {
                return new HttpVirtResponse(404, "text/plain", headers, "No mock action answers " + method + " " + path);
            }
            RestMockResponse response = action.dispatch(name -> {
                List<String> values = exchange.getRequestHeaders().get(name);
                return values == null ? null : String.join(", ", values);
            });
            if (response == null) {
                return new HttpVirtResponse(500, "text/plain", headers, "The mock action " + method + " " + path + " has no response");
            }
            response.getHeaders().forEach(headers::put);
            return new HttpVirtResponse(response.getResponseHttpStatus(), response.getContentType(), headers, response.getResponseContent());
        }

        private void send(HttpExchange exchange, HttpVirtResponse response) throws IOException {
            response.getHeaders().forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
            if (response.getContentType() != null && !response.getContentType().isEmpty()) {
                exchange.getResponseHeaders().set("Content-Type", response.getContentType());
            }
            byte[] body = response.getContent().getBytes(StandardCharsets.UTF_8);
            boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod())
                    || response.getStatusCode() == 204 || response.getStatusCode() == 304;
            exchange.sendResponseHeaders(response.getStatusCode(), noBody ? -1 : body.length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }
}
