package de.pelnevan.comunio2018.activity;

/**
 * Immutable pair of two values.
 */
public class Pair2<T, S> {
    public final T first;
    public final S second;
    
    public Pair2(T f, S s) {
	first = f;
	second = s;
    }
}
