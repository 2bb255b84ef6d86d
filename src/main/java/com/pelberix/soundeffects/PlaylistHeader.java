/*
 * Holds a playlist's header as plain public fields that subclasses inherit, and copies them from
 * one header to another. copyHeader assigns each field from its argument in turn. Afterwards both
 * headers refer to the same string objects, which is harmless because strings cannot change. A
 * null argument throws NullPointerException at the first read.
 */
package com.pelberix.soundeffects;

/**
 * The header fields of a playlist: the metadata the playlist managers copy from a loaded
 * Playlist to the PlaylistBuilder that expands it, and that build() carries into the new
 * Playlist. Only author, version, createdAt and maxAgeMillis are saved in a playlist file.
 */
abstract class PlaylistHeader {
    public String author;
    public String version;
    /**
     * createdAt and maxAgeMillis are primitives, so a header that never sets them reads 0 rather
     * than null, and copyHeader carries that 0 across.
     */
    public long createdAt;
    public long maxAgeMillis;
    /**
     * Every field from here on is a String that defaults to null; copyHeader copies nulls as they
     * are, so a field unset in the source clears the same field in the target.
     */
    public String action, annotation, artist, artwork, authors, background, baseUrl, category, copyright;
    public String created, createdTime, creator, defaultText, description, descriptionPrefix, endIndex;
    public String endItems, extra, extraData, extraOne, extraThree, extraTwo, extras, flags, folderPath;
    public String format, iconUri, iconUrl, image, imageName, imageResIds, imageUrl, info, itemCount;
    public String items, keywords, largeIconUri, lastUpdated, link, location, log, logoName, media;
    public String modifiedAt, notes, options, path, playlistGroup, position, refTime, revision, settings;
    public String shuffle, sortOrder, sourceFile, sourceType, sourceUrl, startIndex, startItems;
    public String startTrack, timestamp, titlePrefix, trackOrder, trackTypePrefix, type, updatedAt, url;

    /** Copies every header field of from into this header. */
    void copyHeader(PlaylistHeader from) {
        // Each field is assigned by name, with no reflection. A field added to the class must also
        // be added to this list, or copyHeader leaves it unchanged in the target.
        author = from.author;
        version = from.version;
        createdAt = from.createdAt;
        maxAgeMillis = from.maxAgeMillis;
        action = from.action; annotation = from.annotation; artist = from.artist; artwork = from.artwork;
        authors = from.authors; background = from.background; baseUrl = from.baseUrl;
        category = from.category; copyright = from.copyright; created = from.created;
        createdTime = from.createdTime; creator = from.creator; defaultText = from.defaultText;
        description = from.description; descriptionPrefix = from.descriptionPrefix;
        endIndex = from.endIndex; endItems = from.endItems; extra = from.extra; extraData = from.extraData;
        extraOne = from.extraOne; extraThree = from.extraThree; extraTwo = from.extraTwo;
        extras = from.extras; flags = from.flags; folderPath = from.folderPath; format = from.format;
        iconUri = from.iconUri; iconUrl = from.iconUrl; image = from.image; imageName = from.imageName;
        imageResIds = from.imageResIds; imageUrl = from.imageUrl; info = from.info;
        itemCount = from.itemCount; items = from.items; keywords = from.keywords;
        largeIconUri = from.largeIconUri; lastUpdated = from.lastUpdated; link = from.link;
        location = from.location; log = from.log; logoName = from.logoName; media = from.media;
        modifiedAt = from.modifiedAt; notes = from.notes; options = from.options; path = from.path;
        playlistGroup = from.playlistGroup; position = from.position; refTime = from.refTime;
        revision = from.revision; settings = from.settings; shuffle = from.shuffle;
        sortOrder = from.sortOrder; sourceFile = from.sourceFile; sourceType = from.sourceType;
        sourceUrl = from.sourceUrl; startIndex = from.startIndex; startItems = from.startItems;
        startTrack = from.startTrack; timestamp = from.timestamp; titlePrefix = from.titlePrefix;
        trackOrder = from.trackOrder; trackTypePrefix = from.trackTypePrefix; type = from.type;
        // url is the last field declared, so this completes the set. The order of the assignments
        // does not matter, since none of them reads a field of this header.
        updatedAt = from.updatedAt; url = from.url;
    }
}
