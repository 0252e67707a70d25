/*
 * Checks the MimeTypes lookups both ways: MIME type to file extension and display name, extension
 * or URL to MIME type, and the list expansion that adds alias types.
 */
package com.evvera.common.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class MimeTypesTest {

    @Test
    public void mapsMimeTypesToExtensions() {
        assertEquals("flac", MimeTypes.getExtensionForMime("audio/x-flac"));
        assertEquals("mkv", MimeTypes.getExtensionForMime("video/x-matroska"));
        // Alias types such as image/jpg map as well, while an unknown type like text/html gives
        // null, or Unknown for the display form.
        assertEquals("jpg", MimeTypes.getExtensionForMime("image/jpg"));
        assertEquals("srt", MimeTypes.getExtensionForMime("text/srt"));
        assertNull(MimeTypes.getExtensionForMime("text/html"));
        assertEquals("MP3", MimeTypes.getDisplayExtension("audio/mpeg"));
        assertEquals("PNG", MimeTypes.getDisplayExtension("image/png"));
        assertEquals("Unknown", MimeTypes.getDisplayExtension("text/html"));
        // isImageType is true for the ISO type and false for image/jpeg, so it is not a test for
        // pictures.
        assertTrue(MimeTypes.isImageType("application/x-iso9660-image"));
        assertFalse(MimeTypes.isImageType("image/jpeg"));
    }

    @Test
    public void mapsExtensionsToMimeTypes() {
        // Extension lookup ignores case, JPG giving image/jpeg, and an unknown extension gives
        // null.
        assertEquals("image/jpeg", MimeTypes.getMimeTypeForExtension("JPG"));
        assertEquals("audio/mpeg", MimeTypes.getMimeTypeForExtension("mp3"));
        assertEquals("video/mp4", MimeTypes.getMimeTypeForExtension("mp4"));
        assertEquals("text/srt", MimeTypes.getMimeTypeForExtension("srt"));
        assertNull(MimeTypes.getMimeTypeForExtension("xyz"));
        // Only the last path segment's extension counts: the query and dotted host and directory
        // names are ignored, and a last segment with no dot gives null.
        assertEquals("audio/flac", MimeTypes.getMimeTypeForUrl("http://host/a.dir/song.FLAC?x=1.mp3"));
        assertNull(MimeTypes.getMimeTypeForUrl("http://host.mp3/dir.mp3/song"));
    }

    @Test
    public void normalizesAliases() {
        // audio/mp3 is inserted right after audio/mpeg, image/jpg already present appears only
        // once, and text/html passes through unchanged.
        assertEquals(Arrays.asList("image/jpeg", "image/jpg", "audio/mpeg", "audio/mp3", "text/html"),
                MimeTypes.normalizeMimeTypes(Arrays.asList("image/jpeg", "image/jpg", "audio/mpeg", "text/html")));
    }
}
