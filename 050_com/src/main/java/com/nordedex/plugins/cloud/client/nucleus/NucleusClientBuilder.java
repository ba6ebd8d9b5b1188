/*
 * Collects connection settings and tokens, then assembles a NucleusClient with a chain of request
 * and response filters and returns it wrapped in a CloudClientHandle. fromPreferences rebuilds a
 * builder from values saved through AuthOptions. When auto-refresh is on, build writes refreshed
 * tokens back through those same options. Token handling runs through listeners on
 * TokenRefreshFilter. Each new access token reschedules a refresh through RetryFilter and is
 * handed to the AuthTokenHolder. When enabled, the token is also saved and reported to the license
 * listener. The setters can be chained in any order, but build reads the fields only once, so they
 * must all come before it.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.plugins.cloud.BackoffScheduler;
import com.nordedex.plugins.cloud.CloudFeatures;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.nucleus.filters.DefaultHeadersFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.HindranceFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.RetryFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.SessionFilter;
import com.nordedex.plugins.cloud.client.nucleus.filters.TokenRefreshFilter;
import com.nordedex.plugins.cloud.client.nucleus.websocket.AuthTokenHolder;
import com.nordedex.plugins.cloud.profiling.ProfilingContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.swing.SwingUtilities;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseFilter;

@SuppressWarnings("WeakerAccess")
public final class NucleusClientBuilder {

    /**
     * Public timeouts in seconds: 60, and 2592000 for 30 days.
     */
    public final static long TIMEOUT_SECONDS = Duration.ofSeconds(60).toSeconds();
    public final static long LONG_TIMEOUT_SECONDS = Duration.ofDays(30).toSeconds();
    /**
     * A scheduled refresh fires this many seconds before the access token expires.
     */
    private final static long REFRESH_MARGIN_SECONDS = Duration.ofSeconds(30).toSeconds();

    public final static int RETRY_LIMIT = 5;
    public final static int FIRST_CODE = 2000;
    public final static int SECOND_CODE = 2001;
    public final static int THIRD_CODE = 5001;
    public final static int MAX_INT = 2147483647;

    public final static int MAX_INT_MINUS_ONE = 2147483646;

    /**
     * Paths of the login and token-refresh endpoints.
     */
    public final static Set<String> NO_AUTH_PATHS = Set.of("/api/nucleus/v2/auth/refresh-access",
            "/api/nucleus/v2/auth/login-prime",
            "/api/nucleus/v2/auth/login");


    static {
        // Checked only when assertions are enabled. 30 + 10 < 60 holds, so the margin stays well
        // inside the timeout.
        assert REFRESH_MARGIN_SECONDS + 10 < TIMEOUT_SECONDS : "Access token will be refreshed too often due to short token lifespan";
    }

    private final ObjectMapper mapper;

    /**
     * Either token may be null. build sets an auth token on the client only when both are present.
     */
    private String accessToken;
    private String refreshToken;
    /**
     * When true, build saves each refreshed access token and refresh token back to AuthOptions on
     * disk.
     */
    private boolean autoRefresh;

    /**
     * Address of the maintenance page. build copies it into the options and passes it to the
     * handle.
     */
    private final URI serverUri;
    private final URI outageUri;
    private ClientHindrances hindrances;
    private SessionState sessionState;
    private ProfilingContext sessionListener;
    private NucleusClientConfig.LoggingType loggingType;
    private String userAgent;
    /**
     * Registered on the config in the order they were added. They come after the EDT traffic
     * filter and before the token filters.
     */
    private final List<ClientResponseFilter> responseFilters = new ArrayList<>();
    private LicenseListener licenseListener;

    /**
     * Returns empty and wipes the stored options when the access token or the server is missing or
     * blank. Returns empty without wiping when the maintenance page is blank. A blank refresh
     * token becomes null, so build treats it as absent.
     */
    public static Optional<NucleusClientBuilder> fromPreferences(ObjectMapper mapper) {
        final AuthOptions options = new AuthOptions();
        options.restorePreferences();
        String server = options.server.getValue();
        String accessToken = options.accessTokenOption.getPassword();
        String refreshToken = options.refreshTokenOption.getPassword();
        if (accessToken == null || accessToken.isBlank() || server == null || server.isBlank()) {
            clearPreferences();
            return Optional.empty();
        } else {
            String outage = (String) options.maintenancePage.getValue();
            if (outage.trim().length() == 0) {
                Logs.info("Client hasn't set the maintenance url before ");
                return Optional.empty();
            }
            if (refreshToken == null || refreshToken.isBlank()) {
                refreshToken = null;
            }
            NucleusClientBuilder cloudClientBuilder;
            try {
                // A malformed stored server URI or maintenance URI is rethrown unchecked instead
                // of returning empty, so the caller sees the failure.
                cloudClientBuilder = new NucleusClientBuilder(new URI(server), new URI(outage), mapper);
            } catch (URISyntaxException e) {
                // User has entered a bad URI
                throw new RuntimeException("Stored URI was not valid for Geneious Cloud Server", e);
            }
            // Builders restored from preferences always auto-refresh, so each new token replaces
            // the stored one.
            cloudClientBuilder.setAutoRefresh(true);
            cloudClientBuilder.setAccessToken(accessToken);
            cloudClientBuilder.setRefreshToken(refreshToken);
            return Optional.of(cloudClientBuilder);
        }
    }

    public static NucleusClientBuilder create(URI serverUri, URI outageUri, ObjectMapper mapper) {
        return new NucleusClientBuilder(serverUri, outageUri, mapper);
    }

    /**
     * Filters are registered in this order: the EDT traffic check, the caller's response filters,
     * token refresh, retry, default headers, then the session and hindrance filters when they are
     * set.
     */
    public CloudClientHandle build() {
        assert serverUri != null;

        // A fresh AuthOptions is filled with the server and maintenance URIs but not saved here.
        // The values reach disk only when a token listener later calls saveToDisk.
        final AuthOptions options = new AuthOptions();
        options.server.setValue(serverUri.toASCIIString());
        options.maintenancePage.setValue(outageUri.toASCIIString());
        NucleusClientConfig config = new NucleusClientConfig(serverUri.toASCIIString());
        try {
            // If no default SSL context is available, the error is logged and the build continues
            // without setting one.
            config.sslContext(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            Logs.warning("Failed to get default SSL Context " + e.getMessage());
        }

        if (userAgent != null && !userAgent.isEmpty()) {
            config.userAgent(userAgent);
        }

        // Filled only after the client is built, so RetryFilter can reach the client that it is
        // itself registered on.
        AtomicReference<NucleusClient> clientReference = new AtomicReference<>();
        TokenRefresher tokenRefresher = new TokenRefresher(refreshToken);
        if(autoRefresh) {
            tokenRefresher.addRefreshTokenListener(() -> {
                String newRefreshToken = tokenRefresher.getRefreshToken();
                // A cleared refresh token is stored as an empty string, which fromPreferences
                // later reads back as null.
                if(newRefreshToken == null) newRefreshToken = "";
                // Both token listeners write to this one options object. Locking it keeps each
                // set-and-save pair from interleaving with the other listener's.
                synchronized (options) {
                    options.refreshTokenOption.setPassword(newRefreshToken);
                    options.saveToDisk();
                }
            });
        }

        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            //Only register the filter that logs network traffic on edt if we are running in development mode.
            config.register(createNetworkTrafficFilter());
        }

        responseFilters.forEach(config::register);

        final TokenRefreshFilter tokenRefreshFilter = new TokenRefreshFilter();
        if(autoRefresh) {
            tokenRefreshFilter.addAccessTokenListener(newAccessToken -> {
                synchronized (options) {
                    options.accessTokenOption.setPassword(newAccessToken);
                    options.saveToDisk();
                }
            });
        }

        // The starting token is checked once, so the listener learns of an existing license before
        // any refresh happens. After that, every new token reports either licensed or unlicensed.
        boolean initiallyLicensed = accessToken != null && TokenUtilities.isLicensed(accessToken);
        if (licenseListener != null) {
            if (initiallyLicensed) {
                licenseListener.updateLicenseState(true);
                //Set the current license state to true when the client is built if we have valid access token
            }
            tokenRefreshFilter.addAccessTokenListener(token -> licenseListener.updateLicenseState(TokenUtilities.isLicensed(token)));
        }

        config.register(tokenRefreshFilter);

        // RetryFilter gets the client through clientReference, which is still empty at this point.
        RetryFilter retryFilter = new RetryFilter(clientReference, tokenRefresher, sessionState);
        tokenRefreshFilter.addAccessTokenListener(new Consumer<String>() {
            // Holds the pending refresh so that each new token cancels the previous schedule.
            // cancel(false) lets a refresh that is already running finish.
            private final AtomicReference<ScheduledFuture<?>> future = new AtomicReference<>();

            @Override
            public void accept(String token) {
                scheduleRefresh(token);
            }
            public void scheduleRefresh(String token) {
                // For example, a token that expires 300 s from now gives a delay of 270 s before
                // refreshAccessToken runs.
                Instant refreshTime = TokenUtilities.getExpiry(token).minus(REFRESH_MARGIN_SECONDS, ChronoUnit.SECONDS);
                ScheduledFuture<?> scheduled = BackoffScheduler.schedule(retryFilter::refreshAccessToken, Duration.between(Instant.now(), refreshTime).toSeconds(), TimeUnit.SECONDS);
                ScheduledFuture<?> oldFuture = future.getAndSet(scheduled);
                if (oldFuture != null) {
                    oldFuture.cancel(false);
                }
            }
        });
        config.register(retryFilter);
        config.register(new DefaultHeadersFilter());
        if (sessionListener != null) {
            config.register(new SessionFilter(sessionListener));
        }
        if (hindrances != null) {
            config.register(new HindranceFilter(hindrances));
        }
        if (loggingType != null) {
            config.logging(loggingType);
        }

        // Sets the Jersey client property that switches off its HTTP compliance validation.
        config.property("jersey.config.client.suppressHttpComplianceValidation",
                true);

        NucleusClient client;
        try {
            client = new NucleusClient(config);
        } catch (URISyntaxException e) {
            throw new RuntimeException("URI became invalid", e);
        }
        // Published only now, so RetryFilter sees a fully constructed client.
        clientReference.set(client);

        AuthTokenHolder authTokenHolder = new AuthTokenHolder(serverUri, mapper);
        // Keeps the websocket auth holder in step with each access token the filter reports.
        tokenRefreshFilter.addAccessTokenListener(newAccessToken -> authTokenHolder.setAccessToken(newAccessToken));

        // The initial access token is applied only when a refresh token is also present. A builder
        // with an access token alone yields a client with no auth token set.
        if (refreshToken != null && accessToken != null) {
            client.setAuthToken(accessToken);
            authTokenHolder.setAccessToken(accessToken);
        }
        return new CloudClientHandle(client, authTokenHolder, outageUri);
    }

    private ClientRequestFilter createNetworkTrafficFilter() {
        return context -> {
            // The warning runs only on the event dispatch thread, and only when the feature flag
            // enables it.
            if(SwingUtilities.isEventDispatchThread() && CloudFeatures.isEdtNetworkCheckEnabled()) {
                warnIfNetworkOnEdt();
            }
        };
    }

    /**
     * Gains one entry per distinct stack trace. It is touched only from the EDT, because
     * warnIfNetworkOnEdt is called only there.
     */
    private final Set<String> seenTraces = new HashSet<>();
    private void warnIfNetworkOnEdt() {
        assert SwingUtilities.isEventDispatchThread() : "This method must only be called from the EDT";
        // The whole current stack forms the key, so the same calling path always yields the same
        // string.
        String trace = Arrays.stream(Thread.currentThread().getStackTrace())
                .map(e -> "\tat " + e.getClassName() + "." + e.getMethodName() + "() (" +e.getClassName() + ":" + e.getLineNumber() + ")")
                .collect(Collectors.joining("\n"));
        if (seenTraces.contains(trace)) {
            // Don't spam with the same stack trace twice
            Logs.warning("Cloud: Network traffic detected on EDT (identical stacktrace to one previously reported)");
        } else {
            Logs.warning("Cloud: Network traffic detected on EDT, new stacktrace: \n" + trace);
            seenTraces.add(trace);
        }
    }

    /**
     * Private, so instances come only from create or fromPreferences.
     */
    private NucleusClientBuilder(final URI serverUri, URI outageUri, ObjectMapper mapper) {
        this.serverUri = serverUri;
        this.mapper = mapper;
        this.outageUri = outageUri;
    }

    /**
     * Filters are kept in insertion order. Only those added before build are registered on the
     * client.
     */
    public NucleusClientBuilder addResponseFilter(ClientResponseFilter filter) {
        responseFilters.add(filter);
        return this;
    }
    public NucleusClientBuilder setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        return this;
    }

    public NucleusClientBuilder setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public NucleusClientBuilder setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public NucleusClientBuilder setHindrances(ClientHindrances hindrances) {
        this.hindrances = hindrances;
        return this;
    }

    public NucleusClientBuilder setLoggingType(NucleusClientConfig.LoggingType loggingType) {
        this.loggingType = loggingType;
        return this;
    }

    public NucleusClientBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public NucleusClientBuilder setLicenseListener(LicenseListener licenseListener) {
        this.licenseListener = licenseListener;
        return this;
    }

    /**
     * Loads the stored values, resets every option to its default and saves the result. Server and
     * maintenance page default to empty strings.
     */
    public static void clearPreferences() {
        final AuthOptions options = new AuthOptions();
        options.restorePreferences();
        options.restoreDefaults();
        options.saveToDisk();
    }

    /**
     * The keys server, maintenancePage, accessToken and refreshToken are where each value is
     * stored in preferences. Both tokens are held in PasswordOption fields.
     */
    public static class AuthOptions extends Options {
        public StringOption server = addStringOption("The server currently logged in to", "server", "");
        public StringOption maintenancePage = addStringOption("The server currently use outage page", "maintenancePage", "");
        public PasswordOption accessTokenOption = addCustomOption(new PasswordOption("The current access token", "accessToken", false, true));
        public PasswordOption refreshTokenOption = addCustomOption(new PasswordOption("The current refresh token", "refreshToken", false, true));

        /**
         * Flushing the Options package node forces saved values out to the backing store. A failed
         * flush is only logged.
         */
        private void saveToDisk() {
            savePreferences();
            try {
                assert this instanceof Options : "Save to disk assumes this class is an Options";
                Preferences.userNodeForPackage(Options.class).flush();
            } catch (BackingStoreException e) {
                Logs.warning("Failed to flush preferences to disk");
            }
        }
    }

    public NucleusClientBuilder setSessionListener(ProfilingContext sessionListener) {
        this.sessionListener = sessionListener;
        return this;
    }

    /**
     * Passed to RetryFilter in build. It stays null if this setter is never called.
     */
    public NucleusClientBuilder setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
        return this;
    }
}
