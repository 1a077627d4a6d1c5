/*
 * Value object for a piece of label text tagged with its LabelKind, with equality and hashing over
 * both fields.
 */
package app.reminder;

import kotlin.jvm.internal.Intrinsics;

public final class Label {
    public final LabelKind kind;
    public final String text;

    public Label(String text, LabelKind kind) {
        // text must not be null, while kind is stored exactly as given.
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.kind = kind;
    }

    public final boolean equals(Object other) {
        if (this == (other)) {
            return true;
        }
        if (!(other instanceof Label)) {
            return false;
        }
        Label label = (Label)other;
        if (!Intrinsics.areEqual(this.text, label.text)) {
            return false;
        }
        return this.kind == label.kind;
    }

    public final int hashCode() {
        // Computes the text hash times 31 plus the kind hash, the usual way of combining two
        // fields.
        int n = this.text.hashCode() * 31;
        return this.kind.hashCode() + n;
    }

    public final String toString() {
        return "Label(text=" + this.text + ", kind=" + this.kind + ")";
    }
}
