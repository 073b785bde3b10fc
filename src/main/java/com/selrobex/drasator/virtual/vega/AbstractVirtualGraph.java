/*
 * Base for virtual graphs that combine a data source with stored metadata, from which the name,
 * type, database, options and mappings all come. The graph is available only while its own flag
 * and its data source's flag are both set. toRdf serializes the stored configuration, first
 * rewriting SMS1 mappings as SMS2 when it can, and getDependencies adds the data source to the
 * inherited dependencies. close marks the graph unavailable and closes the data source only when
 * it is not sharable.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Sets;

public abstract class AbstractVirtualGraph<DataSource_T extends DataSource>
        implements ExtendedVirtualGraph {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractVirtualGraph.class);

  protected final DataSource_T mDataSource;
  /**
   * Starts as true and is cleared only by close.
   */
  protected volatile boolean mAvailable = true;
  protected final VirtualGraphMetadata mMetadata;

  public AbstractVirtualGraph(DataSource_T dataSource, VirtualGraphMetadata metadata) {
    mDataSource = dataSource;
    mMetadata = metadata;
  }

  @Override
  public VirtualGraphMetadata getMetadata() {
    return mMetadata;
  }

  @Override
  public IRI getDataSourceIri() {
    // Same IRI as getDataSourceName returns.
    return mDataSource.getEntityName();
  }

  @Override
  public IRI getEntityName() {
    // The entity IRI is the virtual graph term of the name from the metadata.
    return VirtualGraph.term(getName());
  }

  @Override
  public String getName() {
    return mMetadata.getName();
  }

  @Override
  public IRI getDataSourceName() {
    return mDataSource.getEntityName();
  }

  @Override
  public String getVirtualGraphType() {
    return mMetadata.getTypeName();
  }

  @Override
  public String getDatabase() {
    return mMetadata.getOwningDatabase();
  }

  /**
   * Get the options used to create this virtual graph.
   *
   * @return the options
   */
  @Override
  public Properties getOptions() {
    return mMetadata.getOptions();
  }

  /**
   * Returns true if this virtual graph and its data source are available
   *
   * @return whether the virtual graph is available
   */
  @Override
  public boolean isAvailable() {
    // Either close or the data source going offline makes the graph unavailable.
    return mAvailable && mDataSource.isAvailable();
  }

  @Override
  public boolean isUpgraded() {
    return mMetadata.isUpgraded();
  }

  @Override
  public Set<Statement> getMappings() {
    // Each triples map is rendered in the metadata's dialect, and all the results are unioned into
    // one set.
    return getMetadata().getTriplesMaps()
      .stream()
      .map(triplesMap -> triplesMap.toRdf(mMetadata.getDialect(), true))
      .reduce(Collections.emptySet(), Sets::union);
  }

  @Override
  public Set<Statement> toRdf() {
      IRI subject = getEntityName();
      VirtualGraphMetadata.Configuration configuration = getMetadata().getConfiguration();
      Properties options = configuration.getOptions();
      // Mapping syntax stored with the configuration; SMS1 triggers the upgrade below.
      String mappingsSyntax = (String) options.get("mappings.syntax");

      if (VirtualGraphMappingSyntax.SMS1.toString().equalsIgnoreCase(mappingsSyntax)) {
        try {
          // Works on a copy, so the stored options keep their SMS1 value and only the serialized
          // output carries SMS2.
          Properties newOptions = new Properties();
          newOptions.putAll(options);
          newOptions.put("mappings.syntax",
                         VirtualGraphMappingSyntax.SMS2.toString());
          NamespacesImpl namespaces = VirtualGraphOptions.getNamespacesOption(newOptions);
          // The mappings are rendered again as SMS2 text, using namespaces read from the options.
          String mappingsString = this.getMappingsSms2(namespaces);

          // The rebuilt configuration keeps the owning database and dialect but carries the new
          // options and the SMS2 mappings.
          configuration = new VirtualGraphMetadata.Configuration(configuration.getOwningDatabase(),
                                                                 newOptions,
                                                                 mappingsString,
                                                                 configuration.getDialect(),
                                                                 true);
        }
        catch (RuntimeException e) {
            // On failure the warning is logged, and the original SMS1 configuration is serialized
            // instead.
            LOGGER.warn("Unable to upgrade SMS1 mappings for virtual graph: " + getName(), e);
        }
      }
      // Copied into a new HashSet, so callers get a set they can change.
      return new HashSet<>(configuration.toRdf(subject));
  }

  @Override
  public Set<ToRdf> getDependencies() {
    // Adds the data source to the dependencies that the interface default reports.
    return Sets.union(Collections.singleton(mDataSource), ExtendedVirtualGraph.super.getDependencies());
  }

  @Override
  public void close() throws Exception {
    mAvailable = false;
    // A sharable data source is left open; only a non-sharable one is closed along with the graph.
    if (!mDataSource.isSharable()) {
      mDataSource.close();
    }
  }

  @Override
  public String toString() {
    return getEntityName().toString();
  }
}
