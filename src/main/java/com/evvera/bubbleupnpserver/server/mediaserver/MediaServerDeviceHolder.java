/*
 * Builds the local UPnP MediaServer device that publishes the aggregated content directory. The
 * constructor reads a ConnectionManager and the ContentDirectoryServiceImpl from their
 * annotations, attaches service managers that create each implementation, and wraps both in one
 * device that getDevice() returns. The ContentDirectory instance receives the DeviceDiscovery
 * passed in, which is how its browse and search reach remote servers, while the ConnectionManager
 * advertises the audio formats listed by buildProtocolInfos.
 */
package com.evvera.bubbleupnpserver.server.mediaserver;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.DeviceDiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.ValidationException;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.ProtocolInfos;

public class MediaServerDeviceHolder {

	private static final Logger log = Logger.getLogger(MediaServerDeviceHolder.class.getName());  

	protected final LocalDevice device;
	/**
	 * Binding of ContentDirectoryServiceImpl; its manager creates the implementation with the
	 * discovery given to the constructor.
	 */
	protected final LocalService<ContentDirectoryServiceImpl> contentDirectoryService;

	public LocalDevice getDevice() {
		return device;
	}

    public MediaServerDeviceHolder(final DeviceDiscovery discovery, final String deviceFriendlyName) throws ValidationException {

        AnnotationLocalServiceBinder factory = new AnnotationLocalServiceBinder();       
        
        LocalService connectionManagerService = factory.read(ConnectionManagerService.class);		        
        // The connection manager reports buildProtocolInfos as source formats and an empty sink
        // list, so this device offers content and declares no formats it can receive.
        connectionManagerService.setManager(new DefaultServiceManager(connectionManagerService) {
			
			protected ConnectionManagerService createConnectionManagerService() {
				return new ConnectionManagerService(buildProtocolInfos(), new ProtocolInfos());
			}

			@Override
			protected Object createServiceInstance() {
				return createConnectionManagerService();
			}

			@Override
			protected int getLockTimeoutMillis() {
				return 5000;
			}});             
        
        contentDirectoryService = factory.read(ContentDirectoryServiceImpl.class);

        
    	contentDirectoryService.setManager(new DefaultServiceManager(contentDirectoryService, null) {

			protected ContentDirectoryServiceImpl createContentDirectoryService() {
				return new ContentDirectoryServiceImpl(discovery);
			}

			@Override
			protected Object createServiceInstance() {
				return createContentDirectoryService();
			}
			
			@Override
			protected int getLockTimeoutMillis() {
				return 20000;
			}
		});

        // The UDN salt is APP_PACKAGE alone, unlike the services device, whose salt adds its class
        // name, so the two devices get distinct identities. The standard MediaServer:1 type and
        // the DLNA DMS-1.50 and M-DMS-1.50 documents describe it to generic clients as a media
        // server, and no icons are given.
        device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(Constants.APP_PACKAGE)),
                new UDADeviceType("MediaServer", 1),
                new org.jupnp.model.meta.DeviceDetails(                
                        deviceFriendlyName,
                        new ManufacturerDetails(
                                "Acme Apps",
                        		"http://forum.xda-developers.com/showthread.php?t=1118891"),
                        new ModelDetails(
                                "BubbleUPnP Server",
                                "BubbleUPnP Server",
                                Constants.APP_VERSION,
                                ""
                        ),
                        new org.jupnp.model.types.DLNADoc[]{
                                org.jupnp.model.types.DLNADoc.valueOf("DMS-1.50"),
                                org.jupnp.model.types.DLNADoc.valueOf("M-DMS-1.50")
                        },                        
                        null), (Icon[])null,                         
                new LocalService[] {
                        connectionManagerService,
                        contentDirectoryService
                }
        );        
    }
    
	/**
	 * Builds the source list as one comma-separated string for ProtocolInfos to parse: 31 entries
	 * covering WAV, MP3 and other MPEG audio, AAC, FLAC, MP4 audio, Ogg, WMA, AIFF, APE, WavPack,
	 * Musepack and LPCM. No entry may contain a comma, since commas separate the entries.
	 */
	private ProtocolInfos buildProtocolInfos() {
	
		List<String> list = new ArrayList<String>();
		list.add("http-get:*:audio/wav:*"); 		
		list.add("http-get:*:audio/wave:*");
		list.add("http-get:*:audio/x-wav:*");
		
		list.add("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3");
		list.add("http-get:*:audio/x-mpeg:*");
		list.add("http-get:*:audio/mp1:*");
		
		list.add("http-get:*:audio/aac:*");
		
		list.add("http-get:*:audio/flac:*"); 		
		list.add("http-get:*:audio/x-flac:*");
		
		list.add("http-get:*:audio/m4a:*");
		list.add("http-get:*:audio/m4b:*");
		list.add("http-get:*:audio/mp4:*");
		list.add("http-get:*:audio/x-m4a:*");
		
		list.add("http-get:*:audio/vorbis:*");		
		list.add("http-get:*:audio/ogg:*"); 		
		list.add("http-get:*:audio/x-ogg:*");
		
		list.add("http-get:*:audio/x-ms-wma:*");
		list.add("http-get:*:application/x-ms-wma:*");
		list.add("http-get:*:audio/wma:*");
		list.add("http-get:*:application/wma:*");
		
		list.add("http-get:*:audio/x-aiff:*");

		list.add("http-get:*:audio/x-ape:*");		
		list.add("http-get:*:audio/x-wavpack:*");		
		list.add("http-get:*:audio/x-musepack:*");
		
		// audio/L16 for LPCM
		list.add("http-get:*:audio/L16;rate=11025;channels=2:DLNA.ORG_PN=LPCM"); 
		list.add("http-get:*:audio/L16;rate=22050;channels=2:DLNA.ORG_PN=LPCM");
		list.add("http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM");
		list.add("http-get:*:audio/L16;rate=48000;channels=2:DLNA.ORG_PN=LPCM");
		list.add("http-get:*:audio/L16;rate=88200;channels=2:DLNA.ORG_PN=LPCM");
		list.add("http-get:*:audio/L16;rate=96000;channels=2:DLNA.ORG_PN=LPCM");
		// LPCM is listed for stereo only, at seven sample rates from 11025 to 192000 Hz.
		list.add("http-get:*:audio/L16;rate=192000;channels=2:DLNA.ORG_PN=LPCM");
		
		return new ProtocolInfos(StringUtils.join(list, ","));
	}    
             

}
