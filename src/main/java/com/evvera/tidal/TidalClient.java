/*
 * Client for the TIDAL REST API, built on Retrofit, OkHttp and Gson. A caller sets an OAuth token
 * with setOAuthToken and then calls login, which refreshes the token, fetches and validates a
 * session, falls back to fetching the user, and reads the subscription. Every request goes through
 * execute, which first refreshes the token when its timer has expired and turns any failure into
 * MyRetrofitException. MyRequestInterceptor adds the bearer token, a page limit and, once a
 * session exists, the user ID, session header and country code to each API request. The nested
 * static classes are Gson-mapped response types; the favourite page types fetch later pages
 * through the client until a capped end.
 */
package com.evvera.tidal;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.evvera.common.utils.Base64Codec;
import com.evvera.common.utils.ExpiringValue;
import com.evvera.common.utils.RetrofitUtils;
import com.evvera.common.utils.Stopwatch;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The token, refresh timer, session, subscription and favourite IDs are shared by login and
 * execute, which both take this object's monitor for token handling, while the lazily built API
 * proxies are guarded by the separate lock field.
 */
public class TidalClient {

    private static final Logger LOGGER = Logger.getLogger(TidalClient.class.getName());

    /**
     * False until login has fetched the subscription, and again after the session is cleared.
     */
    public boolean hasActiveSubscription() {
        return subscription != null && subscription.isActive();
    }

    /**
     * Defers to TidalSubscription.allowsHiRes; false while subscription is null, i.e. before login
     * or after the session is cleared.
     */
    public boolean isHiResAllowed() {
        return subscription != null && subscription.allowsHiRes();
    }

    /**
     * setSession(null) runs first, so the listener hears about the change before the token, timer,
     * subscription and favourite maps are reset; a null session never starts a favourites fetch.
     */
    private synchronized void clearSession() {
        setSession(null);
        accountId = null;
        oauthToken = null;
        tokenRefreshTimer = null;
        subscription = null;
        
        favoriteTrackIds.clear();
        favoriteAlbumIds.clear();
    }

    /**
     * Depends only on the token set through setOAuthToken, not on a session; login requires it.
     */
    public synchronized boolean isLoggedIn() {
        return oauthToken != null;
    }

    /**
     * Null when no token is set or the token carries no user.
     */
    public String getUsername() {
        return getUsernameFrom(oauthToken);
    }

    public static String getUsernameFrom(OAuth2Token oauth2Token) {
        return oauth2Token == null || oauth2Token.user == null ? null : oauth2Token.user.username;
    }

    /**
     * Unlike isLoggedIn, this is true only once login has stored a validated session.
     */
    public boolean isSessionSet() {
        return session != null;
    }

    /**
     * apiBaseUrl backs the shared Retrofit instance built by createApi, and authBaseUrl backs the
     * token endpoint.
     */
    private String apiBaseUrl = "https://api.tidal.com/v1/";
    private String apiV2BaseUrl = "https://api.tidal.com/v2/";
    private String authBaseUrl = "https://auth.tidal.com/";
    private String loginBaseUrl = "https://login.tidal.com/";

    /**
     * The request login is currently waiting on; login checks isCanceled on it to turn a cancelled
     * request into InterruptedException. Volatile so a write is visible to other threads without
     * locking.
     */
    private volatile Call<?> activeCall;

    /**
     * Every session change passes through here: a non-null session triggers a blocking fetch of
     * favourite IDs when retrieval is enabled, and then the listener, if any, is called on the
     * same thread for both set and unset.
     */
    private void setSession(Session session) {
        this.session = session;
        LOGGER.info(String.format("tidal: session: %s", (session == null ? "unset" : "set")));
        if (session != null && retrieveFavoritesOnLogin) {
            retrieveFavoriteIds();
        }

        if (sessionChangeListener != null) {
            sessionChangeListener.onSessionChanged();
        }
    }

    /**
     * maxTotalRetryDelay is a budget in seconds that is split into fixed 2-second waits; -1
     * selects a budget of 10 waits, i.e. 20 seconds.
     */
    public StreamUrl getTrackStreamUrl(String trackId, String quality, int maxTotalRetryDelay) {
        int nRetryDelay = 2;

        if (maxTotalRetryDelay == -1) {
            maxTotalRetryDelay = 10 * nRetryDelay;
        }

        int retryCount = 0;
        // Integer division: a budget of 20 gives 10 retries, a budget of 5 gives 2, and any budget
        // below 2 gives 0, so the first error is thrown at once.
        int maxRetries = maxTotalRetryDelay / nRetryDelay;
        while (true) {
            try {
                // Each attempt builds a new Call, since a Retrofit Call can be executed only once;
                // an IllegalArgumentException from StreamUrl is not caught here and ends the loop.
                return new StreamUrl(execute(getTidal().getPlaybackInfo(trackId, quality, "FULL", "STREAM")));
            } catch (MyRetrofitException e) {

                LOGGER.warning(String.format("Tidal: %s", e.getErrorMessage()));

                if (maxRetries == 0) {
                    throw e;
                }

                TidalRestError restError = e.getRestError();
                // Only a 401 whose error body carries subStatus 4006 is retried; any other status,
                // or an error without a parsed body, is rethrown at once.
                if (restError == null || restError.status != 401 || restError.subStatus != 4006) {
                    throw e;
                }

                try {
                    LOGGER.warning(String.format(Locale.ROOT, "getTrackStreamUrl: waiting %ds...", nRetryDelay));
                    Thread.sleep(nRetryDelay * 1000);
                } catch (InterruptedException ignored) {
                    throw new IllegalArgumentException("getTrackStreamUrl: interrupted");
                }
                // The counter is checked after waiting, so with maxRetries 10 the request is made
                // at most 11 times: the first attempt plus retries 1 to 10.
                if (++retryCount > maxRetries) {
                    throw e;
                }
                LOGGER.warning(String.format(Locale.ROOT, "Tidal: getTrackStreamUrl: retry #%d" , retryCount));
            }
        }
    }

