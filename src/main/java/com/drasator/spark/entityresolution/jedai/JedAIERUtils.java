package com.drasator.spark.entityresolution.jedai;

public class JedAIERUtils {
    /**
     * Using the ids of two entities which link to each other via an edge, generated a unique key (string)
     *
     * @param firstProfileId  the first entities id
     * @param secondProfileId the second entities id
     * @return a unique string for this pair entities
     */
    public static String getProfileIdsKey(int firstProfileId, int secondProfileId) {
        String key;
        // The smaller id goes first so both orders give one key. For example, (9, 2) and (2, 9)
        // both yield "2-9", and equal ids give "5-5".
        if (firstProfileId < secondProfileId) {
            key = firstProfileId + "-" + secondProfileId;
        } else {
            key = secondProfileId + "-" + firstProfileId;
        }
        return key;
    }
}
