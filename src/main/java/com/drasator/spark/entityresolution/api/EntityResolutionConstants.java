/*
 * Shared string constants for entity resolution: column names exchanged between providers and the
 * output writer, IRIs for match nodes and their predicates, metadata keys, command-line option
 * names, and fixed messages and defaults. As interface fields they are all implicitly public,
 * static and final.
 */
package com.drasator.spark.entityresolution.api;

/**
 * This interface contains the constant string values used for entity
 * resolution.
 */
public interface EntityResolutionConstants {
    
    // Default column names 
    String          ER_ENTITY1              = "Entity1";
    /**
     * These column names must match those read by DrasatorEROutputWriter. Entity1, Entity2 and
     * Score are also appended to tag:drasator:api: to form predicates.
     */
    String          ER_ENTITY2              = "Entity2";
    /**
     * The writer converts this column to a double literal.
     */
    String          ER_SCORE                = "Score";
    /**
     * Column holding each cluster's array of pair rows.
     */
    String          ER_ENTITIES              = "Entities";
    /**
     * Its value becomes the last part of the cluster's match IRI.
     */
    String          ER_CLUSTER_ID               = "ClusterId";
 
    // Names used by entity resolution providers
    String          ER_DRASATOR_ENTITY_MATCH              = "tag:drasator:api:EntityMatch";
    /**
     * Default predicate linking an entity to its match node; the edge-label option replaces it.
     */
    String          ER_DRASATOR_HAS_ENTITY_MATCH          = "tag:drasator:api:entityMatch";
    /**
     * Class of score nodes, and the prefix of their IRIs, which end in a per-cluster counter.
     */
    String          ER_DRASATOR_ENTITY_MATCH_INFO         = "tag:drasator:api:EntityMatchInfo";
    String          ER_DRASATOR_HAS_ENTITY_MATCH_INFO     = "tag:drasator:api:hasEntityMatchInfo";

    //ER output(result) writer
    String          ER_OUTPUT_WRITER             = "write.input.ER";
    
    //ER output metadata
    String          ER_OUTPUT_METADATA              = "er.metadata";
    /**
     * Option key under which UnsupervisedER stores the run's start time.
     */
    String          ER_METADATA_RUN_ON              = "timestamp";
    String          ER_METADATA_USER_NAME           = "user";
    String          ER_METADATA_QUERY               = "query";
    String          ER_METADATA_ER_TYPE             = "type";
    String          ER_METADATA_INCLUDE_SCORE       = "score";
    String          ER_METADATA_CONFIG              = "config";
    
    // ER params from CLI
    String          OPTION_ER_DATABASE               = "drasator.er.db.name";
    String          ER_TARGET_NAMED_GRAPH            = "drasator.er.target.named.graph";
    String          OPTION_ER_QUERY                     = "drasator.er.query";
    String          OPTION_ER_EDGE                  = "drasator.er.edge.label";
    String          OPTION_ER_INCLUDE_SCORE         = "drasator.er.include.score";
    String          OPTION_ER_IRI_FIELD_NAME        = "drasator.er.iri.field.name";
    String          OPTION_ER_THRESHOLD             = "drasator.er.similarity.threshold";
    String          OPTION_ER_DATASET_REPARTITION        = "drasator.er.dataset.partition";
    

    
    String          ER_DRASATOR_ENTITY_MATCH_METADATA    = "tag:drasator:api:EntityMatchMetadata";
    
    /**
     * Key for the random UUID that UnsupervisedER generates for each run and that appears in every
     * match IRI.
     */
    String          ER_RUN_ID                           = "drasator.er.run.id";
    String          ER_EXECUTION_TYPE_EXTERNAL_COMPUTE  = "external-compute";
    
    String          ER_NO_PROFILE_FOUND_EXCEPTION        = "No entities found";
    String          ER_NO_MATCH_EDGE_FOUND_EXCEPTION         = "No matching edge found in the dataset";
    
    String          DEFAULT_SPARK_VERSION = "3.5.0";
   
   
}
