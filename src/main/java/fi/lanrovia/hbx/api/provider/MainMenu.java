/*
 * Defines the built-in main menu as a fixed array of nine enabled HbxMenuItem entries. Each entry
 * has a string-resource label, an absolute icon URL, a menu type and the class name of the
 * activity it opens. The array is built when MainMenu is first initialized, so the HbxMenuItem
 * constructor checks run then, and a failing entry would surface as ExceptionInInitializerError.
 */
package fi.lanrovia.hbx.api.provider;

import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity;
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity;
import fi.lanrovia.hbx.api.client.ui.epg.CatchupTabloidEpgActivity;
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity;
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity;
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity;
import fi.lanrovia.kled.R;

public class MainMenu
{

    /**
     * None of these entries has settings, a literal name or an identifier, so each settings bundle
     * holds only an empty identifier. The program and catch-up entries share one icon, movies and
     * series share another, and voice control reuses the TV icon. The program entry opens the same
     * tabloid EPG class that server MENU_PROGRAM items map to.
     */
    public static HbxMenuItem[] staticMainMenu =
    {
        new HbxMenuItem(R.string.menu_home,
                        "http://demo.example/pctv/resources/app/assets/drawables/customer-icon.png",
                        HbxMenuItem.eMainMenu.MENU_HOME,
                        true,
                        MainActivity.class.getName()),
        new HbxMenuItem(R.string.menu_tv,
                        "http://demo.example/pctv/resources/app/assets/drawables/tv-icon.png",
                        HbxMenuItem.eMainMenu.MENU_TV,
                        true,
                        VideoActivity.class.getName()),
        new HbxMenuItem(R.string.menu_program, /** Actually EPG tabloid **/
                        "http://demo.example/pctv/resources/app/assets/drawables/epg-icon.png",
                        HbxMenuItem.eMainMenu.MENU_PROGRAM,
                        true,
                        TabloidEpgActivity.class.getName()),
        new HbxMenuItem(R.string.menu_catchup,
                        "http://demo.example/pctv/resources/app/assets/drawables/epg-icon.png",
                        HbxMenuItem.eMainMenu.MENU_CATCHUP,
                        true,
                        CatchupTabloidEpgActivity.class.getName()),
        new HbxMenuItem(R.string.menu_movies,
                        "http://demo.example/pctv/resources/app/assets/drawables/movies-icon.png",
                        HbxMenuItem.eMainMenu.MENU_MOVIES,
                        true,
                        MovieActivity.class.getName()),
        new HbxMenuItem(R.string.menu_series,
                        "http://demo.example/pctv/resources/app/assets/drawables/movies-icon.png",
                        HbxMenuItem.eMainMenu.MENU_SERIES,
                        true,
                        SeriesActivity.class.getName()),
        new HbxMenuItem(R.string.menu_recordings,       /** RecordingsListActivity == menu Recordings **/
                        "http://demo.example/pctv/resources/app/assets/drawables/recordings-icon.png",
                        HbxMenuItem.eMainMenu.MENU_RECORDINGS,
                        true,
                        RecordingsListActivity.class.getName()),
        new HbxMenuItem(R.string.menu_voice_control,
                        "http://demo.example/pctv/resources/app/assets/drawables/tv-icon.png",
                        HbxMenuItem.eMainMenu.MENU_VOICE_COMMAND,
                        true,
                        VoiceControlActivity.class.getName()),
        new HbxMenuItem(R.string.menu_settings,
                        "http://demo.example/pctv/resources/app/assets/drawables/settings-icon.png",
                        HbxMenuItem.eMainMenu.MENU_SETTINGS,
                        true,
                        SettingsPreferenceActivity.class.getName()),

    };

}
