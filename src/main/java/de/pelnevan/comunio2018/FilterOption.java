/*
 * A named option with an on/off flag that starts enabled.
 */
package de.pelnevan.comunio2018;

class FilterOption {
    public String name;
    public boolean enabled = true;
}
