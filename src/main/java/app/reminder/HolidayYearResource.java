package app.reminder;

import java.util.Map;

import org.json.JSONObject;

import collections.MapUtils;
import core.Pair;
import internals.Intrinsics;
import support.HashHelper;

/**
 * Holds one year's data with a revision and a digest. toMap serves listings, and toJsonString is
 * the stored file form.
 */
public final class HolidayYearResource {
    public static final Object DEFAULT_LABELS;
    public final int year;
    public final int revision;
    public final String digest;
    public final String payload;
    public final Map labels;

    static {
        Pair[] pairs = new Pair[]{new Pair("\u5143\u65e6", "\u5143\u65e6"), new Pair("\u6625\u8282", "\u6625\u8282"), new Pair("\u6e05\u660e\u8282", "\u6e05\u660e"), new Pair("\u52b3\u52a8\u8282", "\u52b3\u52a8"), new Pair("\u7aef\u5348\u8282", "\u7aef\u5348"), new Pair("\u4e2d\u79cb\u8282", "\u4e2d\u79cb"), new Pair("\u56fd\u5e86\u8282", "\u56fd\u5e86")};
        DEFAULT_LABELS = MapUtils.mapOf(pairs);
    }

    /**
     * digest and payload must be non-null. labels is not checked, but hashCode calls
     * labels.hashCode(), so a null labels value fails there.
     */
    public HolidayYearResource(int year, int revision, String digest, String payload, Map labels) {
        Intrinsics.checkNotNullParameter(digest, "digest");
        Intrinsics.checkNotNullParameter(payload, "payload");
        this.year = year;
        this.revision = revision;
        this.digest = digest;
        this.payload = payload;
        this.labels = labels;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HolidayYearResource)) {
            return false;
        }
        HolidayYearResource other = (HolidayYearResource)obj;
        if (this.year != other.year) {
            return false;
        }
        if (this.revision != other.revision) {
            return false;
        }
        if (!Intrinsics.areEqual(this.digest, other.digest)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.payload, other.payload)) {
            return false;
        }
        return Intrinsics.areEqual(this.labels, other.labels);
    }

    public final int hashCode() {
        int n = Integer.hashCode(this.year) * 31;
        int mixed = HashHelper.mixString(HashHelper.mixString((Integer.hashCode(this.revision) + n) * 31, 31, this.digest), 31, this.payload);
        return this.labels.hashCode() + mixed;
    }

    public final String toString() {
        return "NiumaHolidayYearResource(year=" + this.year + ", revision=" + this.revision + ", digest=" + this.digest + ", payload=" + this.payload + ", labels=" + this.labels + ")";
    }

    /**
     * Carries only year, revision and the digest under the key "sha256"; payload and labels are
     * left out.
     */
    public final Map toMap() {
        Pair[] pairs = new Pair[]{new Pair("year", this.year), new Pair("revision", this.revision), new Pair("sha256", this.digest)};
        return MapUtils.mapOf(pairs);
    }

    /**
     * The stored form is the toMap keys plus formatVersion 1 and payload; labels are not written.
     * A JSONException is rethrown unchecked.
     */
    public final String toJsonString() {
        try {
            JSONObject jsonObject = new JSONObject((Map)this.toMap()).put("formatVersion", 1).put("payload", this.payload);
            String string = jsonObject.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            return string;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
