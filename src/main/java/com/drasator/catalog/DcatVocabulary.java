/*
 * Holds the DCAT class and property IRIs as constants that are built once, when the class is
 * initialised. Each one appends a local name to the shared namespace through Values.iri, except
 * TYPE.
 */
package com.drasator.catalog;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public class DcatVocabulary
{
  /**
   * Every constant except TYPE is this prefix plus a local name, so editing it changes all of them
   * together.
   */
  public static final String NS = "http://www.w3.org/ns/dcat#";

  public static final IRI RESOURCE = Values.iri(NS + "Resource");

  public static final IRI CATALOG_CLASS = Values.iri(NS + "Catalog");

  public static final IRI DATA_SERVICE_CLASS = Values.iri(NS + "DataService");

  public static final IRI DATASET_CLASS = Values.iri(NS + "Dataset");

  public static final IRI DISTRIBUTION_CLASS = Values.iri(NS + "Distribution");

  public static final IRI CATALOG_PROPERTY = Values.iri(NS + "catalog");

  public static final IRI SERVICE = Values.iri(NS + "service");

  public static final IRI DATASET_PROPERTY = Values.iri(NS + "dataset");

  public static final IRI RESOURCE_PROPERTY = Values.iri(NS + "resource");

  public static final IRI DISTRIBUTION_PROPERTY = Values.iri(NS + "distribution");

  public static final IRI ENDPOINT_DESCRIPTION = Values.iri(NS + "endpointDescription");

  public static final IRI ENDPOINT_URL = Values.iri(NS + "endpointURL");

  /**
   * The local name is servesDataset, not the name of the constant.
   */
  public static final IRI ENDPOINT_DATASET = Values.iri(NS + "servesDataset");

  public static final IRI IDENTIFIER = Values.iri(NS + "identifier");

  /**
   * This is the Dublin Core elements type term, not a DCAT term, so it does not use NS.
   */
  public static final IRI TYPE = Values.iri("http://purl.org/dc/elements/1.1/type");

  public static final IRI ACCESS_URL = Values.iri(NS + "accessURL");
}
