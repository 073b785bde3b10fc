package com.selrobex.drasator.entityresolution;

/**
 * Shared keys: the drasator.* strings name options and also serve as JSON payload keys between
 * client and server, so renaming one changes both sides at once.
 */
public interface EntityResolutionConstants {

    String ENTITY_RESOLUTION = "entityresolution";

    String NAME = "er.name";

    String OPTION_ER_DATABASE = "drasator.er.db.name";

    String ER_TARGET_NAMED_GRAPH = "drasator.er.target.named.graph";

    String OPTION_ER_TYPE = "drasator.er.provider.type";

    String OPTION_ER_QUERY = "drasator.er.query";

    String OPTION_ER_COMPUTE = "drasator.external.compute.name";

    String OPTION_ER_COMPUTE_CONNECTION_PROPERTIES = "drasator.external.compute.props";

    String OPTION_ER_EDGE = "drasator.er.edge.label";

    String OPTION_ER_CONFIG = "drasator.er.config";

    String OPTION_ER_INCLUDE_SCORE = "drasator.er.include.score";

    String OPTION_ER_IRI_FIELD_NAME = "drasator.er.iri.field.name";

    String OPTION_ER_THRESHOLD = "drasator.er.similarity.threshold";

    String OPTION_ER_IN_MEMORY_TRIPLES_LIMIT = "drasator.er.in.memory.limit";

    String OPTION_ER_RESULTS_BATCH_SIZE = "drasator.er.results.batch.size";

    String ER_ENTITY1 = "Entity1";

    String ER_ENTITY2 = "Entity2";

    String ER_SCORE = "Score";

    String ER_METADATA_RUN_ON="timestamp";

    String ER_METADATA_USER_NAME="user";

    String ER_METADATA_QUERY="query";

    String ER_METADATA_ER_TYPE="type";

    String ER_METADATA_INCLUDE_SCORE="score";

    String ER_METADATA_CONFIG="config";

    String ER_DRASATOR_ENTITY_MATCH="tag:drasator:api:EntityMatch";

    /**
     * This is the default edge label for ER_EDGE_LABEL. It differs from ER_DRASATOR_ENTITY_MATCH
     * only in the case of the letter after "api:", so the two are easy to confuse.
     */
    String ER_DRASATOR_HAS_ENTITY_MATCH="tag:drasator:api:entityMatch";

    String ER_DRASATOR_ENTITY_MATCH_INFO="tag:drasator:api:EntityMatchInfo";

    String ER_DRASATOR_HAS_ENTITY_MATCH_INFO="tag:drasator:api:hasEntityMatchInfo";

    String ER_DRASATOR_ENTITY_MATCH_METADATA="tag:drasator:api:EntityMatchMetadata";

    String OPTION_ER_DRASATOR_REASONING="drasator.reasoning";

    String OPTION_ER_DRASATOR_REASONING_SCHEMA="drasator.reasoning.schema";

    String ER_EXECUTION_TYPE_IN_MEMORY = "in-memory";

    String ER_NO_PROFILE_FOUND_EXCEPTION = "No entities found";

    String ER_NO_MATCH_EDGE_FOUND_EXCEPTION = "No matching edge found in the dataset";



}
