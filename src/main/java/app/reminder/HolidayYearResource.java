/*
 * Parses, checks and serializes one year's holiday resource: a JSON envelope carrying the year, a
 * revision, a SHA-256 digest and the holiday payload as a string. parse rejects anything that does
 * not match this shape and builds a date-to-label map from the payload. toMap and toJsonString
 * rebuild the envelope and leave labels out, since parse recomputes them. Instances are value
 * objects compared on all five fields.
 */
package app.reminder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import helpers.HashHelper;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class HolidayYearResource {
    /**
     * Seven fixed pairs, each mapping a holiday name found in the payload to the label used in its
     * place. Names that are not listed keep their own text.
     */
    public static final Object DEFAULT_LABELS;
    public final int year;
    public final int revision;
    public final String digest;
    public final String payload;
    /**
     * Keyed by ISO yyyy-MM-dd dates, in payload order.
     */
    public final Map<String, String> labels;

    static {
        Pair[] pairs = new Pair[]{new Pair("\u5143\u65e6", "\u5143\u65e6"), new Pair("\u6625\u8282", "\u6625\u8282"), new Pair("\u6e05\u660e\u8282", "\u6e05\u660e"), new Pair("\u52b3\u52a8\u8282", "\u52b3\u52a8"), new Pair("\u7aef\u5348\u8282", "\u7aef\u5348"), new Pair("\u4e2d\u79cb\u8282", "\u4e2d\u79cb"), new Pair("\u56fd\u5e86\u8282", "\u56fd\u5e86")};
        DEFAULT_LABELS = MapsKt.mapOf(pairs);
    }

    /**
     * Reads the stored or installed form: formatVersion 1, year in 1900..2200, a positive
     * revision, sha256 the lowercase hex SHA-256 of the payload's UTF-8 bytes, and a payload of
     * {"days": [{"date": "yyyy-MM-dd", "name": ...}]}. Each day's label is its DEFAULT_LABELS
     * short form, or the name itself. Anything else throws IllegalArgumentException.
     */
    public static HolidayYearResource parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // json.get throws for a missing key, and that exception is turned into the
            // malformed-resource error.
            Object year = json.get("year");
            Object revision = json.get("revision");
            // formatVersion must be the Integer 1, so 1.0 in the JSON is rejected. year and
            // revision must also be Integer values, so a number too large for an int is rejected
            // as well.
            if (!Objects.equals(json.get("formatVersion"), 1) || !(year instanceof Integer) || !(revision instanceof Integer)
                    || (Integer) year < 1900 || (Integer) year > 2200 || (Integer) revision <= 0) {
                throw new IllegalArgumentException("Unsupported holiday resource.");
            }
            String payload = json.getString("payload");
            String digest = json.getString("sha256");
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, 64 characters in total, so an uppercase
            // digest never matches.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            if (!hex.toString().equals(digest)) {
                throw new IllegalArgumentException("Holiday payload digest mismatch.");
            }
            // The payload must itself be JSON containing a days array.
            JSONArray days = new JSONObject(payload).getJSONArray("days");
            Map<String, String> shortNames = (Map<String, String>) DEFAULT_LABELS;
            LinkedHashMap<String, String> labels = new LinkedHashMap<>();
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                String name = day.getString("name");
                String shortName = shortNames.get(name);
                // Dates are normalized through LocalDate, so an invalid date fails. If a date
                // appears twice, the later name replaces the earlier label but the entry keeps its
                // first position.
                labels.put(LocalDate.parse(day.getString("date")).toString(), shortName != null ? shortName : name);
            }
            return new HolidayYearResource((Integer) year, (Integer) revision, digest, payload, labels);
        } catch (IllegalArgumentException e) {
            // The method's own rejections pass through with their messages. Other exceptions, such
            // as JSONException, DateTimeParseException or a missing SHA-256 provider, are wrapped
            // as malformed.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed holiday resource.", e);
        }
    }

    public HolidayYearResource(int year, int revision, String digest, String payload, Map<String, String> labels) {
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
        // Folds the fields in declaration order: year and revision directly, digest and payload
        // through HashHelper.mixString with 31, and labels last.
        int mixed = HashHelper.mixString(HashHelper.mixString((Integer.hashCode(this.revision) + n) * 31, 31, this.digest), 31, this.payload);
        return this.labels.hashCode() + mixed;
    }

    public final String toString() {
        return "NiumaHolidayYearResource(year=" + this.year + ", revision=" + this.revision + ", digest=" + this.digest + ", payload=" + this.payload + ", labels=" + this.labels + ")";
    }

    public final Map toMap() {
        // Contains only year, revision and sha256. The same map is the summary the repository
        // lists and the base of the JSON envelope.
        Pair[] pairs = new Pair[]{new Pair("year", this.year), new Pair("revision", this.revision), new Pair("sha256", this.digest)};
        return MapsKt.mapOf(pairs);
    }

    public final String toJsonString() {
        try {
            // Writes the stored digest back unchanged, so the output passes parse only while that
            // digest still matches the payload.
            JSONObject jsonObject = new JSONObject(this.toMap()).put("formatVersion", 1).put("payload", this.payload);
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
        // Because of type erasure the cast is unchecked, so the original exception escapes
        // unchanged and nothing is returned.
        throw (T) thrown;
    }
}
