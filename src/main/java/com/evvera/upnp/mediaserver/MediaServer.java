/*
 * Talks to the ContentDirectory of a remote UPnP media server through a jUPnP control point. Every
 * action goes through execute, which fills an ActionInvocation from name and value pairs, runs it
 * on the control point and waits up to a timeout, turning an absent action, a timeout or a failure
 * reply into an IOException. Browse and search then read the DIDL result and counts from the
 * invocation's outputs. The search capabilities are fetched once and cached in a volatile field;
 * until then they read as empty, which also makes isSearchSupported false.
 */
package com.evvera.upnp.mediaserver;

import com.evvera.upnp.utils.didl.DIDLLite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.ClientInfo;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * A client of the ContentDirectory service of a Media Server on the network: browse, search and
 * its search capabilities, through a UPnP control point.
 */
public class MediaServer {

    private static final Logger log = Logger.getLogger(MediaServer.class.getName());

    private static final int SEARCH_CAPABILITIES_TIMEOUT_MS = 10000;

    /**
     * The answer of a Browse or Search.
     */
    public static class BrowseResult {
        /**
         * Parsed from the Result output.
         */
        public DIDLLite didl;
        /**
         * Taken from the NumberReturned and TotalMatches outputs as the server sent them.
         */
        public long numberReturned;
        public long totalMatches;
    }

    private final ControlPoint controlPoint;
    private final Device device;
    private final Service contentDirectory;
    // null until fetched successfully
    private volatile List<String> searchCapabilities;

    public MediaServer(ControlPoint controlPoint, Device device) {
        this.controlPoint = controlPoint;
        this.device = device;
        // Rejected here, so every other method can use contentDirectory without a null check.
        contentDirectory = device.findService(new UDAServiceType("ContentDirectory"));
        if (contentDirectory == null)
            throw new IllegalArgumentException("no ContentDirectory service: " + device.getDisplayString());
    }

    public String getDisplayName() {
        // The friendly name, else the device's display string when there are no details or no
        // name.
        String name = device.getDetails() == null ? null : device.getDetails().getFriendlyName();
        return name == null ? device.getDisplayString() : name;
    }

    public boolean isMediaMonkey() {
        String modelName = device.getDetails() == null || device.getDetails().getModelDetails() == null
                ? null : device.getDetails().getModelDetails().getModelName();
        // Matches the lowercase substring anywhere in the model name, case-insensitively;
        // Locale.ROOT keeps the case mapping independent of the default locale.
        return modelName != null && modelName.toLowerCase(Locale.ROOT).contains("mediamonkey");
    }

    /**
     * True for a server that takes the words to look for as its whole search criteria. A UPnP
     * ContentDirectory takes the criteria syntax of the UPnP specification, so this is false.
     */
    public boolean isPlainTextSearch() {
        return false;
    }

    /**
     * Asks the server for its search capabilities, unless they are known already. On failure they
     * stay unknown, and search is not supported.
     */
    public void fetchSearchCapabilities() {
        // Once fetched, never asked again; two concurrent first calls may both ask, and the last
        // result is kept.
        if (searchCapabilities != null)
            return;
        try {
            // Sent without a client's request headers.
            ActionInvocation invocation = execute(null, "GetSearchCapabilities", new Object[0], SEARCH_CAPABILITIES_TIMEOUT_MS);
            Object caps = invocation.getOutput("SearchCaps").getValue();
            List<String> list = new ArrayList<String>();
            // Split on commas and trimmed, e.g. "dc:title, upnp:artist" gives dc:title and
            // upnp:artist; an empty answer gives an empty list, which is stored and not fetched
            // again.
            for (String cap : (caps == null ? "" : caps.toString()).split(",")) {
                if (!cap.trim().isEmpty())
                    list.add(cap.trim());
            }
            searchCapabilities = list;
        } catch (Exception e) {
            // Failure leaves the field null, so a later call asks again.
            log.warning(String.format("%s: cannot get search capabilities: %s", getDisplayName(), e));
        }
    }

    /**
     * True when the server has a Search action and named at least one search capability.
     */
    public boolean isSearchSupported() {
        return contentDirectory.getAction("Search") != null && !getSearchCapabilities().isEmpty();
    }

