/*
 * Picks the row-encoder provider that matches the Spark version named in the options. A value
 * starting with "3.4" selects the Spark 3.4 provider, and any other value selects the Spark 3.5
 * provider. A new provider instance is made on each call, and the class cannot be instantiated.
 */
package com.drasator.spark.datasource.write;

import com.drasator.spark.adapter.SparkExpressionRowEncoderProvider;
import com.drasator.spark.spark34.Spark34ExpressionRowEncoderProvider;
import com.drasator.spark.spark35.Spark35ExpressionRowEncoderProvider;
import com.drasator.spark.utils.Options;

import java.util.Map;

public class SparkExpressionRowEncoderFactory {

  private SparkExpressionRowEncoderFactory() {
  }

  public static SparkExpressionRowEncoderProvider getSparkRowEncoderProvider(Map<String, String> options) {
    // Looks the key up directly in the map by the option's name, so the key must match exactly in
    // case.
    final String sparkVersion = options.get(Options.SPARK_VERSION.getName());
    final SparkExpressionRowEncoderProvider sparkRowEncoder;
    // Without an explicit version the Spark 3.5 encoder is used
    if(sparkVersion != null && sparkVersion.startsWith("3.4")) {
      sparkRowEncoder = new Spark34ExpressionRowEncoderProvider();
    } else {
      sparkRowEncoder = new Spark35ExpressionRowEncoderProvider();
    }
    return sparkRowEncoder;
  }

}

/* kate: indent-width 2; */
