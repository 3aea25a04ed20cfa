/*
 * Runs the authentication and authorization filters, plus the resources a test supplies, in Jetty
 * with Jersey on a free localhost port. The database is an H2 file in the given directory. The
 * constructor does its work in order: it redirects user.home, initializes the database, adds the
 * two users, builds the configuration container, Jdbi and DAOs, wires the filters, and only then
 * calls the resources function and starts the server. Tests then talk to the server through send,
 * basic and login. close stops the server and restores user.home, so each instance belongs in a
 * try-with-resources.
 */
package com.welvitro.virtserver.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.config.VirtServerConfigurationContainer;
import com.welvitro.virtserver.db.DatabaseInitializer;
import com.welvitro.virtserver.db.JdbiUtils;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.BlackListDAO;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.users.UserSource;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.security.authentication.AuthenticationFilter;
import com.welvitro.virtserver.security.authentication.TokenHandlerPeriodicallyTask;
import com.welvitro.virtserver.security.impl.FailedAuthenticationTools;
import com.welvitro.virtserver.security.roles.AuthorizationFilter;
import com.welvitro.virtserver.service.PasswordService;

import io.dropwizard.db.DataSourceFactory;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jdbi.v3.core.Jdbi;

/**
 * The login guards and the given resources served over HTTP on localhost, as the server joins
 * them, over an H2 file database made by DatabaseInitializer. Users: "admin" (ADMIN) and "alice",
 * both with password {@link #PASSWORD}.
 */
public final class AuthTestServer implements AutoCloseable {
    /**
     * The one password given to every user that addUser creates.
     */
    public static final String PASSWORD = "Secret12";

    public final VirtServerConfigurationContainer config;
    public final Jdbi jdbi;
    public final FailedAuthenticationTools failedAuthenticationTools;
    public final BlackListDAO blackListDao;
    private final Server server;
    private final URI base;
    private final HttpClient http = HttpClient.newHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Read when the object is created, before the constructor changes the property; close writes
     * it back.
     */
    private final String userHome = System.getProperty("user.home");

    /** Lets the authorization filter see the resource method of the running request. */
    public static class ResourceInfoSource implements ContainerRequestFilter {
        /**
         * Jersey fills this field when the instance is registered. The empty filter method exists
         * only so the object is accepted as a provider.
         */
        @Context
        ResourceInfo resourceInfo;

        @Override
        public void filter(ContainerRequestContext requestContext) {
        }
    }

    /**
     * The resources function is called with this object after config, jdbi,
     * failedAuthenticationTools and blackListDao are set, so the resources it builds can share
     * them with the filters.
     */
    public AuthTestServer(Path dir, Function<AuthTestServer, List<Object>> resources) throws Exception {
        // Changed before any setup step; only close restores it.
        System.setProperty("user.home", dir.toString());
        VirtServerConfiguration configuration = new VirtServerConfiguration();
        DataSourceFactory dataSource = configuration.getDataSourceFactory();
        dataSource.setDriverClass("org.h2.Driver");
        // The database file is named svp-db inside the given directory.
        dataSource.setUrl("jdbc:h2:file:" + dir.resolve("svp-db"));
        String configPath = dir.resolve("virt-server.yml").toString();
        // Creates the schema for the data source set above; the YAML path is passed along but no
        // file is written here.
        DatabaseInitializer.initializeDb(configPath, configuration);
        // The users are added only after the database exists.
        addUser("admin", Role.ADMIN);
        addUser("alice", Role.DEFAULT_USER);

        config = new VirtServerConfigurationContainer(configPath);
        // A lockout timeout of 10 applies to the failed-login tracking shared by the
        // authentication filter and the tests.
        config.setLockoutTimeout(10);
        // Jdbi opens the same H2 file as the initializer, so the DAOs see the users created above.
        jdbi = JdbiUtils.createJdbi(dataSource.getUrl(), dataSource.getUser(), dataSource.getPassword());
        blackListDao = jdbi.onDemand(BlackListDAO.class);
        failedAuthenticationTools = new FailedAuthenticationTools(config, blackListDao);
        UserDAO userDao = jdbi.onDemand(UserDAO.class);

        ResourceInfoSource resourceInfoSource = new ResourceInfoSource();
        // The constructor that takes a Guice Provider and a UserDAO is found by reflection.
        // setAccessible lets newInstance call it whatever its access level.
        Constructor<AuthorizationFilter> authorization = AuthorizationFilter.class
                .getDeclaredConstructor(com.google.inject.Provider.class, UserDAO.class);
        authorization.setAccessible(true);
        // The lambda reads the field on every call, so the authorization filter sees the resource
        // method of the request currently running, not a value fixed at startup.
        com.google.inject.Provider<ResourceInfo> resourceInfo = () -> resourceInfoSource.resourceInfo;

        ResourceConfig resourceConfig = new ResourceConfig()
                .register(JacksonJsonProvider.class)
                .register(resourceInfoSource)
                .register(new AuthenticationFilter(config, failedAuthenticationTools, userDao,
                        new TokenHandlerPeriodicallyTask(config, failedAuthenticationTools), new PasswordService()))
                .register(authorization.newInstance(resourceInfo, userDao));
        // Each object in the returned list is registered alongside the filters.
        resources.apply(this).forEach(resourceConfig::register);

        // Port 0 lets the operating system pick a free port.
        server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
        server.setHandler(context);
        server.start();
        // The real port is read back from the first connector after start, because port 0 only
        // becomes a number once the server is bound.
        base = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    public static void addUser(String login, Role role) {
        // ADMIN users get both DEFAULT_USER and ADMIN; any other role is given alone.
        List<Role> roles = role == Role.ADMIN ? List.of(Role.DEFAULT_USER, Role.ADMIN) : List.of(role);
        // Every user gets PASSWORD, the flag true, empty strings for the three text fields, and
        // the LOCAL source.
        VirtServerUsers.getInstance().addUser(login, PASSWORD, true, roles, "", "", "", UserSource.LOCAL);
    }

    /**
     * Builds a Basic header from login and password joined by a colon and Base64-encoded as UTF-8.
     * For example, basic("admin", PASSWORD) encodes "admin:Secret12".
     */
    public static String basic(String login, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a request as the web client; auth and body may be null. */
    public HttpResponse<String> send(String method, String path, String auth, String json) throws Exception {
        // Uses the client name "Web" as the Client header.
        return send(method, path, auth, json, "Web");
    }

    /** Sends a request with the given Client header, none if null. */
    public HttpResponse<String> send(String method, String path, String auth, String json, String client) throws Exception {
        // A null json sends no body. It also leaves out the Content-Type header further down, and
        // a null auth leaves out Authorization.
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (client != null) {
            request.header("Client", client);
        }
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (auth != null) {
            request.header("Authorization", auth);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public JsonNode json(HttpResponse<String> response) throws Exception {
        return mapper.readTree(response.body());
    }

    /** The login ticket of a successful v3 login. */
    public String login(String login, String password) throws Exception {
        // Any status other than 200 throws AssertionError, so tests can use this as a setup step.
        // The ticket is read from the loginTicket field of the JSON answer.
        HttpResponse<String> response = send("POST", "/api/v3/users/login", null,
                "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}");
        if (response.statusCode() != 200) {
            throw new AssertionError("login of " + login + " answered " + response.statusCode());
        }
        return json(response).get("loginTicket").asText();
    }

    @Override
    public void close() throws Exception {
        // The server is stopped before user.home is restored.
        server.stop();
        System.setProperty("user.home", userHome);
    }
}
