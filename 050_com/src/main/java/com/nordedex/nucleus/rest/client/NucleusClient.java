/*
 * Builds one entry point for the Nucleus REST API by turning a NucleusClientConfig, plus system
 * property overrides, into a JAX-RS client wrapped in an ApiClient; each API accessor hands out a
 * new object over that shared ApiClient. A request filter and a response filter share the apiKey
 * and authToken references, so a token the server returns is stored and sent on each later call
 * until logout clears it. Logout clears the token and closes the HTTP client even if the call
 * fails, so the instance cannot be used afterwards. A process-wide default instance can also be
 * stored and fetched.
 */
package com.nordedex.nucleus.rest.client;

import com.nordedex.nucleus.rest.client.internal.ApiClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.CredentialsLoginRequest;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.CurrentUserInfoResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.GenericType;

import org.glassfish.jersey.logging.LoggingFeature;

public class NucleusClient {
    private static final String AUTH_TOKEN_HEADER = "X-Auth-Token";

    private static final String CSRF_HEADER = "X-Nordedex-CSRF-Protection";
    private static final String API_KEY_HEADER = "X-Api-Key";
    /**
     * AtomicReferences let the filters, running on whichever thread sends a request, see the
     * latest value a caller has set.
     */
    private final AtomicReference<String> apiKey = new AtomicReference<>();
    private final AtomicReference<String> authToken = new AtomicReference<>();

    /**
     * Null until setDefaultClient is called; getDefaultClient reports that state as an empty
     * Optional.
     */
    private static final AtomicReference<NucleusClient> defaultClient = new AtomicReference<>();
    public static Optional<NucleusClient> getDefaultClient() {
        return Optional.ofNullable(defaultClient.get());
    }
    public static void setDefaultClient(NucleusClient client) {
        defaultClient.set(client);
    }

    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * The ".net" logger carries only request and response traffic, so its level is separate from
     * the class logger; FULL logging sets it to ALL.
     */
    private final Logger netLogger = Logger.getLogger(getClass().getName() + ".net");

    private static final String POST = "POST";
    private final ApiClient apiClient;

    public NucleusClient(NucleusClientConfig config) throws URISyntaxException {
        String url = config.serverUrl.replaceAll("/+$", "");
        String contextRoot = new URI(url).getPath();
        // Matches the folder children search endpoint under the context root; BRIEF logging uses
        // it to pick out poll requests.
        Pattern searchFilesPattern = Pattern.compile(contextRoot + "/api/nucleus/v2/folders/[^/]+/children/search.*");

        ClientBuilder clientBuilder = ClientBuilder.newBuilder().withConfig(config);

        // This Jersey property lets the HttpURLConnection connector send methods that class does
        // not accept by itself, such as PATCH.
        clientBuilder.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);

        // Allowing invalid certificates makes every hostname pass verification; a supplied context
        // is used if present, otherwise the accept-all context from createNonValidatingSslContext.
        if (config.sslContext != null || config.invalidSslCertificates) {
            if (config.invalidSslCertificates) {
                clientBuilder.hostnameVerifier((hostname, sslSession) -> true);
            }
            clientBuilder.sslContext(config.sslContext != null ? config.sslContext : createNonValidatingSslContext());
        }

        // Reads the key and token when each request is sent, so setting either later affects later
        // calls without rebuilding the client; the CSRF header is added every time.
        clientBuilder.register((ClientRequestFilter)requestContext -> {
            //If we have both an API key and auth token only use the key.
            String apiKey = getApiKey();
            String authToken = getAuthToken();
            if (apiKey != null){
               requestContext.getHeaders().putSingle(API_KEY_HEADER, apiKey);
            } else if(authToken != null) {
                requestContext.getHeaders().putSingle(AUTH_TOKEN_HEADER, authToken);
            }
            requestContext.getHeaders().putSingle(CSRF_HEADER, "active");
        });
        // After login the server's token header is stored here, and any later response carrying a
        // token replaces it; nothing is captured while an API key is set.
        clientBuilder.register((ClientResponseFilter)(requestContext, responseContext) -> {
            if (getApiKey() == null) {
                String responseToken = responseContext.getHeaderString(AUTH_TOKEN_HEADER);
                if (responseToken != null) {
                    logger.fine("Auth token received");
                    setAuthToken(responseToken);
                }
            }
        });

