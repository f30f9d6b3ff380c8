/*
 * Holds one feed item's fields, filled in by the feed's parser through the package-private
 * setters. Equality and hashing use the identifier alone, so sets of read items match items across
 * reloads. The persistent read flag lives in shared preferences keyed by identifier. It is loaded
 * on first use into an in-memory cache, which setHasPersistentReadFlag updates and
 * resetPersistentReadFlags drops.
 */
package com.scoreloop.client.android.core.addon;

import android.content.Context;
import android.content.SharedPreferences;

import com.scoreloop.client.android.core.PublishedFor__2_0_0;
import com.scoreloop.client.android.core.PublishedFor__3_0_0;

import java.util.Date;
import java.util.List;

/**
 * An individual RSS item as read by a {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed} instance.
 * <p>
 * An {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem} is
 * identified by its {@link com.scoreloop.client.android.core.addon.RSSItem#getIdentifier() identifier},
 * the <code>guid</code> element of the feed item.
 * </p>
 * <p>
 * An item is {@link com.scoreloop.client.android.core.addon.RSSItem#isSticky() sticky} if it has a
 * <code>source</code> element whose <code>url</code> is the feed's own URL and whose text is <code>Sticky</code>.
 * </p>
 * <p>
 * Besides the session read flag kept by the {@link com.scoreloop.client.android.core.addon.RSSFeed RSSFeed},
 * an item has a <i>persistent</i> read flag that is stored in the shared preferences.
 * </p>
 */
public class RSSItem {

    /**
     * All items' flags share this one preferences file, so a reset clears the flags of every item,
     * including items that are not passed in.
     */
    private static final String PERSISTENT_STORE = "com.scoreloop.feed";
    
    /**
     * Three states: null means not yet loaded from storage, and the other two values mirror the
     * stored flag.
     */
    private Boolean persistentReadFlag;

    private final Context context;
    
    private String description;
    private String identifier;
    private String imageUrl;
    private String linkUrl;
    private Date pubDate;
    private boolean sticky;
    private String title;
        
    /**
     * Clears all stored persistent read flags and the cached persistent read flags of the given
     * {@link com.scoreloop.client.android.core.addon.RSSItem RSSItems}.
     *  
     * @param context the context whose shared preferences hold the flags
     * @param items a list of 
     * {@link com.scoreloop.client.android.core.addon.RSSItem RSSItems} to reset
     */
    @SuppressWarnings("boxing")
    @PublishedFor__2_0_0
    public static void resetPersistentReadFlags(final Context context, final List<RSSItem> items) {
        SharedPreferences store = context.getSharedPreferences(RSSItem.PERSISTENT_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = store.edit();
        // The whole file is cleared, not only the given items' keys. Only the listed items lose
        // their cached flag; other live instances keep their old cached value.
        editor.clear();
        editor.commit();

        for (final RSSItem item : items) {
            item.persistentReadFlag = null;
        }
    }
    
    RSSItem(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        this.context =  context;
    }
        
    /**
     * Only the identifier is compared. getIdentifier throws when it is unset, so an item without
     * an identifier cannot be compared, hashed or stored in a set.
     */
    @Override
    public final boolean equals(final Object other) {
        boolean result;
        if (this == other) {
            result = true;
        }
        else if ((other == null) || (this.getClass() != other.getClass())) {
            result = false;
        }
        else {
            final RSSItem that = (RSSItem)other;           
            result = this.getIdentifier().equals(that.getIdentifier());
        }
        return result;
    }

    /**
     * Returns the description of a {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}
     */
    @PublishedFor__2_0_0
    public String getDescription() {
        return description;
    }

    /**
     * Returns the globally unique identifier (GUID) of a {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}
     */
    @PublishedFor__2_0_0
    public String getIdentifier() {
        // A missing identifier is reported by this exception instead of a null return. isValid
        // relies on it.
        if (identifier == null) {
            throw new IllegalStateException("identifier of RSSItem must not be null");
        }
        return identifier;
    }

    /**
     * Returns the URL string for the <i>image</i> URL of a {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}. 
     * This URL is taken from the <code>url</code> attribute of an <code>enclosure</code> element
     * of type <code>image/png</code>, <code>image/x-png</code> or <code>image/jpeg</code>.
     */
    @PublishedFor__2_0_0
    public String getImageUrlString() {
        return imageUrl;
    }

    /**
     * Returns the URL string for the <i>link</i> URL of a {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}.
     */
    @PublishedFor__2_0_0
    public String getLinkUrlString() {
        return linkUrl;
    }

    /**
     * Returns the publication date of the feed item, or <code>null</code> if it is missing or could not be parsed.
     */
    @PublishedFor__3_0_0
    public Date getPubDate() {
        return pubDate;
    }

    /**
     * Returns the title of a {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}.
     */
    @PublishedFor__2_0_0
    public String getTitle() {
        return title;
    }

    /**
     * Kept consistent with equals, which also compares only the identifier.
     */
    @Override
    public final int hashCode() {
        return this.getIdentifier().hashCode();
    }

    /**
     * Returns the current state of the persistent read flag associated with the
     * specified {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}.
     */
    @PublishedFor__2_0_0
    public boolean hasPersistentReadFlag() {
        // The first call reads the store, with false as the default when no entry exists, and
        // caches the result for later calls.
        if (persistentReadFlag != null) {
            return persistentReadFlag;
        }
        final SharedPreferences store = context.getSharedPreferences(PERSISTENT_STORE, Context.MODE_PRIVATE);
        persistentReadFlag = store.getBoolean(getIdentifier(), false);
        return persistentReadFlag;
    }

    /**
     * Returns <code>true</code> if the {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem} is a sticky item.
     */
    @PublishedFor__2_0_0
    public boolean isSticky() {
        return sticky;
    }

    final boolean isValid() {
        boolean ret;
        try {
            ret = (getTitle() != null) && (getIdentifier() != null);
        }
        catch (Exception e) {
            // This catches the IllegalStateException thrown by getIdentifier when no identifier
            // has been set.
            ret = false;
        }
        return ret;
    }

    final void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Sets and stores the persistent <i>read</i> flag of an 
     * {@link com.scoreloop.client.android.core.addon.RSSItem RSSItem}.
     * 
     * @param readFlag the new value of the flag
     */
    @PublishedFor__2_0_0
    public void setHasPersistentReadFlag(final boolean readFlag) {
        // Reading the current flag first avoids a write when nothing changes. If the flag was not
        // yet cached, this read also loads it from storage.
        final boolean currentFlag = this.hasPersistentReadFlag();
        if (currentFlag != readFlag) {
            final SharedPreferences storage = context.getSharedPreferences(PERSISTENT_STORE, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = storage.edit();
            editor.putBoolean(this.getIdentifier(), readFlag);
            // commit writes synchronously before the cached value is updated.
            editor.commit();
            this.persistentReadFlag = readFlag;
        }
    }

    final void setIdentifier(final String identifier) {
        // Rejecting null here keeps getIdentifier from ever returning null once an identifier has
        // been set.
        if (identifier == null) {
            throw new IllegalArgumentException("identifier must not be null");
        }
        this.identifier = identifier;
    }

    final void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    final void setLinkUrl(final String url) {
        this.linkUrl = url;
    }

    final void setPubDate(final Date pubDate) {
        this.pubDate = pubDate;
    }
    
    final void setSticky(final boolean sticky) {
        this.sticky = sticky;
    }

    final void setTitle(final String title) {
        this.title = title;
    }
    
}
