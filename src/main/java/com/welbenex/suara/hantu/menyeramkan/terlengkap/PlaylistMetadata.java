/*
 * Carries one playlist's descriptive fields and playback position in three directions:
 * copyMetadata takes every field over from another instance, writeMetadata puts every field into a
 * JSONObject, and readMetadata fills every field back from one. Both JSON methods use the same key
 * strings, so a JSON written by writeMetadata and read by readMetadata gives the same values back,
 * and null strings stay null.
 */
package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata that the playlist managers carry over from a loaded playlist to its expanded form:
 * declared once here for both Playlist and Playlist.PlaylistExpander.
 */
class PlaylistMetadata
{
    public String url;
    public String baseUrl;
    public String version;
    public String fileExtension;
    public String basePath;
    public String mimeType;
    public boolean isLocal;
    public String inputPath;
    public String outputPath;
    public String command;
    public String commandOptions;
    public String description;
    public String dateCreated;
    public String dateModified;
    public String author;
    public String category;
    public String language;
    public String trackType;
    public String sortOrder;
    /** Playback position in the current track, in ms. */
    public int currentPosition;

    /**
     * Overwrites every field, currentPosition included, so the copy also resumes at the source's
     * position; the strings are shared, which is harmless because Java strings are immutable.
     */
    void copyMetadata(final PlaylistMetadata from)
    {
        url = from.url;
        baseUrl = from.baseUrl;
        version = from.version;
        fileExtension = from.fileExtension;
        basePath = from.basePath;
        mimeType = from.mimeType;
        isLocal = from.isLocal;
        inputPath = from.inputPath;
        outputPath = from.outputPath;
        command = from.command;
        commandOptions = from.commandOptions;
        description = from.description;
        dateCreated = from.dateCreated;
        dateModified = from.dateModified;
        author = from.author;
        category = from.category;
        language = from.language;
        trackType = from.trackType;
        sortOrder = from.sortOrder;
        currentPosition = from.currentPosition;
    }

    /**
     * Every field is overwritten, so a key missing from the JSON clears what was there before:
     * strings become null, isLocal false and currentPosition 0.
     */
    void readMetadata(final JSONObject json)
    {
        // The null default keeps a missing key apart from an empty string value.
        url = json.optString("url", null);
        baseUrl = json.optString("baseUrl", null);
        version = json.optString("version", null);
        fileExtension = json.optString("fileExtension", null);
        basePath = json.optString("basePath", null);
        mimeType = json.optString("mimeType", null);
        isLocal = json.optBoolean("isLocal");
        inputPath = json.optString("inputPath", null);
        outputPath = json.optString("outputPath", null);
        command = json.optString("command", null);
        commandOptions = json.optString("commandOptions", null);
        description = json.optString("description", null);
        dateCreated = json.optString("dateCreated", null);
        dateModified = json.optString("dateModified", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        language = json.optString("language", null);
        trackType = json.optString("trackType", null);
        sortOrder = json.optString("sortOrder", null);
        // A missing or non-numeric currentPosition gives 0, so playback starts at the top of the
        // track.
        currentPosition = json.optInt("currentPosition");
    }

    void writeMetadata(final JSONObject out) throws JSONException
    {
        // JSONObject.put with a null value removes the key instead of storing it, so null strings
        // are left out here and readMetadata turns them back into null.
        out.put("url", url);
        out.put("baseUrl", baseUrl);
        out.put("version", version);
        out.put("fileExtension", fileExtension);
        out.put("basePath", basePath);
        out.put("mimeType", mimeType);
        out.put("isLocal", isLocal);
        out.put("inputPath", inputPath);
        out.put("outputPath", outputPath);
        out.put("command", command);
        out.put("commandOptions", commandOptions);
        out.put("description", description);
        out.put("dateCreated", dateCreated);
        out.put("dateModified", dateModified);
        out.put("author", author);
        out.put("category", category);
        out.put("language", language);
        out.put("trackType", trackType);
        out.put("sortOrder", sortOrder);
        out.put("currentPosition", currentPosition);
    }
}
