/*
 * Hands the LocalService to jupnp's DefaultServiceManager and adds nothing else, leaving
 * createServiceInstance to subclasses.
 */
package com.evvera.upnp.common;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

/**
 * Service manager for the program's local UPnP services: a subclass creates the implementation
 * object in createServiceInstance().
 */
public abstract class LocalServiceManager<T> extends DefaultServiceManager<T> {

	public LocalServiceManager(LocalService<T> service) {
		super(service);
	}
}