        // A system property overrides the config, case-insensitively: "brief" gives BRIEF, while
        // an unknown name makes valueOf throw IllegalArgumentException out of the constructor.
        NucleusClientConfig.LoggingType loggingType = Optional.ofNullable(System.getProperty("nucleus.rest.client.logging"))
                .map(String::toUpperCase)
                .map(NucleusClientConfig.LoggingType::valueOf)
                .orElse(config.loggingType);
        // Any value other than "true", ignoring case, parses to false.
        final boolean logPolls = Optional.ofNullable(System.getProperty("nucleus.rest.client.logging.poll"))
                .map(Boolean::parseBoolean).orElse(config.logPollRequests);
        switch (loggingType) {
            case OFF:
                break;
            case BRIEF:
                // Every non-POST request and every POST other than a search is logged; a POST to
                // "/ctx/api/nucleus/v2/folders/abc/children/search" is logged only when logPolls
                // is true.
                Function<ClientRequestContext, Boolean> logThisRequest = (requestContext) -> {
                    if (!requestContext.getMethod().equals(POST)) {
                        return true;
                    }
                    Matcher searchFilesMatcher = searchFilesPattern.matcher(requestContext.getUri().getPath());
                    if (searchFilesMatcher.matches()) {
                        return logPolls;
                    }
                    return true;
                };
                // With priority Integer.MAX_VALUE this request filter sorts after lower-priority
                // request filters, so the log line reflects their changes.
                clientBuilder.register((ClientRequestFilter)requestContext -> {
                    if (netLogger.isLoggable(Level.INFO) && logThisRequest.apply(requestContext)) {
                        // Falls back to "no_request_id" so request and response lines still pair
                        // up in form when the header is absent.
                        String requestId = Optional.ofNullable(requestContext.getHeaderString("X-Nordedex-Request-ID"))
                                .orElse("no_request_id");
                        netLogger.info(requestId + " > " + requestContext.getMethod() + " " + requestContext.getUri().toASCIIString());
                    }
                }, Integer.MAX_VALUE);
                clientBuilder.register((ClientResponseFilter)(requestContext, responseContext) -> {
                    if (netLogger.isLoggable(Level.INFO) && logThisRequest.apply(requestContext)) {
                        String requestId = Optional.ofNullable(requestContext.getHeaderString("X-Nordedex-Request-ID"))
                                .orElse("no_request_id");
                        netLogger.info(requestId + " < " + responseContext.getStatus());
                    }
                }, Integer.MAX_VALUE);
                break;
            case FULL:
                // Integer.getInteger returns null for a missing or non-numeric property, in which
                // case the config value, 8192 by default, is the payload cap.
                int entitySize = Optional.ofNullable(Integer.getInteger("nucleus.rest.client.logging.max.entity.size"))
                        .orElse(config.loggingMaxEntitySize);
                clientBuilder.register(new LoggingFeature(netLogger, Level.INFO, LoggingFeature.Verbosity.PAYLOAD_ANY, entitySize));
                clientBuilder.property(LoggingFeature.LOGGING_FEATURE_VERBOSITY, LoggingFeature.Verbosity.PAYLOAD_ANY);

                // Setting ALL on this logger stops an inherited stricter level from dropping the
                // INFO records that LoggingFeature writes.
                netLogger.setLevel(Level.ALL);
                break;
            default:
                throw new RuntimeException("Unhandled loggingType: " + loggingType);
        }

        // Each system property with the prefix becomes a client property with the prefix removed:
        // "nucleus.rest.client.prop.jersey.config.client.followRedirects=false" sets
        // "jersey.config.client.followRedirects" to the string "false". Running last, it replaces
        // a same-named property set earlier on the builder.
        System.getProperties().keySet().stream()
                .map(it -> (String)it)
                .filter(it -> it.startsWith(CONFIG_PROPERTY_PREFIX))
                .forEach(it -> clientBuilder.property(it.substring(CONFIG_PROPERTY_PREFIX.length()), System.getProperty(it)));

        //configure basePath without trailing slashes and set serverIndex to null to force the base path to be used.
        this.apiClient = new ApiClient()
                .setBasePath(url)
                .setServerIndex(null)
                .setHttpClient(clientBuilder.build());

