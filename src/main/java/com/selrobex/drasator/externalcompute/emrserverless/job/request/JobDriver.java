package com.selrobex.drasator.externalcompute.emrserverless.job.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Applications can use this parameter to run the EMR Serverless job.
 * We support only sparkSubmit programs, and currently don't allow hive at the moment.
 *
 * Use this parameter to specify an entrypoint script and arguments. You can
 * optionally include additional Spark parameters with the sparkSubmitParameters
 * option.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobDriver implements Serializable {

    /**
     * Only Spark submit is modelled. Under NON_NULL, an unset sparkSubmit is left out of the JSON
     * rather than sent as null.
     */
    private SparkSubmit sparkSubmit;

    @JsonProperty("sparkSubmit")
    public SparkSubmit getSparkSubmit() {
        return sparkSubmit;
    }

    @JsonProperty("sparkSubmit")
    public void setSparkSubmit(SparkSubmit sparkSubmit) {
        this.sparkSubmit = sparkSubmit;
    }
}