    /**
     * Goes through execute, so the token may be refreshed first and any failure surfaces as
     * MyRetrofitException.
     */
    public TidalTrack getTrack(String trackId) {
        return execute(getTidal().getTrackById(trackId));
    }

    /**
     * Page shape for endpoints that return items directly, with the paging fields inherited from
     * BasePagedRequest.
     */
    public static class PagedRequest<T> extends BasePagedRequest {
        public List<T> items;
    }

    public static class TidalTrackId {
        public String id;
    }

    /**
     * One favourite entry: the wrapped item plus the time it was added, which favoriteComparator
     * sorts on.
     */
    public static class TidalFavoriteItem<T>
    {
        public T item;
        public Date created;
    }

    /**
     * Filled by Gson from the server's page; Integer, so fields absent from the JSON stay null.
     */
    public static class BasePagedRequest {
        public Integer limit;
        public Integer offset;
        public Integer totalNumberOfItems;
    }

    public abstract static class FavoritePagedRequest<T> extends BasePagedRequest {
        /**
         * Cap on how far nextPage will page, whatever total the server reports.
         */
        public int getMaxItems() {
            return 5000;
        }

        public ArrayList<TidalFavoriteItem<T>> items;

        /**
         * Each favourite type implements this to fetch its list at the current offset through the
         * client's execute, so token refresh and error wrapping apply.
         */
        abstract FavoritePagedRequest<T> requestPage(TidalClient client);

        FavoritePagedRequest<T> nextPage(TidalClient client) {

            // offset, limit and totalNumberOfItems must all have been filled by the previous
            // response, since they are unboxed here. Example: limit 50 and total 120 request
            // offsets 50 and 100, and 150 ends paging; a total of 9000 is capped, so 4950 is the
            // last offset requested.
            offset += limit;
            if (offset >= Math.min(totalNumberOfItems, getMaxItems())) {
                return null;
            }

            return requestPage(client);
        }
    }

    /**
     * The empty subclasses bind T to a concrete type, which gives Gson a resolvable element type
     * for items.
     */
    public static class FeaturedPlaylistsPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class FeaturedAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class FeaturedTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class FeaturedVideosPagedRequest extends PagedRequest<TidalVideo> {
    }

    public static class GenrePlaylistsPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class GenreAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class GenreTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class GenreArtistsPagedRequest extends PagedRequest<TidalArtist> {
    }

    public static class MoodPlaylistsPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class RisingTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class RisingAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class PlaylistPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class TidalMediaMetadata {
        List<String> tags;

        static final String TAG_HIRES_LOSSLESS = "HIRES_LOSSLESS";
    }

    public static class SearchTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class SearchAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class SearchArtistsPagedRequest extends PagedRequest<TidalArtist> {
    }

    public static class SearchPlaylistsPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class ArtistAlbumsPagedRequest extends PagedRequest<TidalAlbum> {
    }

    public static class ArtistTopTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    public static class ArtistVideosPagedRequest extends PagedRequest<TidalVideo> {
    }

    public static class ArtistPlaylistsCreatedByPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    public static class ArtistPlaylistsIncludingPagedRequest extends PagedRequest<TidalPlaylist> {
    }

    // newest first, then the items without a creation date, which keep their order
    static Comparator<TidalFavoriteItem> favoriteComparator = (o1, o2) -> {
        // Example: items dated day 1 and day 3 plus one undated item sort as day 3, day 1,
        // undated; Boolean.compare puts the null side after the dated side and returns 0 when both
        // are null.
        if (o1.created == null || o2.created == null) {
            return Boolean.compare(o1.created == null, o2.created == null);
        }
        return -o1.created.compareTo(o2.created);
    };

    public List<TidalTrackId> getFavoriteTrackIds() {
        // Reads the page at offset 0 and lets getAllFavorites follow the remaining pages.
        return getAllFavorites(execute(getTidal().getFavoriteTrackIdPage(0)));
    }

    public List<TidalAlbumId> getFavoriteAlbumIds() {
        return getAllFavorites(execute(getTidal().getFavoriteAlbumIdPage(0)));
    }

