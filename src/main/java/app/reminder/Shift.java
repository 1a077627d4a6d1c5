/*
 * Immutable value for one day's planned shift; all three fields are set once in the constructor
 * and never change.
 */
package app.reminder;

/**
 * The shift planned on a day: its name, palette colour code and whether it is a rest day.
 */
public final class Shift {
    public final String name;
    public final String color;
    public final boolean rest;

    public Shift(String name, String color, boolean rest) {
        this.name = name;
        this.color = color;
        this.rest = rest;
    }
}