        // Copies the config's list before appending, so the config is not changed; ["app/1.0"]
        // gives "app/1.0 nucleus-java-rest-client/3.1.28".
        List<String> userAgents = new ArrayList<>(config.userAgent);
        userAgents.add("nucleus-java-rest-client/3.1.28");
        apiClient.setUserAgent(String.join(" ", userAgents));
    }

    public String getApiKey() {
        return apiKey.get();
    }

    public void setApiKey(String key) {
        apiKey.set(key);
    }

    public String getAuthToken() {
        return authToken.get();
    }

    public void setAuthToken(String token) {
        this.authToken.set(token);
    }

    /**
     * Closes the shared HTTP client; requests through this instance or any API object taken from
     * it fail afterwards.
     */
    public void close() {
        apiClient.getHttpClient().close();
    }

    /**
     * Passes null for the lifetime, so no tokenLifespanSeconds is sent and the server's default
     * applies.
     */
    public CurrentUserInfo login(String identifier, String password) throws ApiException {
        return login(identifier, password, null);

    }
    public CurrentUserInfo login(String identifier, String password, Long tokenLifeSpanSeconds) throws ApiException {
        return login(identifier, password, null, tokenLifeSpanSeconds);
    }

    /**
     * The response filter stores the token from the reply unless an API key is set. The result is
     * unwrapped twice, from the ApiResponse and then from the CurrentUserInfoResponse body. A
     * becomeUserId adds the X-Become-Nucleus-User header.
     */
    public CurrentUserInfo login(String identifier, String password, UUID becomeUserId, Long tokenLifeSpanSeconds) throws ApiException {
        Map<String, String> additionalHeaders = new LinkedHashMap<>();
        if (becomeUserId != null) {
            additionalHeaders.put("X-Become-Nucleus-User", becomeUserId.toString());
        }
        final CredentialsLoginRequest credentialsLoginRequest =
                new CredentialsLoginRequest().identifier(identifier).password(password);
        if (tokenLifeSpanSeconds != null) {
            credentialsLoginRequest.tokenLifespanSeconds(tokenLifeSpanSeconds);
        }

        // Calls invokeAPI directly so a custom header can be passed
        return apiClient.<CurrentUserInfoResponse>invokeAPI(
                "AuthApi.login",
                "/api/nucleus/v2/auth/login", POST, Collections.emptyList(),
                credentialsLoginRequest,
                additionalHeaders,
                Collections.emptyMap(),
                Collections.emptyMap(),
                "application/json", "application/json", new String[]{},
                new GenericType<CurrentUserInfoResponse>() {
                },
                false).getData().getData();
    }

    /**
     * The API key is left as it was; only the token is cleared.
     */
    public void logout() throws ApiException {
        try {
            apiClient.invokeAPI("AuthApi.logout",
                    "/api/nucleus/v2/auth/logout", POST, Collections.emptyList(),
                    null,
                    Collections.emptyMap(),
                    Collections.emptyMap(),
                    Collections.emptyMap(),
                    "application/json", "application/json", new String[]{},
                    null,
                    true);
        } finally {
            // In finally, so the token is dropped and the client closed even when the logout call
            // throws.
            setAuthToken(null);
            close();
        }
    }

    /**
     * Each accessor makes a new object over the shared ApiClient, so all of them share
     * authentication, logging and the closed state.
     */
    public AuthApi authApi() {
        return new AuthApi(apiClient);
    }

    public DataManagementApi dataManagementApi() {
        return new DataManagementApi(apiClient);
    }

    public FeaturesApi featuresApi() {
        return new FeaturesApi(apiClient);
    }

    public FeedbackApi feedbackApi() {
        return new FeedbackApi(apiClient);
    }

    public GroupManagementApi groupManagementApi() {
        return new GroupManagementApi(apiClient);
    }

    public MetaApi metaApi() {
        return new MetaApi(apiClient);
    }

    public OrganizationManagementApi organizationManagementApi() {
        return new OrganizationManagementApi(apiClient);
    }

    public OrganizationSettingsApi organizationSettingsApi() {
        return new OrganizationSettingsApi(apiClient);
    }

    public UploadsApi uploadsApi() {
        return new UploadsApi(apiClient);
    }

    public UserManagementApi userManagementApi() {
        return new UserManagementApi(apiClient);
    }

    public UserSettingsApi userSettingsApi() {
        return new UserSettingsApi(apiClient);
    }

    public JobApi jobApi() {
        return new JobApi(apiClient);
    }

    public DocumentTableApi documentTableApi() {
        return new DocumentTableApi(apiClient);
    }

    public NgsApi ngsApi() {
        return new NgsApi(apiClient);
    }

    private final static String CONFIG_PROPERTY_PREFIX = "nucleus.rest.client.prop.";

    /**
     * Checked exceptions from context creation or init are wrapped in a RuntimeException, which
     * surfaces from the NucleusClient constructor.
     */
    private static SSLContext createNonValidatingSslContext() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Trust manager that accepts any certificate chain
            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public void checkClientTrusted(
                                X509Certificate[] certs, String authType) {}
                        public void checkServerTrusted(
                                X509Certificate[] certs, String authType) {}
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            sslcontext.init(null, trustAllCerts, new java.security.SecureRandom());
            return sslcontext;
        } catch (Exception e){
            throw new RuntimeException("Unexpected error in createNonValidatingSslContext()", e);
        }
    }
}