    /**
     * Collects every page, stopping at the first page whose items are null, then sorts newest
     * first, undated items last. The sort is stable, so undated items keep their relative order.
     * Only the wrapped item of each entry is returned.
     */
    public <T> List<T> getAllFavorites(FavoritePagedRequest<T> request) {
        // items receives the unwrapped results; sorted_items keeps the wrappers so their dates are
        // still available for sorting.
        List<T> items = new ArrayList<>();
        List<TidalFavoriteItem<T>> sorted_items = new ArrayList<>();

        while (true) {
            if (request.items == null) {
                break;
            }

            // A page with null items ends the loop before nextPage is called, so its paging fields
            // are never read.
            sorted_items.addAll(request.items);

            request = request.nextPage(this);
            if (request == null) {
                break;
            }
        }

        sorted_items.sort(favoriteComparator);

        for (TidalFavoriteItem<T> item : sorted_items) {
            items.add(item.item);
        }

        return items;
    }

    /**
     * Each subclass pairs an endpoint with its own page type, and the server's page is read as
     * that same subclass, so nextPage can keep requesting the same list at new offsets.
     */
    public static class AlbumFavoritePagedRequest extends FavoritePagedRequest<TidalAlbum> {
        @Override
        AlbumFavoritePagedRequest requestPage(TidalClient client) {
            return client.execute(client.getTidal().getFavoriteAlbums(offset));
        }
    }

    public static class ArtistFavoritePagedRequest extends FavoritePagedRequest<TidalArtist> {
        @Override
        ArtistFavoritePagedRequest requestPage(TidalClient client) {
            return client.execute(client.getTidal().getFavoriteArtists(offset));
        }
    }

    public static class TrackFavoritePagedRequest extends FavoritePagedRequest<TidalTrack> {
        @Override
        TrackFavoritePagedRequest requestPage(TidalClient client) {
            return client.execute(client.getTidal().getFavoriteTracks(offset));
        }
    }

    public static class TrackIdFavoritePagedRequest extends FavoritePagedRequest<TidalTrackId> {
        @Override
        TrackIdFavoritePagedRequest requestPage(TidalClient client) {
            return client.execute(client.getTidal().getFavoriteTrackIdPage(offset));
        }
    }

    public static class AlbumIdFavoritePagedRequest extends FavoritePagedRequest<TidalAlbumId> {
        @Override
        AlbumIdFavoritePagedRequest requestPage(TidalClient client) {
            return client.execute(client.getTidal().getFavoriteAlbumIdPage(offset));
        }
    }

    public static class PlaylistFavoritePagedRequest extends FavoritePagedRequest<TidalPlaylist> {
        @Override
        PlaylistFavoritePagedRequest requestPage(TidalClient client) {
            return client.execute(client.getTidal().getFavoritePlaylists(offset));
        }
    }

    /**
     * Gson-mapped video record; the Integer and Boolean fields stay null when absent.
     */
    public static class TidalVideo {
        public String id;
        public String title;
        public String releaseDate;
        public String imageId;

        public String image;
        public TidalArtist artist;

        public Integer duration;
        public Boolean streamReady;
    }

    public static class TidalArtist {
        public String id;
        public String name;
        public String picture;
    }

    public static class TidalMyMixItemImage {
        public String url;
    }

    public static class TidalAlbumId {
        public String id;
    }

    /**
     * Extends TidalAlbumId, so a full album can be used where only the ID is needed.
     */
    public static class TidalAlbum extends TidalAlbumId {
        public String title;
        public TidalArtist artist;
        public Integer numberOfTracks;
        public String releaseDate;
        public String type;
        public String genre;

        public String cover;

        public TidalMediaMetadata mediaMetadata;
        public Boolean allowStreaming;
        public Boolean streamReady;
        public String description;
    }

    /**
     * Extends TidalTrackId for the same reason; the favourite-ID endpoint reads the same JSON into
     * the smaller type, and Gson skips the unmapped fields.
     */
    public static class TidalTrack extends TidalTrackId {
        public String title;
        public Integer duration;
        public Boolean allowStreaming;
        public Boolean streamReady;
        public Integer trackNumber;
        public TidalArtist artist;

        /**
         * Primitive, so a missing explicit flag reads as false.
         */
        public boolean explicit;
        public TidalAlbum album;
        public Double replayGain;
        public Double peak;
        public Integer volumeNumber;

        public TidalMediaMetadata mediaMetadata;
    }

 
    public static class TidalMyMixItem {
        public String id;
        public String title;
        public String subTitle;
        public TidalMyMixItemImages images;
        public String mixType;
    }

    public static class TidalMyMixItemImages {
        /**
         * The field is named MEDIUM so that it matches the JSON key, since Gson maps fields by
         * name by default.
         */
        public TidalMyMixItemImage MEDIUM;
    }

    public static class TidalFavoriteMixes {
        public List<TidalMyMixItem> items;
    }

    public static class TidalMyMixesItem<T> {
        public String type;
        public T item;
    }

    public static class TidalMusicMyMixesItem extends TidalMyMixesItem<TidalTrack> {

    }

    public static class TidalVideoMyMixesItem extends TidalMyMixesItem<TidalVideo> {

    }

