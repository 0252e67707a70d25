/*
 * Presents the exported remote media servers on the network as one aggregated ContentDirectory.
 * Browsing the root lists each exported server as a container and caches a MediaServer proxy per
 * UDN in a shared concurrent map. Later browse and search calls look servers up in that map,
 * forward the request to the remote server, then rewrite the returned DIDL so every ID is prefixed
 * with the server's UDN and audio resources may be pointed at transcoded streams. Object IDs thus
 * take the form "<udn>/<remote id>", and a server is reachable only after a root browse has cached
 * it; servers that discovery no longer knows are dropped when a request touches them.
 */
package com.evvera.bubbleupnpserver.server.mediaserver;

import com.evvera.bubbleupnpserver.server.DeviceDiscovery;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.common.utils.AudioFormatUtils;
import com.evvera.common.utils.Stopwatch;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.transport.AppUpnpService;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.DIDLParseException;
import com.evvera.upnp.utils.didl.DIDLProtocolInfo;
import com.evvera.upnp.utils.didl.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.model.meta.Device;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;

public class ContentDirectoryServiceImpl extends org.jupnp.support.contentdirectory.AbstractContentDirectoryService {

	public ContentDirectoryServiceImpl(DeviceDiscovery discovery) {
		// Advertises allSearchCaps as search capabilities and an empty list of sort capabilities.
		// Being static, allSearchCaps is set at class load, before this constructor passes it to
		// super.
		super(allSearchCaps, new ArrayList<String>());
		_discovery = discovery;
	}

	DeviceDiscovery _discovery;
	private static final Logger log = Logger.getLogger(ContentDirectoryServiceImpl.class.getName());

	/**
	 * Proxies keyed by UDN identifier string. Entries are added only by browseRoot and removed
	 * only by isMediaServerPresent; as a ConcurrentHashMap it allows search to iterate while
	 * entries are added or removed.
	 */
	private Map<String, MediaServer> _mediaServers = new ConcurrentHashMap<String, MediaServer>();
	public final static DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

	/**
	 * Lists every exported server as a container, reusing the cached proxy when one exists and
	 * creating and caching one otherwise.
	 */
	private BrowseResult browseRoot() throws Exception {
    	DIDLContent didl = new DIDLContent();    	

    	for(MediaServerClientDevice device: _discovery.getMediaServerDevices()) {
    		
    		// A server not marked as exported is neither listed nor cached, so browse and search
    		// cannot reach it either.
    		if(!device.getOptions().getIsExported())
    			continue;

    		Device upnpDevice = device.getDevice();
    		String udn = upnpDevice.getIdentity().getUdn().getIdentifierString();

    		// A failure for one server, such as in creating its proxy, is logged and that server
    		// is left out, while the others are still listed.
    		try {
    			MediaServer mediaServer = _mediaServers.get(udn);
    			if(mediaServer == null) {
    				mediaServer = new MediaServer(_discovery.getUpnpService().getControlPoint(), upnpDevice);    			
    				_mediaServers.put(udn, mediaServer);
    			}

    			// The ID "<udn>/0" addresses the remote server's own root, so browsing it forwards
    			// parent ID 0 to that server; its parent is this service's root "0".
    			didl.addContainer(new Container(
    					udn + "/0", 
    					"0", 
    					upnpDevice.getDetails().getFriendlyName(), 
    					null, // creator
    					CONTAINER_CLASS,
    					null));
    		}
    		catch(Exception e) {
    			log.warning("cannot add Media Server to root container: " + e);
    		}
    	} 

    	// The listing is one page: count and total matches are both the number of containers,
    	// whatever StartingIndex or RequestedCount asked for.
    	return new BrowseResult(new org.jupnp.support.contentdirectory.DIDLParser().generate(didl), didl.getCount(), didl.getCount());    	
	}
	
