/*
 * Holds resolution results as lists of matched entity pairs, each list stored under a group id.
 */
package com.selrobex.drasator.entityresolution.output;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResolvedEntities implements EntityResolutionOutput {

    Map<String, List<ResolvedEntityPair>> resolvedEntities = new HashMap<>();

    public void addResolvedEntityGroup(final String groupId, final List<ResolvedEntityPair> resolvedEntityPairList) {
        // A second call with the same groupId replaces that group's earlier list.
        resolvedEntities.put(groupId, resolvedEntityPairList);
    }

    public Map<String, List<ResolvedEntityPair>> getResoledEntityPairList() {
        // Returns the internal map itself, so changes a caller makes to it change this object.
        return this.resolvedEntities;
    }

    /**
     * One matched pair: two entity ids and the score the match was given.
     */
    public static class ResolvedEntityPair {
        private String entity1Id;

        private String entity2Id;

        private Double matchScore;

        public ResolvedEntityPair(final String theEntity1Id,
                                  final String theEntity2Id,
                                  final Double theMatchScore) {
            this.entity1Id = theEntity1Id;
            this.entity2Id = theEntity2Id;
            this.matchScore = theMatchScore;
        }

        public String getEntity1Id() {
            return this.entity1Id;
        }

        public String getEntity2Id() {
            return this.entity2Id;
        }

        public Double getMatchScore() {
            return this.matchScore;
        }

    }
}