    /**
     * Mirrors the nested layout of the response: mix items are reached through rows, then modules,
     * then pagedList.
     */
    public static class TidalMyMixes {
        public List<Row> rows;

        static class Row {
            public List<Module> modules;
        }

        static class Module {
            public PagedList pagedList;
        }

        static class PagedList {
            public List<TidalMyMixItem> items;
        }
    }

    public static class MusicMyMixTracksPagedRequest extends PagedRequest<TidalMusicMyMixesItem> {
    }

    public static class VideoMyMixTracksPagedRequest extends PagedRequest<TidalVideoMyMixesItem> {
    }

    /**
     * Album tracks come wrapped with their credits, unlike PlaylistTracksPagedRequest, which holds
     * plain TidalTrack items.
     */
    public static class TidalTrackItem {
        TidalTrack item;
        List<TidalCredit> credits;
    }

    public static class TidalCredit {
        String type;
        List<TidalContributor> contributors;
    }

    public static class TidalContributor {
        String name;
    }


    public static class AlbumTracksPagedRequest extends PagedRequest<TidalTrackItem> {
    }

    public static class PlaylistTracksPagedRequest extends PagedRequest<TidalTrack> {
    }

    /**
     * Parsed from the decoded manifest JSON; only the urls list is read.
     */
    private static class PlaybackInfoManifest {
        List<String> urls;

        public String getFirstUrl() {
            // Null for a missing or empty list, which StreamUrl then rejects.
            return urls == null || urls.isEmpty() ? null : urls.get(0);
        }
    }

    public static class PlaybackInfo {
        String manifest; // base64 encoded
        String manifestMimeType;

        public String audioQuality;
        public String bitDepth;
        public String sampleRate;

        public PlaybackInfoManifest getManifest() {
            // Returns null instead of throwing in each of three cases: no manifest, a MIME type
            // other than the two accepted, or a Base64 decode failure. StreamUrl turns null into
            // IllegalArgumentException.
            if (manifest == null) {
                LOGGER.warning("tidal: null manifest");
                return null;
            }

            if (!"application/vnd.tidal.bts".equals(manifestMimeType) && !"application/vnd.tidal.emu".equals(manifestMimeType)) {
                LOGGER.warning(String.format(Locale.ROOT, "tidal: unhandled manifest type '%s'", manifestMimeType));
                return null;
            }
            String manifestJson;
            try {
                manifestJson = new String(Base64Codec.decode(manifest), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                LOGGER.warning("failed to decode base64 manifest: " + manifest);
                return null;
            }
            // Gson parse errors are not caught here and reach the caller as unchecked exceptions.
            return new Gson().fromJson(manifestJson, PlaybackInfoManifest.class);
        }
    }

    public static class StreamUrl {

        private final String _url;
        private final PlaybackInfo _playbackInfo;

        public String getUrl() { return _url; }
        public PlaybackInfo getPlaybackInfo() { return _playbackInfo; }

        /**
         * Only the first URL of the manifest is used. A missing manifest or a first URL rejected
         * by StringUtils.isEmpty throws IllegalArgumentException.
         */
        public StreamUrl(PlaybackInfo playbackInfo) {
            // getManifest decodes and parses on each call, so it is called once and its result
            // reused.
            PlaybackInfoManifest manifest = playbackInfo.getManifest();
            if (manifest == null) {
                throw new IllegalArgumentException("Tidal: StreamUrl: null manifest");
            }
            String playbackUrl = manifest.getFirstUrl();
            if (StringUtils.isEmpty(playbackUrl)) {
                throw new IllegalArgumentException("Tidal: StreamUrl: empty playback url");
            }
            this._url = playbackUrl;
            this._playbackInfo = playbackInfo;
        }
    }

    public static class TidalPlaylist {
        public String uuid;
        public String title;
        public String image;

        public String description;
    }

    public static class TidalMood extends TidalGenre {
    }

    public static class TidalGenre {
        public String name;
        public String path;
        public boolean hasPlaylists;
        public boolean hasArtists;
        public boolean hasAlbums;
        public boolean hasTracks;
        public boolean hasVideos;
        public String image;
    }

    public static class TidalFeatureCategory extends TidalGenre {
    }

    public static class Session {
        public String sessionId;
        public String userId;
        public String countryCode;

        public Session validate() throws LoginException {
            String errorMsg = null;

            // Problems are checked in order and only the first is reported: an empty sessionId,
            // then an empty userId. The country check runs only when both IDs pass. A country code
            // of any length other than two, such as "USA", is dropped to null rather than failing,
            // so the interceptor then sends no countryCode parameter.
            if (StringUtils.isEmpty(sessionId)) {
                errorMsg = "null sessionId";
            }
            else if (StringUtils.isEmpty(userId)) {
                errorMsg = "null userId";
            }
            else if (countryCode != null && countryCode.length() != 2) {
                LOGGER.warning("tidal login: discarding invalid countryCode: " + countryCode);
                countryCode = null;
            }

            if (errorMsg != null) {
                throw new LoginException(errorMsg);
            }
            return this;
        }
    }

    public static class TidalSubscriptionDetails {
        public static final String TYPE_PREMIUM_PLUS = "PREMIUM_PLUS";
        public String type;