	/**
	 * Returns the kbps to transcode to, or 0 to leave the resource alone. An image resource, such
	 * as album art, is left alone. Unparsable protocol info, or a missing bitrate where
	 * losslessOnly allows, yields maxBitrate. For example, 176400 bytes/s becomes 1411200 bps,
	 * truncated to 1411 kbps, which gives 320 when maxBitrate is 320.
	 */
	private int getTranscodeBitrate(Resource resource, int maxBitrate, boolean losslessOnly) {
		
		// Size as reported by the resource in bytes per second, or null when the resource gives
		// none.
		Long originalBitrate = resource.getBitrate();
			
		DIDLProtocolInfo protocolInfo;

		try {
			protocolInfo = new DIDLProtocolInfo(resource.getProtocolInfo());
		} catch (DIDLParseException e) {
			return maxBitrate;
		}

		if(protocolInfo.getContentFormat().startsWith("image/"))
			return 0;

		if(losslessOnly) {
        	// With losslessOnly set, lossy formats are never transcoded, whatever their bitrate.
        	if(!AudioFormatUtils.isLossless(protocolInfo.getContentFormat())) {
        		return 0;
        	}
		}
    	
		if(originalBitrate == null)
			return maxBitrate;

        // Example: 40000 bytes/s gives 320000 bps, then 320 kbps; integer division truncates any
        // remainder.
        originalBitrate = originalBitrate * 8; // bytes to bits            	
    	originalBitrate = originalBitrate / 1000; // bps to kbps
    	
		// an MP3 above 320 kbps is taken to be reported in bits per second
    	if(AudioFormatUtils.getFormatName(protocolInfo.getContentFormat()).equals("MP3") && originalBitrate > 320)
    		originalBitrate = originalBitrate / 8;
        	
		// Worked MP3 case: a reported 320000 becomes 2560 kbps, then 320 after the division by 8,
		// which is not above a maxBitrate of 320, so 0 is returned and the resource is kept as is.
		if(originalBitrate > maxBitrate)
			return maxBitrate;
		
		return 0;
	}
	
	/**
	 * Checks the server against discovery. When discovery no longer has it, its cached proxy is
	 * removed, so later searches skip it and only a new root browse can cache it again, and false
	 * is returned.
	 */
	private boolean isMediaServerPresent(String udn) {
		
		if(_discovery.getMediaServerDevice(udn) == null) {
			MediaServer mediaServer = _mediaServers.remove(udn);
			if(mediaServer != null)
				log.info("removed disappeared Media Server: " + mediaServer.getDisplayName());
			return false;
		}
		
		return true;		
	}
	
	/**
	 * Rewrites DIDL objects in place. ID and parent ID both get the "<udn>/" prefix, so a remote
	 * item 12 under 5 becomes "<udn>/12" under "<udn>/5", and a later browse of that ID is routed
	 * back to the same server.
	 */
	private void modifyDIDLObjects(List<com.evvera.upnp.utils.didl.DIDLObject> objects, String udn) {
		
		String baseId = udn + "/";
		// Options are read once per call; a maxBitrate of 0 or below turns transcoding off for
		// every object.
		int maxBitrate = Main.getInstance().getOptions().getSuperServerMaxAudioBitrate();
		boolean losslessOnly = Main.getInstance().getOptions().getSuperServerMaxAudioBitrateLosslessOnly();
		
		
    	for(com.evvera.upnp.utils.didl.DIDLObject obj: objects) {
    		obj.setParentId(baseId + obj.getParentId());
    		obj.setId(baseId + obj.getId());
    		
    		// point audio resources above the configured bitrate to an MP3 transcoding of the stream
    		if(obj.getUpnpClassId() == com.evvera.upnp.utils.didl.DIDLObject.UPNP_CLASS_AUDIO_ITEM && Main.getInstance().getOptions().isAudioTranscodingAvailable() && maxBitrate > 0) {
    			
    			// Only audio-item objects reach this cast; an object whose resource list is null
    			// is skipped.
    			List<Resource> resources = ((DIDLItem) obj).getResources();
    			
    			if(resources == null)
    				continue;
    			
    			for(Resource resource: resources) {

    				int transcodeBitrate = getTranscodeBitrate(resource, maxBitrate, losslessOnly);
    				if(transcodeBitrate > 0) {
    					// The transcoded stream is requested by appending a bitrate query to the
    					// URI that proxyResources already set, and the metadata is rewritten to
    					// describe a 16-bit stereo 44.1 kHz MP3.
    					resource.setURI(String.format(Locale.ROOT, "%s?bitrate=%d", resource.getURI(), transcodeBitrate));
    					resource.setProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_CI=1");
    					// Bitrate is stored back in bytes per second: 320 kbps becomes 40000.
    					resource.setBitrate(transcodeBitrate * 1000L / 8L);
    					resource.setBitsPerSample(16L);
    					resource.setNrAudioChannels(2L);
    					resource.setSampleFrequency(44100L);    						
    				}    				
    			}    			
    		}
    	}
	}

