/*
 * Declares two public string constants; the class holds no state or logic.
 */
package fi.lanrovia.hbx.api.provider;

public class Preferences
{
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