        public boolean isPremiumPlus() {
            return TYPE_PREMIUM_PLUS.equals(type);
        }
    }

    public static class TidalSubscription {
        public String status;
        public TidalSubscriptionDetails subscription;
        public String highestSoundQuality;

        /**
         * Either the top sound quality or the plan type grants hi-res; a null plan falls back to
         * the quality check alone.
         */
        public boolean allowsHiRes() {
            return "HI_RES".equals(highestSoundQuality)
                    || (subscription != null && subscription.isPremiumPlus());
        }

        public boolean isActive() {
            // Any status other than NO_SUBSCRIPTION counts as active, including a null status.
            return !"NO_SUBSCRIPTION".equals(status);
        }
    }

    public static class TidalPromotion {
        public String artifactId;
        public String type;
        public String header;
        public String subHeader;
        public String text;
        public String imageURL;
    }

    public static class PromotionPagedRequest extends PagedRequest<TidalPromotion> {
    }

    public void logout() {
        // Sends the logout request only; the local token, session and favourite maps are left as
        // they are.
        execute(getTidalNoLimit().logout(""));
    }

    /**
     * Listener interface for session change.
     */
    public interface OnSessionChangeListener {
        /**
         * Called when session is changed (set or unset)
         */
        void onSessionChanged();
    }

    /**
     * Matching is exact and case-sensitive, as List.contains uses String.equals.
     */
    private static final List<String> LOSSLESS_QUALITIES = Arrays.asList("LOSSLESS", "HI_RES", "HI_RES_LOSSLESS");
    
    /**
     * Accepts a quality for which StringUtils.isEmpty holds, or one of the three lossless names. Any other
     * value, e.g. "HIGH", is rejected.
     */
    public static boolean isValidQuality(String quality) {
        if (StringUtils.isEmpty(quality))
            return true;

        if (LOSSLESS_QUALITIES.contains(quality))
            return true;

        return false;
    }

    public interface TidalSearch {
        /**
         * Interface fields are implicitly public static final, so this is a shared constant.
         */
        int maxNumberOfItems = 500;
    }

    /**
     * Served from authBaseUrl by its own Retrofit instance without MyRequestInterceptor, so the
     * token request carries no bearer header and no limit parameter.
     */
    private interface OAuth2TokenApi {
        @POST(value = "v1/oauth2/token")
        @retrofit2.http.FormUrlEncoded
        Call<OAuth2Token> requestToken(@Field(value = "refresh_token") String refreshToken,
                                      @Field(value = "client_id") String clientId,
                                      @Field(value = "scope") String scope,
                                      @Field(value = "grant_type") String grantType);

    }
    public static class OAuth2Token {

        public User user;
        /**
         * The snake_case names match the JSON keys directly under Gson's default field naming.
         */
        public String access_token;
        public String refresh_token;
        /**
         * Lifetime in seconds; zero or less makes refreshToken schedule no further refresh.
         */
        public int expires_in;

        /**
         * The user part is validated only when present; login fetches the user when it is
         * missing.
         */
        public OAuth2Token validate() throws LoginException {
            // The access token is checked before the refresh token, and only the first error is
            // reported.
            String errorMsg = null;

            if (StringUtils.isEmpty(access_token)) {
                errorMsg = "empty access_token";
            }
            else if (StringUtils.isEmpty(refresh_token)) {
                errorMsg = "empty refresh_token";
            }

            if (errorMsg != null) {
                throw new LoginException(errorMsg);
            }

            if (user != null) {
                user.validate();
            }
            return this;
        }
    }

    public static class User {

        public String username;
        public String countryCode;

        public User validate() throws LoginException {
            String errorMsg = null;

            // An empty username is the only failure.
            if (StringUtils.isEmpty(username)) {
                errorMsg = "empty username";
            }

            if (errorMsg != null) {
                throw new LoginException(errorMsg);
            }

            return this;
        }
    }

    /**
     * clientId is sent with each token refresh.
     */
    private final String clientId;
    private final String clientSecret;
    /**
     * Volatile, so the interceptor reads the latest session without taking this object's monitor.
     */
    volatile Session session;
    OnSessionChangeListener sessionChangeListener;

    String accountId;
    TidalSubscription subscription;
    private final static byte[] encodedBlob = new byte[]{0, 0, 0, 0};

    /**
     * Favourite IDs are kept as map keys with true values. retrieveFavoriteIds refills each map
     * under the map's own monitor, and clearSession empties both.
     */
    final Map<String, Boolean> favoriteTrackIds = new HashMap<>();
    final Map<String, Boolean> favoriteAlbumIds = new HashMap<>();
    /**
     * Read by setSession each time a session is set.
     */
    private boolean retrieveFavoritesOnLogin = true;

    /**
     * Proxied through the shared Retrofit instance, so every call gets the bearer token, limit=50
     * and, with a session, the session header and country code from MyRequestInterceptor.
     */
    public interface Tidal {

        String GROUP_DISCOVERY = "DISCOVERY";
        String GROUP_RISING = "RISING";
        String GROUP_NEWS = "NEWS";

