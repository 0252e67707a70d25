/*
 * Drives TidalClient against a local TidalApiStandIn server holding one account and one track,
 * redirecting every https request to it through an OkHttp interceptor handed over by
 * setHttpClientSupplier. Each test starts from a fresh server and a token with only a refresh
 * token, so login builds the session from that. cancelPath cancels the call for one path, to check
 * how token refresh and login react to an interrupted request, and swapping Platform.instance
 * moves the clock the client sees.
 */
package com.evvera.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvera.common.utils.Platform;
import com.evvera.stubs.tidal.TidalApiStandIn;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TidalClientTest {

    private TidalApiStandIn api;
    private TidalClient client;
    /**
     * Read on OkHttp's calling threads, hence volatile; null cancels nothing.
     */
    private volatile String cancelPath;

    @Before
    public void setUp() throws Exception {
        api = new TidalApiStandIn();
        api.addAccount("1001", "alice", "NO", "refresh-1");
        api.addTrack("11", "First", "http://127.0.0.1:9/11.flac", 0);
        // the caller's client: TidalClient's https URLs are sent to the stand-in
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            if (url.encodedPath().equals(cancelPath)) {
                // A cancelled call fails with an IOException, which the tests below see as
                // MyRetrofitException or InterruptedException depending on the caller.
                chain.call().cancel();
            }
            // Only scheme, host and port change, so path and query reach the server as TidalClient
            // sent them.
            return chain.proceed(chain.request().newBuilder()
                    .url(url.newBuilder().scheme("http").host("127.0.0.1").port(api.getPort()).build()).build());
        }).build();
        client = new TidalClient("client-id", "client-secret");
        client.setHttpClientSupplier(() -> http);
        setToken();
    }

    @After
    public void tearDown() {
        api.close();
    }

    private void setToken() {
        // Only refresh_token is set, matching the refresh-1 value of the account added in setUp.
        TidalClient.OAuth2Token token = new TidalClient.OAuth2Token();
        token.refresh_token = "refresh-1";
        client.setOAuthToken(token);
    }

    @Test
    public void loginSignsInWithUserFallbackSubscriptionAndFavoriteIds() throws Exception {
        api.addFavorite("1001", "tracks", "11", new Date(1000));
        api.addFavorite("1001", "albums", "21", new Date(2000));

        client.login();

        assertTrue(client.isSessionSet());
        assertEquals("alice", client.getUsername());
        assertEquals("refresh-1", client.getOAuthToken().refresh_token);
        // The account starts without a subscription; after setSubscription a second login picks up
        // the new one.
        assertFalse(client.hasActiveSubscription());
        // login loads the favorites into maps keyed by id.
        assertEquals(Set.of("11"), client.favoriteTrackIds.keySet());
        assertEquals(Set.of("21"), client.favoriteAlbumIds.keySet());

        api.setSubscription("1001", "PREMIUM_PLUS", "LOSSLESS");
        client.login();
        assertTrue(client.hasActiveSubscription());
        assertTrue(client.isHiResAllowed());
    }

    @Test
    public void getTrackThenLogoutEndsAccess() throws Exception {
        client.login();
        assertEquals("First", client.getTrack("11").title);

        client.logout();

        // After logout the server rejects the old session with status 401.
        TidalClient.MyRetrofitException e = assertThrows(TidalClient.MyRetrofitException.class, () -> client.getTrack("11"));
        assertEquals(401, e.getRestError().status);
    }

    @Test
    public void getTrackStreamUrlRetriesOnlyStreamNotReady() throws Exception {
        client.login();
        api.addTrack("12", "Second", "http://127.0.0.1:9/12.flac", System.currentTimeMillis() + 1500);

        // 401 without an active subscription is not the retried subStatus: thrown at once
        long start = System.currentTimeMillis();
        TidalClient.MyRetrofitException e = assertThrows(TidalClient.MyRetrofitException.class,
                () -> client.getTrackStreamUrl("12", "LOSSLESS", 4));
        assertEquals(TidalApiStandIn.SUB_STATUS_NO_SUBSCRIPTION, e.getRestError().subStatus);
        assertTrue(System.currentTimeMillis() - start < 1000);

        api.setSubscription("1001", "HIFI", "LOSSLESS");
        // With a subscription but zero retries, the not-ready subStatus 4006 surfaces at once.
        e = assertThrows(TidalClient.MyRetrofitException.class, () -> client.getTrackStreamUrl("12", "LOSSLESS", 0));
        assertEquals(4006, e.getRestError().subStatus);

        start = System.currentTimeMillis();
        TidalClient.StreamUrl url = client.getTrackStreamUrl("12", "LOSSLESS", 4);
        // With four retries the call waits out the not-ready window and returns only after at
        // least 2000 ms.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals("http://127.0.0.1:9/12.flac", url.getUrl());
        assertEquals("LOSSLESS", url.getPlaybackInfo().audioQuality);
    }

    @Test
    public void getAllFavoritesPagesAndSortsNewestFirst() throws Exception {
        List<String> newestFirst = new ArrayList<>(), undated = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            api.addTrack("t" + i, "Track " + i, "http://127.0.0.1:9/t" + i + ".flac", 0);
            // Every tenth track from t5 gets no date, t5, t15 up to t115, 12 in all, leaving 108
            // dated.
            if (i % 10 == 5) {
                api.addFavorite("1001", "tracks", "t" + i, null);
                undated.add("t" + i);
            } else {
                // Dates rise one minute per index, so t119 is newest and inserting at index 0
                // builds the expected newest-first list.
                api.addFavorite("1001", "tracks", "t" + i, new Date(1_600_000_000_000L + i * 60_000L));
                newestFirst.add(0, "t" + i);
            }
        }
        newestFirst.addAll(undated); // undated last, in their order
        client.login();
        assertEquals(120, client.favoriteTrackIds.size());

        // The first page is fetched by hand and getAllFavorites continues from it to collect all
        // 120 entries.
        List<TidalClient.TidalTrack> tracks = client.getAllFavorites(client.execute(client.getTidal().getFavoriteTracks(0)));

        assertEquals(newestFirst, tracks.stream().map(track -> track.id).collect(Collectors.toList()));
        // t0 is the oldest dated track, so it sits last of the 108 dated entries, at index 107,
        // just before the undated ones.
        assertEquals("Track 0", tracks.get(107).title);
    }

    @Test
    public void tokenRefreshThatFailsIsTriedAgainByTheNextCall() throws Exception {
        client.login();
        String accessToken = client.getOAuthToken().access_token;
        Platform clock = Platform.instance;
        // currentMillisForDelta follows the shifted realtimeMillis so both clocks agree; the real
        // instance is put back in finally so other tests are unaffected.
        Platform.instance = new Platform() { // an hour on: the token is due for refresh
            public long realtimeMillis() { return clock.realtimeMillis() + 3_600_000L; }
            public long currentMillisForDelta() { return realtimeMillis(); }
        };
        try {
            cancelPath = "/v1/oauth2/token";
            // Cancelling the token endpoint makes the refresh fail and getTrack throw; the next
            // call tries the refresh again, gets a new access token and succeeds.
            assertThrows(TidalClient.MyRetrofitException.class, () -> client.getTrack("11"));
            cancelPath = null;
            assertEquals("First", client.getTrack("11").title);
            assertNotEquals(accessToken, client.getOAuthToken().access_token);
        } finally {
            Platform.instance = clock;
        }
    }

    @Test
    public void loginFailureOrCancelClearsSessionOnlyWithResponse() throws Exception {
        client.login();
        cancelPath = "/v1/sessions";
        // A cancelled session request surfaces as InterruptedException and still clears the
        // session and login state.
        assertThrows(InterruptedException.class, client::login);
        assertFalse(client.isSessionSet());
        assertFalse(client.isLoggedIn());

        cancelPath = null;
        // Gives the client a refresh token again before the next login.
        setToken();
        client.login();
        api.removeAccount("1001");
        // With the account removed the server answers with an error, so login throws
        // LoginException and the session is cleared.
        assertThrows(TidalClient.LoginException.class, client::login);
        assertFalse(client.isSessionSet());
        assertFalse(client.isLoggedIn());

        api.addAccount("1001", "alice", "NO", "refresh-1");
        setToken();
        client.login();
        api.close();
        // With the server closed there is no response at all, so login throws LoginException but
        // the session is kept.
        assertThrows(TidalClient.LoginException.class, client::login);
        assertTrue(client.isSessionSet());
    }
}
