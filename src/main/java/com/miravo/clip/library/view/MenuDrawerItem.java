/*
 * Holds the data for one menu drawer entry. The two constructors set the icon, icon size, title,
 * action id and, in the longer form, the disclosure flag. Everything else, such as type, resource
 * path and value, colors, event name, section and position, starts as null, 0 or false and is
 * filled in through setters. The three color setters pass their value through formatColor, so a
 * stored color always starts with "#". The public string constants list type values and resource
 * identifiers as plain strings.
 */
package com.miravo.clip.library.view;

/**
 * Model representing one item in the menu drawer.
 */
public class MenuDrawerItem {

    /**
     * Type values are bare identifiers with no prefix, unlike the resource identifiers below.
     */
    public static final String APPLICATION_TYPE_PAGE = "application_page";
    public static final String APPLICATION_TYPE_IN_APP_SITE = "in_app_site";
    public static final String APPLICATION_TYPE_EXTERNAL_SITE = "external_site";
    public static final String APPLICATION_TYPE_INTERNAL_SITE = "internal_site";
    public static final String APPLICATION_TYPE_OS_APP_SITE = "os_app_site";
    public static final String APPLICATION_TYPE_RSS_FEED = "rss_feed";
    public static final String APPLICATION_TYPE_EMAIL = "email";
    public static final String APPLICATION_TYPE_PHONE = "phone";
    public static final String APPLICATION_TYPE_SMS = "sms";

    /**
     * Two more type values, kept apart from the general types above.
     */
    public static final String APPLICATION_TYPE_REG_STATUS_SITE = "registration_status";
    public static final String APPLICATION_TYPE_RESET_REG_STATUS = "reset_registration_status";

    /**
     * Resource identifiers use a "kind:name" form, where the part before the colon is page, feed
     * or application.
     */
    public static final String RESOURCE_PAGE_PORTAL = "page:portal";
    public static final String RESOURCE_PAGE_LOCATION = "page:location";
    public static final String RESOURCE_PAGE_ON_AIR_SCHEDULE = "page:on_air_schedule";
    public static final String RESOURCE_PAGE_ALARM_CLOCK = "page:alarm_clock";
    public static final String RESOURCE_PAGE_QUANTCAST = "page:quantcast";
    public static final String RESOURCE_PAGE_PRIVACY_POLICY = "page:privacy_policy";
    public static final String RESOURCE_PAGE_NIELSEN_MEASUREMENT = "page:nielsen_measurement";
    public static final String RESOURCE_PAGE_ARTIST_FEED = "page:artist_feed";
    public static final String RESOURCE_PAGE_SONG_TIMING = "page:song_timing";
    public static final String RESOURCE_PAGE_TALK_BACK = "page:talkback";
    public static final String RESOURCE_PAGE_ACCOUNT_SETTINGS = "page:account_settings";
    public static final String RESOURCE_PAGE_FAVORITE_SONGS = "page:favorite_songs";
    public static final String RESOURCE_PAGE_FAVORITE_OFF = "page:favorite_off";
    public static final String RESOURCE_PAGE_FAVORITE_ON = "page:favorite_on";
    public static final String RESOURCE_PAGE_FAVORITE_GENRE_TOGGLE = "page:favorite_genre_toggle";
    public static final String RESOURCE_PAGE_DEBUG = "page:debug";
    public static final String RESOURCE_PAGE_CLIP_LIST = "page:clip_list";
    public static final String RESOURCE_PAGE_PODCASTS = "page:podcasts";

    /**
     * Contact targets taken from the feed, one each for email, phone and SMS.
     */
    public static final String RESOURCE_FEED_CONTACT_EMAIL = "feed:contact_email";
    public static final String RESOURCE_FEED_CONTACT_PHONE = "feed:contact_phone";
    public static final String RESOURCE_FEED_CONTACT_SMS = "feed:contact_sms";

    /**
     * Some targets exist in both an application: and a feed: form, for example support_email.
     */
    public static final String RESOURCE_APPLICATION_SUPPORT_EMAIL = "application:support_email";
    public static final String RESOURCE_APPLICATION_CONTACT_EMAIL = "application:contact_email";
    public static final String RESOURCE_FEED_SUPPORT_EMAIL = "feed:support_email";

