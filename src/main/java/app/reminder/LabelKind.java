/*
 * The three categories a Label can belong to: announcement, festival or lunar date.
 */
package app.reminder;

public enum LabelKind {
    ANNOUNCEMENT,
    FESTIVAL,
    LUNAR_DATE;

    private LabelKind() {
    }
}
