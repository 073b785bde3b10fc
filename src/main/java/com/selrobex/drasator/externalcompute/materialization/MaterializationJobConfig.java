/*
 * Holds a materialization job's source (virtual graph name, mapping text, data source type and
 * properties) and target (database and named graph) as plain mutable fields with no checks of
 * their own; validateMaterializationJobDefinition requires the database, the mappings and the data
 * source type to be set.
 */
package com.selrobex.drasator.externalcompute.materialization;

import com.selrobex.drasator.externalcompute.DataSourceType;
import com.selrobex.drasator.externalcompute.ExternalComputeJobDetails;

import java.util.Properties;

/***
 ** This class is used to maintain the materialization job definitions;
 *
 */
public class MaterializationJobConfig implements ExternalComputeJobDetails {

    public static final String DRASATOR_MATERIALIZATION_JOB = "DrasatorMaterialization";
    private String sourceVirtualGraphName; // Is this required
    /**
     * May hold several MAPPING blocks after shared prefix text; parseMapping splits it before each
     * newline that is followed by MAPPING.
     */
    private String sourceVirtualGraphMappings;
    private Properties sourceDataSourceProperties;
    private DataSourceType sourceDataSourceType;
    private String targetDatabaseName;
    private String targetNamedGraphName;


    public String getSourceVirtualGraphName() {
        return sourceVirtualGraphName;
    }

    public void setSourceVirtualGraphName(String virtualGraphName) {
        sourceVirtualGraphName = virtualGraphName;
    }

    public String getSourceVirtualGraphMappings() {
        return sourceVirtualGraphMappings;
    }

    public void setSourceVirtualGraphMappings(String mappings) {
        sourceVirtualGraphMappings = mappings;
    }

    public Properties getSourceDataSourceProperties() {
        return sourceDataSourceProperties;
    }

    /**
     * Stores the caller's Properties object itself, so later changes made through that object are
     * seen through this config.
     */
    public void setSourceDataSourceProperties(Properties dataSourceProperties) {
        sourceDataSourceProperties = dataSourceProperties;
    }

    public String getTargetDatabaseName() {
        return targetDatabaseName;
    }

    public void setTargetDatabaseName(String databaseName) {
        targetDatabaseName = databaseName;
    }

    public String getTargetNamedGraphName() {
        return targetNamedGraphName;
    }

    public void setTargetNamedGraphName(String namedGraphName) {
        targetNamedGraphName = namedGraphName;
    }

    public DataSourceType getSourceDataSourceType() {
        return sourceDataSourceType;
    }

    /**
     * A null type is accepted here but fails validateMaterializationJobDefinition.
     */
    public void setSourceDataSourceType(DataSourceType theSourceDataSourceType) {
        this.sourceDataSourceType = theSourceDataSourceType;
    }
}