    /**
     * Link targets; most come as an application:/feed: pair that differs only in the prefix.
     */
    public static final String RESOURCE_FEED_WEBSITE_URL = "feed:website_url";
    public static final String RESOURCE_APPLICATION_FACEBOOK_URL = "application:facebook_url";
    public static final String RESOURCE_FEED_FACEBOOK_URL = "feed:facebook_url";
    public static final String RESOURCE_APPLICATION_TWITTER_URL = "application:twitter_url";
    public static final String RESOURCE_FEED_TWITTER_URL = "feed:twitter_url";
    public static final String RESOURCE_APPLICATION_INSTAGRAM_URL = "application:instagram_url";
    public static final String RESOURCE_FEED_INSTAGRAM_URL = "feed:instagram_url";
    public static final String RESOURCE_APPLICATION_YOUTUBE_URL = "application:youtube_url";
    public static final String RESOURCE_FEED_YOUTUBE_URL = "feed:youtube_url";

    /**
     * A number in a later comment is a pixel or scale value only if the drawing code treats it so;
     * this class just stores the float.
     */
    private String mIcon;
    private float mIconSize;
    private String mTitle;
    private String mType;
    private String mResourcePath;
    private String mResourceValue;
    /**
     * The three color fields stay null until their setters run, because the constructors never
     * call formatColor.
     */
    private String mBackgroundColor;
    private String mIconColor;
    private String mTextColor;
    private String mLocalyticsEvent;
    /**
     * Section and position are plain ints that default to 0 and are only changed by their setters.
     */
    private int mSection;
    private int mPosition;
    private int mActionId;
    private boolean mDisclosure;

    /**
     * Disclosure is not set here, so it stays false; type, resources, colors and event stay null.
     */
    public MenuDrawerItem(String icon, float iconSize, String title, int actionId) {

        setIcon(icon);
        setIconSize(iconSize);
        setTitle(title);
        setActionId(actionId);
    }

    /**
     * Same as the four-argument constructor, plus the disclosure flag.
     */
    public MenuDrawerItem(String icon, float iconSize, String title, int actionId, boolean disclosure) {

        setIcon(icon);
        setIconSize(iconSize);
        setTitle(title);
        setActionId(actionId);
        setDisclosure(disclosure);
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public float getIconSize() {
        return mIconSize;
    }

    public void setIconSize(float iconSize) {
        mIconSize = iconSize;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getResourcePath() {
        return mResourcePath;
    }

    public void setResourcePath(String resourcePath) {
        mResourcePath = resourcePath;
    }

    public String getResourceValue() {
        return mResourceValue;
    }

    public void setResourceValue(String resourceValue) {
        mResourceValue = resourceValue;
    }

    /**
     * Returns null if setBackgroundColor was never called; otherwise returns the value already
     * normalized to start with "#".
     */
    public String getBackgroundColor() {

        return mBackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {

        // Normalized on the way in, so getters never need to add the "#".
        mBackgroundColor = formatColor(backgroundColor);
    }

    public String getIconColor() {

        return mIconColor;
    }

    public void setIconColor(String iconColor) {

        mIconColor = formatColor(iconColor);
    }

    public String getTextColor() {

        return mTextColor;
    }

    public void setTextColor(String textColor) {

        mTextColor = formatColor(textColor);
    }

    public String getLocalyticsEvent() {
        return mLocalyticsEvent;
    }

    public void setLocalyticsEvent(String event) {
        mLocalyticsEvent = event;
    }

    public int getSection() {
        return mSection;
    }

    /**
     * The parameter shares the field's name, so "this." is needed to write to the field.
     */
    public void setSection(int mSection) {
        this.mSection = mSection;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public int getActionId() {
        return mActionId;
    }

    /**
     * Also called from both constructors, so the action id is always set at construction.
     */
    public void setActionId(int mActionId) {
        this.mActionId = mActionId;
    }

    public boolean getDisclosure() {
        return mDisclosure;
    }

    public void setDisclosure(boolean disclosure) {
        this.mDisclosure = disclosure;
    }

    // ***************
    // other functions
    // ***************

    private String formatColor(String color) {

        // A null color becomes "#000000", so clearing a color through a setter stores black, not
        // null.
        if (color == null) {
            color = "#000000";
        } else if (!color.startsWith("#")) {
            // Only the prefix is added and the hex digits are not checked; for example "ff8800"
            // becomes "#ff8800", while "#ff8800" is kept as it is.
            color = String.format("#%s", color);
        }
        return color;
    }

}
