/*
 * Holds one package-wide constant: a boxed Integer set to null.
 */
package de.daltalix.core;

final class ConstantsHolder {
    static final Integer NULL_INTEGER = null;
}
