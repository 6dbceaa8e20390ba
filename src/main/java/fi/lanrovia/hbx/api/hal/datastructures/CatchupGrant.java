/*
 * Marks a catchup grant resource by its profile string and adds nothing to HalResource.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

public class CatchupGrant extends HalResource {
    public static final String PROFILE_STRING = "http://profiles.example/a/profiles/access/record/catchup";
}
