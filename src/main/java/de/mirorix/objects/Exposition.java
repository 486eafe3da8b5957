/*
 * Holds eleven package-private boolean flags, each read through its own is-getter; with no
 * setters, a flag stays false unless code that can reach package-private fields assigns it.
 */
package de.mirorix.objects;

public class Exposition {

    boolean SS;

    boolean SE;

    boolean SO;

    boolean SW;

    boolean NW;

    boolean EE;

    boolean OO;

    boolean WW;

    boolean NN;

    boolean NE;

    boolean NO;


    public boolean isSS() {
        return SS;
    }

    public boolean isSE() {
        return SE;
    }

    public boolean isSO() {
        return SO;
    }

    public boolean isSW() {
        return SW;
    }

    public boolean isNW() {
        return NW;
    }

    public boolean isEE() {
        return EE;
    }

    public boolean isOO() {
        return OO;
    }

    public boolean isWW() {
        return WW;
    }

    public boolean isNN() {
        return NN;
    }

    public boolean isNE() {
        return NE;
    }

    public boolean isNO() {
        return NO;
    }
}
