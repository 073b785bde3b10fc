/*
 * Base for data sources that holds the name, the creation options, and the availability and
 * sharable flags. toRdf writes the options, serialized and shrouded, plus both flags as statements
 * about the entity IRI, and subclasses add their own statements by overriding addRdf. test refuses
 * to run while the source is unavailable and otherwise calls testInternal, while close only marks
 * the source unavailable. The metadata, table listing and native query methods return empty
 * results or throw unless a subclass overrides them.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.Shroud;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.calcite.util.ImmutableBitSet;

import shadow.com.google.common.google.common.base.Throwables;

public abstract class AbstractDataSource implements DataSource {

  protected final String mName;

  private final Properties mOptions;

  /**
   * Volatile, so a change made by close on one thread is seen by readers on others.
   */
  protected volatile boolean mAvailable;

  protected volatile boolean mSharable;

  private final boolean mUpgraded;

  protected AbstractDataSource(String name, Properties options,
                               boolean sharable, boolean available, boolean upgraded) {
    mName = name;
    mOptions = options;
    // A source created as available still starts unavailable when the options force it, so the
    // force option always wins.
    mAvailable = available && !VirtualGraphOptions.isForceUnavailable(options);
    mSharable = sharable;
    mUpgraded = upgraded;
  }

  @Override
  public IRI getEntityName() {
    return Values.iri("data-source://", mName);
  }

  @Override
  public NativeQuery createQuery(String queryString, Properties options) {
    // Default for sources that have no native query support.
    throw new UnsupportedOperationException("This data source does not support native queries.");
  }

  @Override
  public Set<Statement> toRdf() {
    final Set<Statement> statements = new HashSet<>();
    addRdf(statements);
    return statements;
  }

  /**
   * Fills the given set rather than returning one, so an overriding subclass can call this and
   * then add its own statements.
   */
  protected void addRdf(Set<Statement> statements) {
    IRI subject = getEntityName();

    StringWriter optionsString = new StringWriter();
    try {
      // Properties.store writes key=value lines plus a timestamp comment, and that text is then
      // passed through Shroud before it is stored.
      getOptions().store(optionsString, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    ToRdf.add(statements, subject, DataSource.Vocab.SERIALIZED_OPTIONS,
        new Shroud().shroudString(optionsString.toString()));
    ToRdf.add(statements, subject, DataSource.Vocab.SHARABLE, Values.literal(isSharable()));
    ToRdf.add(statements, subject, DataSource.Vocab.AVAILABLE, Values.literal(isAvailable()));
  }

  /**
   * Get the options used to create this data source.
   *
   * @return the options
   */
  @Override
  public Properties getOptions() {
    return mOptions;
  }

  @Override
  public void test() {
    // Fails fast with a message instead of trying to connect to an offline source.
    if (!isAvailable()) {
      throw new DrasatorException("Data source is offline. Online data source before testing connection.");
    }

    try {
      testInternal();
    } catch (RuntimeException e) {
      Throwables.throwIfUnchecked(e);
      throw new DrasatorException(e);
    }
  }

  /**
   * Subclass connection check; test calls it only on an available source.
   */
  protected abstract void testInternal();

  public boolean isAvailable() {
    return mAvailable;
  }

  public boolean isSharable() {
    return mSharable;
  }

  @Override
  public boolean isUpgraded() {
    return mUpgraded;
  }

  @Override
  public void setSharable(boolean sharable) { this.mSharable = sharable; }

  @Override
  public Set<Statement> getMetadata() { return Collections.emptySet(); }

  /**
   * Default is no tables; unlike the other metadata methods, this is not an override.
   */
  public Set<QualifiedTableName> getTables() { return Collections.emptySet(); }

  @Override
  public JdbcTableMetadata getTableMetadata(QualifiedTableName qualifiedTableName) {
    // Returns metadata tagged with this source's name and the requested table, with empty index
    // info and empty collections for everything else.
    return new JdbcTableMetadata(mName, qualifiedTableName, JdbcTableIndexInfo.EMPTY,
                                 new LinkedHashMap<>(), List.of(), ImmutableBitSet.of(), Collections.emptyList());
  }

  @Override
  public void replaceMetadata(Collection<Statement> statements) { }

  @Override
  public void close() throws Exception {
    // Only flips availability; no other resource is released here.
    mAvailable = false;
  }

  @Override
  public String toString() {
    // For example, an offline MyDataSource named db prints Unavailable MyDataSource: 'db'.
    return (mAvailable ? "" : "Unavailable ") +
        getClass().getSimpleName() + ": '" + mName + "'";
  }
}