        String ALBUM_FILTER_ALL = "ALL";
        String ALBUM_FILTER_ALBUMS = "ALBUMS";
        String ALBUM_FILTER_EPSANDSINGLES = "EPSANDSINGLES";
        String ALBUM_FILTER_COMPILATIONS = "COMPILATIONS";

        @GET(value = "tracks/{trackId}")
        Call<TidalTrack> getTrackById(@Path(value = "trackId") String trackId);

        @GET(value = "tracks/{trackId}/playbackinfopostpaywall")
        Call<PlaybackInfo> getPlaybackInfo(@Path(value = "trackId") String trackId,
                                              @Query(value = "audioquality") String audioQuality, @Query(value = "assetpresentation") String assetPresentation, @Query(value = "playbackmode") String playbackMode
        );

        @GET(value = "users/{userId}/favorites/tracks")
        Call<TrackFavoritePagedRequest> getFavoriteTracks(
                @Query(value = "offset") int offset
        );

        @GET(value = "users/{userId}/favorites/albums")
        Call<AlbumFavoritePagedRequest> getFavoriteAlbums(
                @Query(value = "offset") int offset
        );

        @GET(value = "users/{userId}/favorites/playlists")
        Call<PlaylistFavoritePagedRequest> getFavoritePlaylists(
                @Query(value = "offset") int offset
        );

        /**
         * Same endpoint as getFavoriteTracks, but read into a page type whose entries keep only
         * each track's id.
         */
        @GET(value = "users/{userId}/favorites/tracks")
        Call<TrackIdFavoritePagedRequest> getFavoriteTrackIdPage(
                @Query(value = "offset") int offset
        );

        @GET(value = "users/{userId}/favorites/albums")
        Call<AlbumIdFavoritePagedRequest> getFavoriteAlbumIdPage(
                @Query(value = "offset") int offset
        );

        @GET(value = "users/{userId}/favorites/artists")
        Call<ArtistFavoritePagedRequest> getFavoriteArtists(
                @Query(value = "offset") int offset
        );
    }

    public interface TidalV2 {
    }

    public interface TidalRadio {
    }

    public static class TidalTrackSeparator extends TidalTrack {
    }

    public interface TidalNoLimit {
        /**
         * Created by createApi like Tidal, so these calls pass through the same interceptor and
         * also receive limit=50.
         */
        @GET(value = "users/{userId}")
        Call<User> getUser();

        @GET(value = "sessions")
        Call<Session> getSessions();

        @GET(value = "users/{userId}/subscription")
        Call<TidalSubscription> getSubscription();

        @POST(value = "logout")
        Call<Void> logout(@retrofit2.http.Body String body);
    }


    /**
     * Guards the lazy creation of the three API proxies and of the shared Retrofit instance; it is
     * separate from this object's monitor.
     */
    final Object lock = new Object();


    public void disableFavoritesRetrieval() {
        // Affects only sessions set after this call; IDs already fetched stay in the maps.
        retrieveFavoritesOnLogin = false;
    }

    class MyRequestInterceptor implements okhttp3.Interceptor {
        final int _limit;

        public MyRequestInterceptor(int limit) {
            _limit = limit;
        }

        @Override
        public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
            Request req = chain.request();
            Request.Builder builder = req.newBuilder();
            // oauthToken is read when each request is sent, so a request made after a refresh
            // carries the new access token; oauthToken must be set by then.
            builder.addHeader("Authorization", String.format("Bearer %s", oauthToken.access_token));

            okhttp3.HttpUrl.Builder urlBuilder =
                    req.url()
                            .newBuilder();

            // createApi passes 50, so every call through the shared Retrofit instance gets
            // limit=50.
            if (_limit > 0) {
                urlBuilder.addQueryParameter("limit", String.valueOf(_limit));
            }

            // read once, since another thread may clear it meanwhile
            Session session = TidalClient.this.session;
            if (session != null) {

                // the {userId} path segment is only substituted when a session is set
                List<String> pathSegments = req.url().pathSegments();
                // Only the first {userId} segment is replaced.
                for (int i = 0; i < pathSegments.size(); i++) {
                    if ("{userId}".equals(pathSegments.get(i))) {
                        urlBuilder.setPathSegment(i , session.userId);
                        break;
                    }
                }

                builder.addHeader("X-Tidal-SessionId", session.sessionId);

                if (!StringUtils.isEmpty(session.countryCode)) {
                    urlBuilder.addQueryParameter("countryCode", session.countryCode);
                }
            }

            return chain.proceed(builder.url(urlBuilder.build()).build());
        }
    }

    public void setOAuthToken(OAuth2Token oAuthToken) {
        // Must be called before login, which refuses to run without a token; no refresh timer is
        // set here, so the first refresh happens inside login.
        this.oauthToken = oAuthToken;
    }

    /**
     * Read only when a Retrofit instance is first built; the instances are then cached, so a
     * supplier set later does not affect them.
     */
    private Supplier<OkHttpClient> httpClientSupplier;

    public void setHttpClientSupplier(Supplier<OkHttpClient> supplier) {
       this.httpClientSupplier = supplier;
    }

