package fi.lanrovia.hbx.api.hal;

/*
 * Base class for selectors that map HAL profiles to classes.
 */
 public abstract class TypeSelector
{
}
