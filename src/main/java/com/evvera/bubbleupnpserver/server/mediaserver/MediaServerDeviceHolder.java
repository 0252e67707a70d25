package com.evvera.bubbleupnpserver.server.mediaserver;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.DeviceDiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.c.g_2;
import org.fourthline.cling.a.a.b_2;
import org.fourthline.cling.c.c_2;
import org.fourthline.cling.c.d.e;
import org.fourthline.cling.c.d.f;
import org.fourthline.cling.c.d.g;
import org.fourthline.cling.c.d.h;
import org.fourthline.cling.c.d.i;
import org.fourthline.cling.c.d.j;
import org.fourthline.cling.c.h.ac;
import org.fourthline.cling.c.h.af;
import org.fourthline.cling.c.h.m;
import org.fourthline.cling.c.n;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.model.ProtocolInfos;

/**
 * Builds a MediaServer version 1 device carrying a ConnectionManager and the aggregating
 * ContentDirectory.
 */
public class MediaServerDeviceHolder {

	private static final Logger log = Logger.getLogger(MediaServerDeviceHolder.class.getName());  

	protected final g device;
	protected final h<ContentDirectoryServiceImpl> contentDirectoryService;

	public g getDevice() {
		return device;
	}

    public MediaServerDeviceHolder(final DeviceDiscovery discovery, final String deviceFriendlyName) throws n {

        b_2 factory = new b_2();       
        
        h connectionManagerService = factory.a(ConnectionManagerService.class);		        
        connectionManagerService.setManager(new c_2(connectionManagerService) {
			
			protected ConnectionManagerService createConnectionManagerService() {
				// The first list comes from buildProtocolInfos(), and the second is always empty.
				return new ConnectionManagerService(buildProtocolInfos(), new ProtocolInfos());
			}

			@Override
			protected Object b() {
				return createConnectionManagerService();
			}

			@Override
			protected int c() {
				return 5000;
			}});             
        
        contentDirectoryService = factory.a(ContentDirectoryServiceImpl.class);

        
    	contentDirectoryService.setManager(new c_2(contentDirectoryService, null) {

			protected ContentDirectoryServiceImpl createContentDirectoryService() {
				// Every ContentDirectoryServiceImpl this manager creates shares the discovery
				// passed to this constructor.
				return new ContentDirectoryServiceImpl(discovery);
			}

			@Override
			protected Object b() {
				return createContentDirectoryService();
			}
			
			@Override
			protected int c() {
				return 20000;
			}
		});

        // The identity input is APP_PACKAGE alone, unlike ServerDeviceHolder, which appends its
        // class name, so the two devices start from different inputs.
        device = new g(new e(af.b(Constants.APP_PACKAGE)),
                (m) new ac("MediaServer", 1),
                new org.fourthline.cling.c.d.d_2(                
                        deviceFriendlyName,
                        new i(
                                "Acme Apps",
                        		"http://forum.xda-developers.com/showthread.php?t=1118891"),
                        new j(
                                "BubbleUPnP Server",
                                "BubbleUPnP Server",
                                Constants.APP_VERSION,
                                ""
                        ),
                        new org.fourthline.cling.c.h.j[]{
                                org.fourthline.cling.c.h.j.a("DMS-1.50"),
                                org.fourthline.cling.c.h.j.a("M-DMS-1.50")
                        },                        
                        null), (f[])null,                         
                new h[] {
                        connectionManagerService,
                        contentDirectoryService
                }
        );        
    }
    
	/**
	 * The entries are joined with ",", so no entry may contain a comma. The L16 entries use only
	 * ';' and '='.
	 */
	private ProtocolInfos buildProtocolInfos() {
	
		List<String> list = new ArrayList<String>();
		list.add("http-get:*:audio/wav:*"); 		
		list.add("http-get:*:audio/wave:*");
		list.add("http-get:*:audio/x-wav:*");
		
		// This matches the audio/mpeg DLNA.ORG_PN=MP3 protocol info that
		// ContentDirectoryServiceImpl sets on transcoded resources.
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
		list.add("http-get:*:audio/L16;rate=192000;channels=2:DLNA.ORG_PN=LPCM");
		
		return new ProtocolInfos(g_2.a(list, ","));
	}    
             

}