    /**
     * Empty until fetchSearchCapabilities succeeded.
     */
    public List<String> getSearchCapabilities() {
        List<String> caps = searchCapabilities;
        // A new empty list each time they are unknown; the fetched list itself otherwise.
        return caps == null ? new ArrayList<String>() : caps;
    }

    /**
     * Browses objectId: its children when browseDirectChildren is true, else its own metadata.
     * clientInfo is the request of the client this is done for, or null: its request headers go
     * with the action. clientIp is that client's address; it is only logged.
     */
    public BrowseResult browse(ClientInfo clientInfo, String clientIp, String objectId, boolean browseDirectChildren,
            String filter, long startingIndex, long requestedCount, String sortCriteria, int timeoutMs) throws Exception {
        log.fine(String.format("%s: browse %s for %s", getDisplayName(), objectId, clientIp));
        // The index and count must fit UnsignedIntegerFourBytes; the action is refused before any
        // request when the server has no Browse.
        return toBrowseResult(execute(clientInfo, "Browse", new Object[] {
                "ObjectID", objectId,
                "BrowseFlag", browseDirectChildren ? "BrowseDirectChildren" : "BrowseMetadata",
                "Filter", filter,
                "StartingIndex", new UnsignedIntegerFourBytes(startingIndex),
                "RequestedCount", new UnsignedIntegerFourBytes(requestedCount),
                "SortCriteria", sortCriteria }, timeoutMs));
    }

    /**
     * Searches containerId with criteria in the syntax of the UPnP ContentDirectory specification.
     * clientInfo and clientIp are as for browse.
     */
    public BrowseResult search(ClientInfo clientInfo, String clientIp, String containerId, String searchCriteria,
            String filter, long startingIndex, long requestedCount, String sortCriteria, int timeoutMs) throws Exception {
        log.fine(String.format("%s: search %s for %s", getDisplayName(), containerId, clientIp));
        return toBrowseResult(execute(clientInfo, "Search", new Object[] {
                "ContainerID", containerId,
                "SearchCriteria", searchCriteria,
                "Filter", filter,
                "StartingIndex", new UnsignedIntegerFourBytes(startingIndex),
                "RequestedCount", new UnsignedIntegerFourBytes(requestedCount),
                "SortCriteria", sortCriteria }, timeoutMs));
    }

    private BrowseResult toBrowseResult(ActionInvocation invocation) throws Exception {
        BrowseResult result = new BrowseResult();
        // Result is read as a String and parsed; NumberReturned and TotalMatches are read as
        // unsigned 32-bit values.
        result.didl = DIDLLite.parse((String) invocation.getOutput("Result").getValue());
        result.numberReturned = ((UnsignedIntegerFourBytes) invocation.getOutput("NumberReturned").getValue()).getValue();
        result.totalMatches = ((UnsignedIntegerFourBytes) invocation.getOutput("TotalMatches").getValue()).getValue();
        return result;
    }

    /**
     * Runs the action with the input given as name, value pairs, waiting at most timeoutMs.
     */
    private ActionInvocation execute(ClientInfo clientInfo, String actionName, Object[] input, int timeoutMs) throws Exception {
        Action action = contentDirectory.getAction(actionName);
        if (action == null)
            throw new IOException(String.format("%s: no %s action", getDisplayName(), actionName));

        ActionInvocation invocation = new ActionInvocation(action, clientInfo);
        // Pairs by position, e.g. {"ObjectID", "0", "BrowseFlag", ...} sets ObjectID to "0"; an
        // odd length would leave a name without a value.
        for (int i = 0; i < input.length; i += 2)
            invocation.setInput((String) input[i], input[i + 1]);

        // A one-element array, so the anonymous callback can record the failure message; it stays
        // null on success.
        final String[] failure = new String[1];
        Future<?> future = controlPoint.execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                failure[0] = defaultMsg;
            }
        });

        try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The pending action is cancelled with interruption before the timeout is reported.
            future.cancel(true);
            throw new IOException(String.format("%s: %s timed out after %d ms", getDisplayName(), actionName, timeoutMs));
        }

        // Checked once the action has completed: a failure reply becomes an IOException with the
        // control point's message.
        if (failure[0] != null)
            throw new IOException(String.format("%s: %s failed: %s", getDisplayName(), actionName, failure[0]));
        return invocation;
    }
}
