/*
 * Holds two values of independent types in final public fields.
 */
package de.pelnevan.comunio2018.activity;

public class Pair<T, S> {
    public final T first;
    public final S second;
    
    public Pair(T f, S s) {
	first = f;
	second = s;
    }
}
