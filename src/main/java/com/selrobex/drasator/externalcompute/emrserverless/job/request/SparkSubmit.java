package com.selrobex.drasator.externalcompute.emrserverless.job.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

/*
 // Entry point: Amazon S3 URI of the jar file Hive or Spark SQL script to be executed.
 // Entry point arguments: Arguments for the script that Amazon EMR Serverless will run.
 // Spark submit parameters: Parameters for the hive or spark sql job.
*/
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparkSubmit implements Serializable {


    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public List<String> getEntryPointArguments() {
        return entryPointArguments;
    }

    /**
     * The list is stored by reference, not copied, so later changes to the caller's list change
     * the request.
     */
    public void setEntryPointArguments(List<String> entryPointArguments) {
        this.entryPointArguments = entryPointArguments;
    }

    public String getSparkSubmitParameters() {
        return sparkSubmitParameters;
    }

    public void setSparkSubmitParameters(String sparkSubmitParameters) {
        this.sparkSubmitParameters = sparkSubmitParameters;
    }

    /**
     * JSON names follow the bean accessors: entryPoint, entryPointArguments and
     * sparkSubmitParameters. Null fields are omitted when written.
     */
    private String entryPoint;

    private List<String> entryPointArguments;
    private String sparkSubmitParameters;
}