    Retrofit retrofit;
    private Tidal tidal;
    private TidalNoLimit tidalNoLimit;
    private OAuth2TokenApi oauthTokenApi;

    /**
     * Creates the proxy once under lock; later calls return the cached proxy.
     */
    public Tidal getTidal() {
        synchronized (lock) {
            if (tidal == null) {
                tidal = createApi(Tidal.class);
            }

            return tidal;
        }
    }

    private TidalNoLimit getTidalNoLimit() {
        synchronized (lock) {
            if (tidalNoLimit == null) {
                tidalNoLimit = createApi(TidalNoLimit.class);
            }

            return tidalNoLimit;
        }
    }

    private OAuth2TokenApi getOAuthTokenApi() {
        synchronized (lock) {
            if (oauthTokenApi == null) {
                // A separate Retrofit is needed to target authBaseUrl and to leave out
                // MyRequestInterceptor.
                oauthTokenApi = new Retrofit.Builder()
                        .baseUrl(authBaseUrl)
                        .client(createHttpClientBuilder().build())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .build()
                        .create(OAuth2TokenApi.class);
            }
            return oauthTokenApi;
        }
    }

    private OkHttpClient.Builder createHttpClientBuilder() {
        // With no supplier set, a default client is used; its builder is then given 10-second
        // connect and read timeouts.
        if (httpClientSupplier == null) {
            httpClientSupplier = () -> new OkHttpClient.Builder().build();
        }
        // OkHttpClient.newBuilder shares the supplied client's connection pool and dispatcher
        // while letting timeouts and interceptors differ per instance.
        return httpClientSupplier.get().newBuilder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS);
    }

    private <T> T createApi(Class<T> clazz) {
        // Called only from getTidal and getTidalNoLimit while lock is held, so the shared retrofit
        // is built once, and both proxies share its client and interceptor.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(apiBaseUrl)
                    .client(createHttpClientBuilder()
                            .addInterceptor(new MyRequestInterceptor(50))
                            .build())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(clazz);
    }

    public TidalClient(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Replaced wholesale by each successful refresh.
     */
    private OAuth2Token oauthToken;

    public OAuth2Token getOAuthToken() {
        return oauthToken;
    }

    /**
     * Non-null while a refresh is scheduled; execute refreshes once it has expired.
     */
    private ExpiringValue<Void> tokenRefreshTimer;

    public static class LoginException extends Exception {

        public LoginException(String message) {
            super(message);
        }

        public LoginException(MyRetrofitException e) {
            // Uses the Retrofit error's toString as the message and keeps the error as the cause.
            super(e.toString(), e);
        }
    }

    /**
     * Clearing the timer first stops execute() from starting another refresh while this refresh
     * call runs through execute(). If the refresh call fails, the timer is put back, so the next
     * call through execute() tries again.
     */
    private void refreshToken(boolean throwOnError) throws LoginException {
        ExpiringValue<Void> dueTimer = tokenRefreshTimer;
        tokenRefreshTimer = null;
        String oldRefreshToken = oauthToken.refresh_token;
        // Requires oauthToken to be set; the refresh token, scope and grant type are sent as form
        // fields without the interceptor.
        Call<OAuth2Token> refreshTokenCall = getOAuthTokenApi().requestToken(oldRefreshToken, clientId, "r_usr+w_usr", "refresh_token");

        // Only login registers the refresh as activeCall so its cancellation check applies. A
        // refresh started from execute() is never registered.
        if (throwOnError) {
            activeCall = refreshTokenCall;
        }
        try {
            oauthToken = execute(refreshTokenCall);
        } catch (MyRetrofitException e) {
            tokenRefreshTimer = dueTimer;
            throw e;
        }
        // re-set old refresh token
        oauthToken.refresh_token = oldRefreshToken;
        oauthToken.validate();

        if (oauthToken.expires_in > 0) {
            // refresh before actual expiration
            int refreshInSeconds = oauthToken.expires_in - oauthToken.expires_in / 100;
            tokenRefreshTimer = new ExpiringValue<>(null, refreshInSeconds * 1000);
            LOGGER.info(String.format(Locale.ROOT, "tidal: token expires in %ds. Will refresh in %ds",
                    oauthToken.expires_in, refreshInSeconds));
        } else {
            LOGGER.info("tidal: token does not expire");
        }
    }

    public synchronized void login() throws LoginException, InterruptedException {
        Stopwatch timer = new Stopwatch();

        try {
            // The steps run in a fixed order: the session call needs the refreshed token, and the
            // session supplies the user ID that the user and subscription paths need. The method
            // is synchronized, so it shares this object's monitor with execute's refresh check and
            // clearSession.
            if (!isLoggedIn()) {
                throw new LoginException("no TIDAL account configured");
            }

            refreshToken(true);

            Call<Session> sessionCall = getTidalNoLimit().getSessions();
            activeCall = sessionCall;
            // When retrieval is enabled, setSession fetches the favourites before returning, so
            // the counts logged below are already filled.
            setSession(execute(sessionCall).validate());

            if (oauthToken.user == null) {
                LOGGER.warning("tidal login: retrieve user fallback");
                // This call is not stored in activeCall, so the cancellation check in finally
                // still looks at the session call.
                oauthToken.user = execute(getTidalNoLimit().getUser()).validate();
            }

            Call<TidalSubscription> subscriptionCall = getTidalNoLimit().getSubscription();
            activeCall = subscriptionCall;
            subscription = execute(subscriptionCall);
            LOGGER.info(String.format("tidal login subscription info: status: %s, hasSubscription: %s, isHiResAllowed: %s",
                    subscription.status, hasActiveSubscription(), isHiResAllowed()));

            LOGGER.info(String.format(Locale.ROOT, "tidal login: userId: %s, sessionId: %s, countryCode: %s, favorite tracks: %d, favorite albums: %d",
                    session.userId, session.sessionId == null ? null : "***", session.countryCode,
                    favoriteTrackIds.size(), favoriteAlbumIds.size()));
        } catch (MyRetrofitException | LoginException e) {

            // A Retrofit failure on a call that was not cancelled is rewrapped as LoginException,
            // and the session is cleared only when a response exists and is unsuccessful.
            // LoginExceptions from the validate steps pass through unchanged.
            if (activeCall != null && !activeCall.isCanceled() && e instanceof MyRetrofitException) {
                MyRetrofitException e1 = (MyRetrofitException) e;
                if (e1.getResponse() != null && !e1.getResponse().isSuccessful()) {
                    clearSession();
                }
                throw new LoginException(e1);
            }

            throw e;
        }
        finally {
            timer.log("tidal login");
            if (activeCall != null) {
                // A cancelled call overrides every other outcome: throwing from finally replaces a
                // pending exception or a normal return with InterruptedException, after the
                // session has been cleared.
                if (activeCall.isCanceled()) {
                    LOGGER.info("tidal: login(): canceled");
                    clearSession();
                    activeCall = null;
                    throw new InterruptedException("TIDAL login canceled");
                }
                activeCall = null;
            }
        }
    }

    private void retrieveFavoriteIds() {

        Stopwatch timer = new Stopwatch();
        try {
            // Albums are fetched before tracks, and a failure in either step is logged and ends
            // the method, so an album failure also skips the tracks. A failed fetch leaves that
            // map's previous contents in place, since clearing happens only after a successful
            // fetch.
            List<TidalAlbumId> albumIds = getFavoriteAlbumIds();
            // The network fetch runs outside the map's monitor; only the clear-and-refill holds
            // it, so a reader that also locks the map never sees it half filled.
            synchronized (favoriteAlbumIds) {
                favoriteAlbumIds.clear();
                for (TidalAlbumId id : albumIds) {
                    favoriteAlbumIds.put(id.id, true);
                }
            }

            List<TidalTrackId> trackIds = getFavoriteTrackIds();
            synchronized (favoriteTrackIds) {
                favoriteTrackIds.clear();
                for (TidalTrackId id : trackIds) {
                    favoriteTrackIds.put(id.id, true);
                }
            }
        } catch (MyRetrofitException e) {
            LOGGER.warning(String.format("tidal: retrieveFavoriteIds: %s", e.getErrorMessage()));
        }
        timer.log("tidal: retrieveFavoriteIds");
    }

    public static class TidalRestError implements RetrofitUtils.RetrofitException.RestError {
    	/**
    	 * status and subStatus drive the retry decision in getTrackStreamUrl; userMessage is
    	 * exposed through the RestError interface.
    	 */
    	public int status;
    	public int subStatus;
    	public String userMessage;

        @Override public String getUserMessage() {
            return userMessage;
        }
    }

    public static class MyRetrofitException extends RetrofitUtils.RetrofitException {
        public MyRetrofitException(Exception e) {
            super(e);
        }


        public TidalRestError getRestError() {
            // Casts the parsed error back to TidalRestError, the type passed by the response
            // constructor.
            return (TidalRestError) super.getError();
        }

        public MyRetrofitException(Response<?> response) {
            super(response, TidalRestError.class);
        }

        @Override public RetrofitUtils.RetrofitException.RestError getError() {
            return getRestError();
        }
    }

    public <T> T  execute(Call<T> call) {

        synchronized (this) {
            // The expiry check and refresh run under this object's monitor, so concurrent callers
            // start at most one refresh; the call itself runs outside the monitor, so requests can
            // proceed in parallel.
            if (tokenRefreshTimer != null && tokenRefreshTimer.isExpired()) {
                try {
                    refreshToken(false);
                }
                catch (LoginException e) {
                    // A failed refresh call already throws MyRetrofitException from the inner
                    // execute; only a validation failure of the new token arrives here and gets
                    // wrapped.
                    throw new MyRetrofitException(e);
                }
            }
        }

        Response<T> response;
        try {
            response = call.execute();
        } catch (IOException | RuntimeException e) {
            throw new MyRetrofitException(e);
        }

        if (response.isSuccessful()) {
            // The body can be null, for example with the Call<Void> used by logout.
            return response.body();
        }

        // Keeps the response so getRestError can read the error body parsed as TidalRestError.
        throw new MyRetrofitException(response);
    }
}
