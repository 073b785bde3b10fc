package SparkER.DataStructures;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An entity to resolve: a number that identifies it within one run, its id in the source (its
 * IRI), and its attributes, each a name and a text value.
 */
public class Profile implements Serializable {

    private final int mId;

    private final String mOriginalID;

    private final Map<String, String> mAttributes;

    public Profile(final int theId, final String theOriginalID, final Map<String, String> theAttributes) {
        mId = theId;
        mOriginalID = theOriginalID;
        mAttributes = new LinkedHashMap<>(theAttributes);
    }

    public int id() {
        return mId;
    }

    public String originalID() {
        return mOriginalID;
    }

    public Map<String, String> attributes() {
        return Collections.unmodifiableMap(mAttributes);
    }

    @Override
    public boolean equals(final Object theObj) {
        return theObj instanceof Profile && ((Profile) theObj).mId == mId && Objects.equals(((Profile) theObj).mOriginalID, mOriginalID)
               && ((Profile) theObj).mAttributes.equals(mAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mOriginalID, mAttributes);
    }

    @Override
    public String toString() {
        return "Profile(" + mId + ", " + mOriginalID + ", " + mAttributes + ")";
    }
}
