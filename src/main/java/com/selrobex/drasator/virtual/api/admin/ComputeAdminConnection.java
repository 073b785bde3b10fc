package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.api.admin.AdminConnection;

import java.util.Properties;

import javax.annotation.Nullable;

/**
 * An admin connection for Drasator Compute.
 */
public interface ComputeAdminConnection extends AdminConnection {

    /**
     * Imports the named graph into the database using the virtual graph.
     *
     * @param database The target database name.
     * @param vgName The name of the virtual graph.
     * @param options The options for the virtual graph.
     * @param mappings The mappings to use.
     * @param namedGraph The named graph to load.
     * @param graphId The graphId of the named graph.
     * @param format The data format.
     * @param removeAll Whether to remove all triples in the db before loading.
     */
    void importGraph(String database, @Nullable String vgName, Properties options, String mappings,
                     String namedGraph, String graphId, @Nullable String format, boolean removeAll);

    /**
     * Imports the JSON or delimited file into the database using the virtual graph.
     *
     * @param database The target database name.
     * @param vgName The name of the virtual graph.
     * @param options The options for the virtual graph.
     * @param mappings The mappings to use.
     * @param namedGraph The named graph for the facts.
     * @param fileType The file type of the input file.
     * @param filePath The local file path.
     */
    void importFile(String database, String vgName, Properties options, String mappings,
                    String namedGraph, VirtualGraphAdminConnection.InputFileType fileType, String filePath);
}