	/**
	 * Routes by ObjectID: "0" lists the servers, and "<udn>/<id>" forwards to that server's ID.
	 * Any failure reaches the client as a ContentDirectoryException.
	 */
	@Override
	public BrowseResult browse(String ObjectID, BrowseFlag BrowseFlag, String Filter, long StartingIndex,
			long RequestedCount, SortCriterion[] orderby) throws org.jupnp.support.contentdirectory.ContentDirectoryException {
		
		log.info(String.format(
				"browse: ObjectID: %s, BrowseFlag: %s, StartingIndex: %d, RequestedCount: %d, Filter: %s", 
				ObjectID, 
				BrowseFlag, 
				StartingIndex, 
				RequestedCount, 
				Filter));
		
		BrowseResult result;
		

		
		try {
			
			Stopwatch stopWatch = new Stopwatch(); 
			
			// A metadata request for any object gets an empty DIDL result with counts of 0, before
			// the ID is looked at.
			if(BrowseFlag.equals(BrowseFlag.METADATA)) {				
				result = new BrowseResult("", 0, 0);
	 		}
			else if(ObjectID.equals("0")) {
	 			result = browseRoot();
	 		} else {
			
	    		// Only the first slash splits the ID, so a remote ID that itself holds slashes
	    		// stays whole.
	    		int slashPos = ObjectID.indexOf('/');
	    		if(slashPos == -1)
	    			throw new org.jupnp.support.contentdirectory.ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "Invalid object id: " + ObjectID);
	    		
	    		String udn = ObjectID.substring(0, slashPos);
	    		
	    		// A UDN missing from the cache, for example one never listed by a root browse, is
	    		// reported as missing before discovery is consulted.
	    		MediaServer mediaServer = _mediaServers.get(udn);
	    		if(mediaServer == null)
	    			throw new org.jupnp.support.contentdirectory.ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "Media Server disappeared");
	    		
	    		if(!isMediaServerPresent(udn)) {
	    			throw new org.jupnp.support.contentdirectory.ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, "Media Server disappeared");
	    		}

	    		String parentId = ObjectID.substring(slashPos + 1);
	    	
	    		
	    		// For a server that the MediaServer flag marks, a count of 0, which in UPnP asks
	    		// for all results, is sent as 9999 instead.
	    		if(RequestedCount == 0 && mediaServer.isMediaMonkey()) {   				
	    			log.warning("workaround MediaMonkey browse bug: requestCounted 0 => 9999"); 
	    			RequestedCount = 9999;
	    		}
                
                // All properties are requested with "*", with a timeout argument of 120000, so the
                // client's Filter and sort order are not forwarded.
                MediaServer.BrowseResult response= mediaServer.browse(AppUpnpService.getCurrentClientInfo(), 
	    				"8.8.8.8", 
	    				parentId, 
	    				true, 
	    				"*", 
	    				StartingIndex, 
	    				RequestedCount, 
	    				"", 
	    				120000);
	    		    		
				// Resources are proxied first; modifyDIDLObjects then prefixes the IDs and appends
				// its bitrate query to the URIs left by proxyResources.
				_discovery.proxyResources(response.didl.getObjects());
				// make IDs in returned DIDL content unique by prefixing them with ID of remote Media Server
				modifyDIDLObjects(response.didl.getObjects(), udn);

