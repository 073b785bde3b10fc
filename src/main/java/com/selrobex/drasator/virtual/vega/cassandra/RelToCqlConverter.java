/*
 * Turns a Calcite tree over one Cassandra table into a CQL SELECT string, and throws
 * UnsupportedTranslation for any shape it cannot express. Each visit handles a node's input before
 * the node itself, so the TableScan sets the table first. Later nodes read state left by earlier
 * ones: projections and aggregates fill the select map, and a filter sets the WHERE text and the
 * single-partition flag that a sort requires. toCqlString assembles the collected parts after the
 * walk. The fields are never reset, so an instance serves one convert call.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMatch;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.logging.log4j.util.Strings;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public class RelToCqlConverter extends RelShuttleImpl {
  /**
   * Only these five kinds are rendered; getAggregateProjection rejects any other.
   */
  private static final ImmutableMap<SqlKind, String> SQL_TO_CQL_DB_AGGREGATE_FUNCTIONS = ImmutableMap.<SqlKind, String>builder()
      .put(SqlKind.COUNT, "COUNT")
      .put(SqlKind.MAX, "MAX")
      .put(SqlKind.MIN, "MIN")
      .put(SqlKind.SUM, "SUM")
      .put(SqlKind.AVG, "AVG")
      .build();

  /**
   * Maps a quoted source column or aggregate expression to its quoted output name. Insertion order
   * is the SELECT order, and an empty map renders as *.
   */
  private Map<String, String> selectFields = new LinkedHashMap<>();

  private RelOptTable table;
  private CassandraTable cassandraTable;
  private String match;
  private boolean allowFiltering;
  private List<String> groupBys = new ArrayList<>();
  private List<String> orderBys = new ArrayList<>();
  private int offset = 0;
  /**
   * -1 means no LIMIT clause.
   */
  private int fetch = -1;
  /**
   * Set by the filter's converter; a sort with keys is rejected unless this flag is true.
   */
  private boolean singlePartition;

  /**
   * Lets the aggregate visit tell whether it is the root.
   */
  private RelNode topRelNode = null;

  RelToCqlConverter(boolean allowFiltering) {
    this.allowFiltering = allowFiltering;
  }

  String convert(RelNode n) {
    topRelNode = n;
    n.accept(this);
    return toCqlString();
  }

  private String toCqlString() {
    String selectString;

    if (selectFields.isEmpty()) {
      selectString = "*";
    } else {
      // An unchanged name prints once, so a mapped to a gives a, while a mapped to x gives a AS x.
      List<String> projects = selectFields.entrySet().stream()
          .map(e -> e.getKey().equals(e.getValue()) ? e.getKey() : e.getKey() + " AS " + e.getValue())
          .collect(Collectors.toList());
      selectString = String.join(", ", projects);
    }
    String whereClause = "";
    if (match != null) {
      whereClause = " WHERE " + match;
    }

    StringBuilder queryBuilder = new StringBuilder("SELECT ");
    queryBuilder.append(selectString);
    queryBuilder.append(" FROM ").append(toQualifiedTableName());
    queryBuilder.append(whereClause);
    if (!groupBys.isEmpty()) {
      queryBuilder.append(Util.toString(groupBys, " GROUP BY ", ", ", ""));
    }
    if (!orderBys.isEmpty()) {
      queryBuilder.append(Util.toString(orderBys, " ORDER BY ", ", ", ""));
    }
    if (fetch >= 0) {
      // No OFFSET is emitted, and the skipped rows are counted into the limit: offset 10 and fetch
      // 5 give LIMIT 15.
      queryBuilder.append(" LIMIT ").append(offset + fetch);
    }
    if (allowFiltering) {
      queryBuilder.append(" ALLOW FILTERING");
    }

    return queryBuilder.toString();
  }

  private String toQualifiedTableName() {
    return Strings.join(table.getQualifiedName().stream()
            .map(CassandraTable::quoteIdentifier)
            .iterator(),
        '.');
  }

  @Override
  public RelNode visit(RelNode n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(LogicalProject n) {
    n.getInput().accept(this);

    List<String> fieldNames = n.getInput().getRowType().getFieldNames();
    for (Pair<RexNode, String> pair : n.getNamedProjects()) {
      String name = pair.right;
      RexNode rexNode = pair.left;

      // Only plain column references are kept, each mapping the input column name to the projected
      // alias.
      if (rexNode instanceof RexInputRef) {
        String originalName = fieldNames.get(((RexInputRef) rexNode).getIndex());
        selectFields.put(CassandraTable.quoteIdentifier(originalName), CassandraTable.quoteIdentifier(name));
      } else {
        throw new UnsupportedTranslation("Unsupported expression: " + rexNode);
      }
    }

    return n;
  }

  @Override
  public RelNode visit(LogicalFilter n) {
    n.getInput().accept(this);

    if (match != null) {
      // unsupported always throws, so a second filter stops conversion here.
      unsupported(n); // filter of a filter
    }

    RexToCqlExprConverter converter = new RexToCqlExprConverter(n);
    match = converter.translateExpr(n.getCondition());
    singlePartition = converter.isSinglePartition();

    return n;
  }

  @Override
  public RelNode visit(TableScan n) {
    table = n.getTable();
    // The unwrapped table supplies the clustering order that the sort checks use.
    cassandraTable = table.unwrap(CassandraTable.class);

    return n;
  }

  @Override
  public RelNode visit(LogicalAggregate n) {
    // Only a root aggregate is accepted, and only a simple one with a single grouping set.
    if (n != topRelNode) {
      return unsupported(n); // only top-level aggregates are supported
    } else if (!Aggregate.IS_SIMPLE.apply(n)) { // rollup is not supported
      return unsupported(n);
    }

    n.getInput().accept(this); // visit aggregate input

    // Every output name becomes a select entry, either an aggregate call or a group key resolved
    // through the old select map.
    List<String> fieldNames = CassandraTable.quoteIdentifiers(n.getRowType().getFieldNames()); // to select list of projection
    List<String> inputFieldNames = CassandraTable.quoteIdentifiers(n.getInput().getRowType().getFieldNames());

    Map<String, String> newSelectFields = new LinkedHashMap<>();

    List<Pair<AggregateCall, String>> namedAggCalls = n.getNamedAggCalls();

    // Collectors.toMap throws IllegalStateException if two aggregate calls share a name.
    Map<String, AggregateCall> aggregateCallMap = namedAggCalls.stream()
        .collect(Collectors.toMap(pair -> CassandraTable.quoteIdentifier(pair.right), pair -> pair.left));

    fieldNames.forEach(field -> newSelectFields.put(getAggregateProjection(aggregateCallMap, inputFieldNames, field), field));

    // The projection below is replaced as a whole, since only the aggregate's outputs are
    // selected.
    selectFields = newSelectFields;

    // Group-set indices become names through getTableFieldName, which here reads the map that was
    // just replaced.
    groupBys = n
        .getGroupSet()
        .asSet()
        .stream()
        .map(i -> getTableFieldName(inputFieldNames, i))
        .collect(Collectors.toList());

    return n;
  }

  private String getAggregateProjection(Map<String, AggregateCall> aggregateCallMap, List<String> inputFieldNames, String projectedField) {
    AggregateCall agg = aggregateCallMap.get(projectedField);
    // A field with no aggregate call is a group key, printed as its recorded source or as its own
    // name.
    if (agg == null) {
      return selectFields.getOrDefault(projectedField, projectedField);
    }

    SqlKind kind = agg.getAggregation().getKind();
    String cqlAggFunction = SQL_TO_CQL_DB_AGGREGATE_FUNCTIONS.get(kind);
    if (cqlAggFunction == null) {
      unsupported(agg);
    }

    // COUNT alone may take no argument and prints COUNT(*). One argument prints its source, so SUM
    // over field amt projected from column amount gives SUM(amount). More than one argument is
    // rejected.
    String arg = "";
    List<Integer> argList = agg.getArgList();
    if (argList.size() == 0) {
      if (kind == SqlKind.COUNT) {
        arg = "*";
      } else {
        unsupported(agg);
      }
    } else if (argList.size() == 1) {
      String inputFieldName = getTableFieldName(inputFieldNames, argList.get(0));
      arg = selectFields.getOrDefault(inputFieldName, inputFieldName);
    } else {
      unsupported(agg);
    }

    return String.format("%s(%s)", cqlAggFunction, arg);
  }

  @Override
  public RelNode visit(LogicalMatch n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(TableFunctionScan n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(LogicalValues n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(LogicalJoin n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(LogicalCorrelate n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(LogicalUnion n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(LogicalIntersect n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(LogicalMinus n) {
    return unsupported(n);
  }

  @Override
  public RelNode visit(LogicalSort n) {
    n.getInput().accept(this);

    // Both bounds must be literals; a missing fetch leaves -1 and a missing offset leaves 0.
    fetch = getIntegerValue(n, n.fetch, -1);
    offset = getIntegerValue(n, n.offset, 0);

    List<RelFieldCollation> sortCollations = n.getCollation().getFieldCollations();
    // Without sort keys the node only carries limit values.
    if (sortCollations.isEmpty()) {
      return n;
    }

    if (!singlePartition) {
      unsupported(n);
    }

    // Sort keys must follow the clustering columns position by position, all in the same
    // directions or all reversed. With clustering (a ASC, b DESC), ORDER BY a DESC, b ASC passes,
    // a ASC, b ASC fails, and b alone fails.
    List<RelFieldCollation> clusterCollations = cassandraTable.getClusteringOrder();
    if (sortCollations.size() > clusterCollations.size()) {
      unsupported(n); // sorting by non-clustering fields is not supported
    }

    List<String> sortFieldNames = CassandraTable.quoteIdentifiers(n.getRowType().getFieldNames());
    List<String> tableFieldNames = CassandraTable.quoteIdentifiers(table.getRowType().getFieldNames());

    boolean allSame = true; // every direction matches the clustering order
    boolean allOpposite = true; // every direction is the reverse of the clustering order
    for (int i = 0; i < sortCollations.size(); i++) {
      RelFieldCollation sortCollation = sortCollations.get(i);
      RelFieldCollation clusterCollation = clusterCollations.get(i);

      // The sort field is resolved through the select map to its table column before being
      // compared with the clustering column at the same position.
      String sortInputFieldName = getTableFieldName(sortFieldNames, sortCollation.getFieldIndex());
      String collationFieldName = tableFieldNames.get(clusterCollation.getFieldIndex());

      if (!sortInputFieldName.equals(collationFieldName)) {
        unsupported(n);
      }

      allSame = allSame && sortCollation.getDirection() == clusterCollation.getDirection();
      allOpposite = allOpposite && sortCollation.getDirection() != clusterCollation.getDirection();

      orderBys.add(orderToCql(sortInputFieldName, sortCollation));
    }

    if (!allSame && !allOpposite) {
      unsupported(n); // directions neither all match nor all reverse the clustering order
    }

    return n;
  }

  /**
   * Maps an input position to its name and then to its recorded source, or else to the name
   * itself.
   */
  private String getTableFieldName(List<String> inputFieldNames, int fieldIndex) {
    String projectedFieldName = inputFieldNames.get(fieldIndex);
    return selectFields.getOrDefault(projectedFieldName, projectedFieldName);
  }

  private int getIntegerValue(RelNode n, RexNode rexNode, int defaultValue) {
    if (rexNode != null) {
      if (!(rexNode instanceof RexLiteral)) {
        unsupported(n);
      }

      return ((RexLiteral) rexNode).getValueAs(Integer.class);
    } else {
      return defaultValue;
    }
  }

  private String orderToCql(String sortInputFieldName, RelFieldCollation direction) {
    return sortInputFieldName + (direction.getDirection() == RelFieldCollation.Direction.DESCENDING ? " DESC" : " ASC");
  }

  @Override
  public RelNode visit(LogicalExchange n) {
    return unsupported(n);
  }

  @Override
  public String toString() {
    return "";
  }

  /**
   * Always throws; the return type only lets visit methods write return unsupported(n).
   */
  private RelNode unsupported(RelNode n) {
    throw new UnsupportedTranslation("Unsupported plan node: " + RelOptUtil.toString(n));
  }

  private void unsupported(AggregateCall relAgg) {
    throw new UnsupportedTranslation("Unsupported aggregate function: " + relAgg);
  }
}
