/*
 * Two accessors, getType and getTerm, are all a term class has to supply.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

/**
 * One term of a media query: its type and its value as the query endpoint reads them.
 */
public interface Term {

    String getType();

    String getTerm();
}