	    		// Count and total matches come from the remote response, so the client pages
	    		// against the remote server's totals.
	    		result = new BrowseResult(
	    				response.didl.serialize(null), 
	    				response.numberReturned, 
	    				response.totalMatches);
			}

			stopWatch.log(String.format(Locale.ROOT, "browsed %d/%d items", result.getCountLong(), result.getTotalMatchesLong()));			
			return result;
		}
		catch(Throwable e) {
			// Every throwable, errors included, is logged. A ContentDirectoryException passes
			// through unchanged, and anything else becomes CANNOT_PROCESS, with an empty message
			// when the cause has none.
			log.warning("Browse error: " + e);
				
			if(e instanceof org.jupnp.support.contentdirectory.ContentDirectoryException)
				throw (org.jupnp.support.contentdirectory.ContentDirectoryException)e;				
			throw new org.jupnp.support.contentdirectory.ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.getMessage() == null?"":e.getMessage());
		}    	
	}

	/**
	 * Properties this service advertises and uses in generated search criteria; a remote server's
	 * own capabilities are filtered against this list.
	 */
	private static List<String> allSearchCaps = Arrays.asList(
              "dc:title",
              "upnp:genre",
              "upnp:album",
              "upnp:artist",                                  
              "dc:creator",
              "dc:publisher",
              "dc:language",
              "upnp:producer",
              "upnp:actor",
              "upnp:director",
              "dc:description",
              "microsoft:artistAlbumArtist",
              "microsoft:artistPerformer",
              "microsoft:artistConductor",
              "microsoft:authorComposer",
              "microsoft:authorOriginalLyricist",
              "microsoft:authorWriter",
              "upnp:userAnnotation",
              "upnp:longDescription"
  );

	/**
	 * Builds the criteria sent to one server, or null when it cannot be searched. A plain-text
	 * server gets the bare text; otherwise capabilities are fetched and each usable property
	 * becomes a contains term. Example: text blue with capabilities dc:title and upnp:class gives
	 * upnp:class derivedfrom "object.item.audioItem" and (dc:title contains "blue").
	 */
	private String makeSearchCriteria(MediaServer mediaServer, String searchText) {

		if(mediaServer.isPlainTextSearch()) {
			return searchText;
		} 
		
		mediaServer.fetchSearchCapabilities();				
		if(!mediaServer.isSearchSupported())
			return null;

		List<String> searchableCaps = new ArrayList<String>();
		List<String> searchCaps = mediaServer.getSearchCapabilities();
				
		// A wildcard first entry means every property in allSearchCaps. Otherwise upnp:class must
		// be among the capabilities, since the criteria always filter on it, and only properties
		// in both lists are used.
		if(searchCaps.get(0).equals("*"))
			searchableCaps.addAll(allSearchCaps);
		else if(searchCaps.contains("upnp:class"))
			for(String cap: searchCaps) {
				if(allSearchCaps.contains(cap))
					searchableCaps.add(cap);
			}
		else {
			// With neither a wildcard nor upnp:class, the audio-item filter cannot be expressed,
			// so the caller skips this server.
			return null;
		}
				
		List<String> terms = new ArrayList<String>();   				    				
		
		for(String cap: searchableCaps) {			
			terms.add(String.format("%s contains \"%s\"", cap, searchText));
		}
		
		return String.format("upnp:class derivedfrom \"object.item.audioItem\" and (%s)", StringUtils.join(terms, " or "));
	}
	
	/**
	 * Only the first quoted contains value in SearchCriteria is used; the rest of the criteria,
	 * the Filter and the sort order are dropped, and each cached server is searched with criteria
	 * rebuilt for it. Criteria without a contains clause end in a CANNOT_PROCESS error.
	 */
	@Override
	public BrowseResult search(String ContainerID, String SearchCriteria, String Filter, long StartingIndex,
			long RequestedCount, SortCriterion[] orderby) throws org.jupnp.support.contentdirectory.ContentDirectoryException {
		
		log.info("Search: " + SearchCriteria);			

		try {
			Stopwatch stopWatch = new Stopwatch();
			DIDLLite browseResponse = new DIDLLite();
    		// Example: dc:title contains "abc" and upnp:artist contains "xyz" yields abc, as the
    		// lazy group stops at the first closing quote.
    		Pattern p = Pattern.compile("contains \"(.*?)\"");
    		Matcher m = p.matcher(SearchCriteria);
    		
    		if(m.find() && m.groupCount() == 1) {			
    			String searchText = m.group(1);    		

				// Only servers in the cache, which a root browse put there, are searched. A
				// ContainerID without a slash, such as the root "0", is passed unchanged to every
				// one of them.
				for(Map.Entry<String, MediaServer> entry: _mediaServers.entrySet()) {   				
    				String udn = entry.getKey();
    				
    				// A container of one server, "<udn>/<id>" as browse gives it, is searched on that
    				// server alone, under the server's own ID.
    				String containerId = ContainerID;
    				int slashPos = ContainerID.indexOf('/');
    				if(slashPos != -1) {
    					if(!ContainerID.substring(0, slashPos).equals(udn))
    						continue;
    					containerId = ContainerID.substring(slashPos + 1);
    				}
    				
    				// Runs after the container filter, so a server outside the requested container
    				// is neither checked nor removed from the cache.
    				if(!isMediaServerPresent(udn))
    					continue;
					
    				MediaServer mediaServer = entry.getValue();
    				
    				String mediaSearchCriteria = makeSearchCriteria(mediaServer, searchText);			
    				if(mediaSearchCriteria == null) {
    					log.info(String.format("%s: do not support search, skipping...", mediaServer.getDisplayName())); 
    					continue;
    				}
    				
    				log.info(String.format("%s: searching: %s", mediaServer.getDisplayName(), mediaSearchCriteria));
    				
    				try {
		    			// Every server gets start 0 and up to 1000 results. The client's
		    			// StartingIndex and RequestedCount are ignored, and the merged results are
		    			// returned as one page.
		    			MediaServer.BrowseResult response = mediaServer.search(
		    					AppUpnpService.getCurrentClientInfo(),
		    					"8.8.8.8",
		    					containerId, 
		    					mediaSearchCriteria, 
		    					"*", 
		    					0, 
		    					1000,
		    					"", 
		    					10000);
	
			    		// Same order as browse: resources are proxied, then IDs are prefixed and
			    		// transcoding is applied, before the objects are merged.
			    		List<com.evvera.upnp.utils.didl.DIDLObject> objects = response.didl.getObjects();
			    		_discovery.proxyResources(objects);
			    		modifyDIDLObjects(objects, udn);		    		
		    			browseResponse.addAll(objects);
		    			

    					log.info(String.format("%s: returned %s search results", mediaServer.getDisplayName(), objects.size()));
    				}
    				catch(Exception e) {
						// A failing server is logged and skipped, and the other servers' results
						// are still returned.
						log.warning(String.format("%s: searching failed: %s", mediaServer.getDisplayName(), e.toString()));
    				}
    			}
    		} else
    			throw new Exception("cannot find search string");
			
			// Count and total matches both equal the merged item count, as the merged results are
			// not paged.
			BrowseResult result = new BrowseResult(browseResponse.serialize(null), browseResponse.getCount(), browseResponse.getCount());
			stopWatch.log(String.format(Locale.ROOT, "Search: found %d items", result.getCountLong()));
				
			return result;
		}
		catch(Throwable e) {
			log.warning("Search error: " + e);
				
			if(e instanceof org.jupnp.support.contentdirectory.ContentDirectoryException)
				throw (org.jupnp.support.contentdirectory.ContentDirectoryException)e;				
			throw new org.jupnp.support.contentdirectory.ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.getMessage() == null?"":e.getMessage());
		}    					
	}

}
