/*
 * Prepares inputs for the loader. sql2csv takes a mapping whose source is a SQL block, pulls out
 * that SQL query and rewrites the mapping's lines so the block becomes an empty CSV source; it
 * finds the block by reparsing the text with getBeginningLine. readOptions builds a sorted option
 * map, either from a Spark-distributed properties file or from name=value arguments, then prints
 * it through validateOptions with the password masked. isDatabricks detects the runtime from an
 * environment variable, and deleteTemporaryFile uses it to remove the file named by the WRITE_SMS
 * option.
 */
package com.drasator.spark.loader;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMappings;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.drasator.spark.utils.Option;
import com.drasator.spark.utils.Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.spark.SparkFiles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.Iterables;

public class Utils {
  private static final Logger LOGGER = LoggerFactory.getLogger(Spark.class);

  /**
   * Returns the line (from 1) of the '{' that opens the first mapping's source block, or -1 when
   * the text parses but holds no mapping node. Parse errors are rethrown as QueryParseException.
   */
  private static int getBeginningLine(String theMappingsString) {
    try {
      SyntaxTreeBuilder treeBuilder = new SyntaxTreeBuilder(new StringReader(theMappingsString));
      final ASTMappings container = treeBuilder.Mappings();
      final List<Node> astMappings = container.jjtGetChildren();

      for (Node n : astMappings) {
        if (n instanceof ASTMapping) {
          final ASTMapping astMapping = (ASTMapping) n;
          return astMapping.getBeginLine();
        }
      }
    } catch (ParseException e) {
      throw new QueryParseException(e.getMessage(), e);
    }
    return -1;
  }

  /**
   * Mutates lines in place, so the caller must pass a modifiable list. The returned pair holds the
   * trimmed SQL query first and the rewritten mapping text second.
   */
  public static Pair<String, String> sql2csv(List<String> lines) throws IOException {
    try {
      List<Sms2Mapping> mappings = new QueryParserImpl()
              .parseSms2Mappings(Joiner.on(System.lineSeparator()).join(lines), "tag:drasator:api:")
              .second();
      // Exactly one mapping is accepted, so an empty parse result also fails here with
      // IllegalArgumentException.
      Preconditions.checkArgument(mappings.size() == 1, "Multiple mappings prohibited for loading");

      Sms2Mapping mapping = mappings.get(0);
      // checkState throws IllegalStateException when the mapping's source is not SQL.
      Preconditions.checkState(mapping.getSourceModel() == Sms2Mapping.Model.SQL, "Only SQL mappings allowed");

      int begin = getBeginningLine(Joiner.on(System.lineSeparator()).join(lines));
      if (begin == -1) {
        LOGGER.error("Unable to parse the mapping");
        throw new RuntimeException("Unable to parse the mapping");
      }
      // begin is the line (from 1) of the block's '{', and the source query text starts with begin - 1
      // newlines, so end is the line of its '}': the lines of FROM SQL { ... } are replaced.
      int end = Iterables.size(Splitter.on(System.lineSeparator()).split(mapping.getSourceQuery()));
      lines.subList(begin - 1, end).clear();
      lines.add(begin - 1, "FROM CSV {}");

      return Pair.create(mapping.getSourceQuery().trim(), Joiner.on(System.lineSeparator()).join(lines));
    } catch (RuntimeException e) {
      LOGGER.error(String.format("Provided Mapping = %s\nError in parsing the mapping %s",
              Joiner.on(System.lineSeparator()).join(lines),
              e.getMessage()));
      throw e;
    }
  }

  public static boolean isDatabricks() {
    // Only the presence of the variable matters, not its value.
    return System.getenv().containsKey("DATABRICKS_RUNTIME_VERSION");
  }

  public static void deleteTemporaryFile(CLI cli) {
    // Outside that runtime, or without the WRITE_SMS option, nothing is deleted.
    if (Utils.isDatabricks()
        && cli.containsKey(Options.WRITE_SMS.getName())) {
      final String path = cli.get(Options.WRITE_SMS.getName());
      // File.delete also returns false when the file does not exist, so a missing file raises the
      // exception as well.
      boolean fileDeleted = new File(path).delete();
      if (!fileDeleted) {
        throw new DrasatorException(String.format("Unable to delete temporary file: %s", path));
      }
    }
  }

  /**
   * Throws on an empty array. The TreeMap keeps keys sorted, so the printout is alphabetical, and
   * a repeated name keeps its last value.
   */
  public static Map<String, String> readOptions(String[] args) {
    if (args.length == 0) {
      throw new IllegalArgumentException("No input parameters provided!");
    }

    Map<String, String> options = new TreeMap<>();

    // passed parameter definition file
    if (args.length == 1) {
      readOptionsFromFile(options, args[0]);
    }
    // or passing parameters directly on command line
    else {
      readOptionsFromArgs(options, args);
    }

    // some basic validations and printing out what we've read
    validateOptions(options);

    return options;
  }

  private static void readOptionsFromFile(Map<String, String> options, String inputFile) {
    // The name is resolved with SparkFiles.get, so it must refer to a file distributed to the
    // Spark job. Any failure, a missing file included, is wrapped in a RuntimeException.
    try (InputStream is = new FileInputStream(SparkFiles.get(inputFile))) {
      Properties props = new Properties();
      props.load(is);
      props.forEach((key, value) -> options.put(key.toString(), value.toString()));
    } catch (Exception e) {
      throw new RuntimeException("Error loading parameter file", e);
    }
  }

  private static void readOptionsFromArgs(Map<String, String> options, String[] args) {
    for (String arg : args) {
      if (!arg.contains("=")) {
        throw new IllegalArgumentException("Invalid parameter definition in \"" + arg + "\" (name=value format expected)");
      }
      // Splitting at the first '=' only lets values contain '=': "query=a=b" yields name "query"
      // and value "a=b", and "x=" gives an empty value.
      String[] pair = arg.split("=", 2);
      options.put(pair[0], pair[1]);
    }
  }

  /**
   * Only prints; an unrecognized name is flagged but never rejected.
   */
  private static void validateOptions(Map<String, String> options) {
    System.out.println("Parameters:");
    options.forEach((k, v) -> {
      // do not print password as plain text
      if (k.equals(Options.PASSWORD.getName())) {
        // Characters are replaced one for one with '*', so the password's length stays visible.
        v = v.replaceAll(".", "*");
      }
      System.out.print(k + "=" + v);

      Option<?> option = Options.get(k);
      if (option == null) {
        System.out.print(" (**Unrecognized parameter**)");
      }

      System.out.println();
    });
  }
}
