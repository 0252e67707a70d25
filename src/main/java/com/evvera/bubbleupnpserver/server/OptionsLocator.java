/*
 * Exposes the program's single live Options object to RequestFactory under the fixed id "options".
 * Creating and finding both return that same instance, so an edit from the web UI changes the
 * running settings.
 */
package com.evvera.bubbleupnpserver.server;

import com.google.web.bindery.requestfactory.shared.Locator;

/**
 * Locates the web UI's OptionsProxy on the program's live options (Main's), so that an edit reaches
 * them and their setters save configuration.xml. There is one such entity.
 */
public class OptionsLocator extends Locator<Options, String> {

    private static final String ID = "options";

    /**
     * Gives back the existing live options rather than a new object.
     */
    @Override
    public Options create(Class<? extends Options> clazz) {
        return Main.getInstance().getOptions();
    }

    @Override
    public Options find(Class<? extends Options> clazz, String id) {
        // Any id other than "options" yields null, and RequestFactory then treats the entity as
        // not found.
        return ID.equals(id) ? Main.getInstance().getOptions() : null;
    }

    @Override
    public Class<Options> getDomainType() {
        return Options.class;
    }

    @Override
    public String getId(Options options) {
        return ID;
    }

    @Override
    public Class<String> getIdType() {
        return String.class;
    }

    @Override
    public Object getVersion(Options options) {
        return options.getVersion();
    }
}
