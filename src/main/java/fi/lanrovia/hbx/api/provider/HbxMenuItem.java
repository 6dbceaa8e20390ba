/*
 * Describes one main-menu entry: its label, icon link, menu type, target activity class name and
 * launch settings. Entries come either from the resource constructor, which takes a string
 * resource and an explicit activity, or from a server HAL representation. For server entries, the
 * first "xrtv:component" resource supplies the type, identifier, activity and settings. getName
 * picks the resource string or the server label, and getSettingsBundle packs the component
 * settings plus label and identifier under the ARG_ keys.
 * collectionStringToArrayWithOptionalPrefix is a standalone helper for comma-separated strings.
 */
package fi.lanrovia.hbx.api.provider;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.LiveTvActivity;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.client.ui.RadioActivity;
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity;
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity;
import fi.lanrovia.hbx.api.client.ui.SubscriptionActivity;
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity;
import fi.lanrovia.hbx.api.client.ui.epg.CatchupActivity;
import fi.lanrovia.hbx.api.client.ui.epg.ReTVActivity;
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity;
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity;
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HbxMenuItem
{
    public static final String TAG = HbxMenuItem.class.getSimpleName();

    public final static String ARG_SETTINGS_BUNDLE_KEY = "activity_settings_array";
    /**
     * Keys under which getSettingsBundle stores the server label and the identifier.
     */
    public final static String ARG_ACTIVITY_NAME = "activity_name";
    public final static String ARG_ACTIVITY_IDENTIFIER = "activity_identifier";

    public final static String PREFIX_PROVIDER = "pv-";
    public final static String PREFIX_CATEGORY = "ct-";

    public final static String KEY_OFFSET = "offset";
    public final static String KEY_INTERVAL = "interval";
    public final static String KEY_ORDER = "order";
    public final static String KEY_SELECTED_CATEGORIES = "selectedCategories";
    public final static String KEY_SELECTED_PROVIDERS = "selectedProviders";

    /**
     * Main menu items.
     */
    public enum eMainMenu
    {
        /**
         * Each value except MENU_INVALID has a component name in the server constructor's first
         * switch; MENU_INVALID marks an unknown name or a missing component.
         */
        MENU_CUSTOMER,
        MENU_FAVORITE,
        MENU_MOVIES,
        MENU_MOVIES_BY_CATEGORY,
        MENU_RECORDINGS,
        MENU_RADIO,
        MENU_SERVICES,
        MENU_TV,
        MENU_HOME,
        MENU_EPG,
        MENU_CATCHUP,
        MENU_INFO,
        MENU_PROGRAM,
        MENU_RETV,
        MENU_SETTINGS,
        MENU_SERIES,
        MENU_VOICE_COMMAND,
        USER,
        SIGN_OUT,
        SUBSCRIPTIONS,
        MENU_INVALID,
        MENU_PROGRAMS,
    }

    private eMainMenu    type;
    /**
     * -1 marks a server-built item. The resource constructor rejects ids of 0 or less, so getName
     * can tell the two kinds apart by this value.
     */
    private final int    labelResId;
    private final String literalName;
    private final String name;
    /**
     * Empty for resource items; for server items it is the component's identifier, or the menu
     * name when that is absent or no component exists.
     */
    private final String identifier;
    private final boolean enabled;
    private final String  imageLink;
    /**
     * Raw component settings; an empty map for resource items and for server items without a
     * component.
     */
    private final Map settings;
    /**
     * Fully qualified activity class name; an empty string means the type has no screen to open.
     */
    private String linkActivity;

    public HbxMenuItem(int labelStringResourceId, String imageLink, HbxMenuItem.eMainMenu type, boolean enabled, String linkActivity)
    {
        // Disabled items may omit the activity, but enabled ones must name one.
        if(labelStringResourceId <= 0)
        {
            throw new IllegalStateException("Menu item must have a valid string resource");
        }

        if(enabled && Strings.isNullOrEmpty(linkActivity))
        {
            throw new IllegalStateException("Target activity string must point to an existing activity class");
        }

        this.labelResId      = labelStringResourceId;
        this.literalName     = "";
        this.name            = "";
        this.identifier      = "";
        this.imageLink       = imageLink;
        this.type            = type;
        this.enabled         = enabled;
        this.linkActivity    = linkActivity;
        this.settings        = new HashMap();
    }

    /**
     * Server items are always enabled, even when linkActivity ends up empty, because the resource
     * constructor's activity check is not applied here.
     */
    public HbxMenuItem(ReadableRepresentation menuRR)
    {
        this.labelResId = -1;
        this.literalName = (String)menuRR.getValue("menu");

        List<? extends ReadableRepresentation> imageRR = menuRR.getResourcesByRel("xrtv:image");

        // Only the first image's "src" is used; a missing or empty image list gives an empty link.
        if(imageRR != null && imageRR.size() != 0)
        {
            this.imageLink   = (String)(imageRR.get(0).getValue("src"));
        }
        else
        {
            this.imageLink = "";
        }

        this.name = (String) menuRR.getValue("name");
        List<? extends ReadableRepresentation> componentRR = menuRR.getResourcesByRel("xrtv:component");

        // Only the first component is read; later ones are ignored.
        if(componentRR.size() > 0)
        {
            String type = (String) (componentRR.get(0).getValue("name"));
            switch(type)
            {
                case "home":
                    this.type = eMainMenu.MENU_HOME;
                    break;
                case "customer":
                    this.type = eMainMenu.MENU_CUSTOMER;
                    break;
                case "favorite":
                    this.type = eMainMenu.MENU_FAVORITE;
                    break;
                case "movies":
                    this.type = eMainMenu.MENU_MOVIES;
                    break;
                case "movies_by_category":
                    this.type = eMainMenu.MENU_MOVIES_BY_CATEGORY;
                    break;
                case "recordings":
                    this.type = eMainMenu.MENU_RECORDINGS;
                    break;
                case "radio":
                    this.type = eMainMenu.MENU_RADIO;
                    break;
                case "services":
                    this.type = eMainMenu.MENU_SERVICES;
                    break;
                case "livetv":
                    this.type = eMainMenu.MENU_TV;
                    break;
                case "tabloidepg":
                    this.type = eMainMenu.MENU_EPG;
                    break;
                case "catchup":
                    this.type = eMainMenu.MENU_CATCHUP;
                    break;
                case "retv":
                    this.type = eMainMenu.MENU_RETV;
                    break;
                case "voice_command":
                    this.type = eMainMenu.MENU_VOICE_COMMAND;
                    break;
                case "info":
                    this.type = eMainMenu.MENU_INFO;
                    break;
                case "program":
                    this.type = eMainMenu.MENU_PROGRAM;
                    break;
                case "settings":
                    this.type = eMainMenu.MENU_SETTINGS;
                    break;
                case "series":
                    this.type = eMainMenu.MENU_SERIES;
                    break;
                case "user":
                    this.type = eMainMenu.USER;
                    break;
                case "sign_out":
                    this.type = eMainMenu.SIGN_OUT;
                    break;
                case "subscriptions":
                    this.type = eMainMenu.SUBSCRIPTIONS;
                    break;
                case "programs":
                    this.type = eMainMenu.MENU_PROGRAMS;
                    break;
                default:
                    // Unknown component names are logged and become MENU_INVALID, which the second
                    // switch maps to an empty activity.
                    Log.w(TAG, "Invalid menu item:" + type);
                    this.type = eMainMenu.MENU_INVALID;
                    break;
            }

            // Falls back to the menu name when the component has no identifier.
            this.identifier = (String)componentRR.get(0).getValue("identifier", name);

            // Several types share one activity class. Types without a screen get an empty activity
            // name. Server catch-up items open CatchupActivity, while the static menu uses
            // CatchupTabloidEpgActivity. Server live TV items open the channel list, the static menu
            // VideoActivity.
            switch(this.type)
            {
                case MENU_HOME:
                    this.linkActivity = MainActivity.class.getName();
                    break;
                case MENU_CUSTOMER:
                    this.linkActivity = MovieActivity.class.getName();
                    break;
                case MENU_PROGRAM:
                    this.linkActivity = TabloidEpgActivity.class.getName();
                    break;
                case MENU_CATCHUP:
                    this.linkActivity = CatchupActivity.class.getName();
                    break;
                case MENU_FAVORITE:
                    this.linkActivity = MovieActivity.class.getName();
                    break;
                case MENU_MOVIES:
                    this.linkActivity = MovieActivity.class.getName();
                    break;
                case MENU_MOVIES_BY_CATEGORY:
                    // this should be category specific movie class, or have parameter to onset category purpose
                    this.linkActivity = MovieActivity.class.getName();
                    break;
                case MENU_SERIES:
                    this.linkActivity = SeriesActivity.class.getName();
                    break;
                case MENU_RECORDINGS:
                    this.linkActivity = RecordingsListActivity.class.getName();
                    break;
                case MENU_RADIO:
                    this.linkActivity = RadioActivity.class.getName();
                    break;
                case MENU_TV:
                    this.linkActivity = LiveTvActivity.class.getName();
                    break;
                case MENU_VOICE_COMMAND:
                    this.linkActivity = VoiceControlActivity.class.getName();
                    break;
                case MENU_EPG:
                    this.linkActivity = TabloidEpgActivity.class.getName();
                    break;
                case MENU_RETV:
                    this.linkActivity = ReTVActivity.class.getName();
                    break;
                case MENU_SETTINGS:
                    this.linkActivity = SettingsPreferenceActivity.class.getName();
                    break;
                case SUBSCRIPTIONS:
                    this.linkActivity = SubscriptionActivity.class.getName();
                    break;
                // These four types log a warning, while SIGN_OUT and MENU_INVALID get their empty
                // activity without a log entry.
                case MENU_SERVICES:
                case MENU_INFO:
                case MENU_PROGRAMS:
                case USER:
                    Log.w(TAG, "No activity implemented for: " + this.type.toString());
                    this.linkActivity = "";
                    break;
                case SIGN_OUT:
                default:
                    this.linkActivity = "";
                    break;
            }
            // Taken as-is from the component. getSettingsBundle casts each entry to String keys
            // and values without checking, so a non-string value fails there with
            // ClassCastException.
            this.settings = (Map)componentRR.get(0).getValue("settings");
        }
        else
        {
            // Without a component the item is invalid, opens nothing and uses its name as
            // identifier.
            type         = eMainMenu.MENU_INVALID;
            linkActivity = "";
            settings     = new HashMap();
            identifier   = name;
        }

        this.enabled = true;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getImageLink()
    {
        return imageLink;
    }

    public String getLinkActivity()
    {
        return linkActivity;
    }

    public String getName(Context context)
    {
        // -1 marks server items, which show the label from the server; other items resolve their
        // resource through the given Context.
        if(labelResId == -1)
            return literalName;
        else
            return context.getString(labelResId);
    }

    public Bundle getSettingsBundle()
    {
        Bundle bundle = new Bundle();

        // Each setting becomes a string extra under its own key.
        for(Object o : settings.entrySet())
        {
            Map.Entry<String, String> entry = (Map.Entry<String, String>)o;
            Log.v(TAG, "Activity setting " + entry.getKey() + ": " + entry.getValue());

            bundle.putString(entry.getKey(), entry.getValue());
        }

        // Only server items with a non-empty label get the name extra, while the identifier is
        // always written, as an empty string for resource items.
        if(!Strings.isNullOrEmpty(literalName))
            bundle.putString(ARG_ACTIVITY_NAME, literalName);

        bundle.putString(ARG_ACTIVITY_IDENTIFIER, getIdentifier());

        return bundle;
    }

    public eMainMenu getType()
    {
        return type;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @NonNull
    public static String[] collectionStringToArrayWithOptionalPrefix(@Nullable String commaDelimitedList, @Nullable String prefix)
    {
        String[] returnArray;

        // The literal text "null" is treated like a real null and gives an empty array.
        if(commaDelimitedList == null || "null".equals(commaDelimitedList))
        {
            // no categories
            returnArray = new String[0];
        }
        else
        {
            if (prefix == null)
            {
                prefix = "";
            }
            // Splits on commas without trimming and prefixes each piece. For example, "12,7" with
            // "ct-" gives ["ct-12", "ct-7"]. An empty string gives just the prefix, and trailing
            // empty pieces are dropped by String.split, so "a,b," yields two elements.
            returnArray = commaDelimitedList.split(",");
            for (int i = 0; i < returnArray.length; i++)
            {
                returnArray[i] = (prefix + returnArray[i]);
            }
        }
        return returnArray;
    }
}
