package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.drasator.security.Shroud;
import com.selrobex.drasator.virtual.rdfio.Loader;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Properties;

public interface DataSourceFactory extends Loader {
    /**
     * Returns if this factory is able to handle the specified options
     * @param options
     * @return true if this factory should be able to create from options, else false
     */
    boolean canCreate(Properties options);

    /**
     * Create a data source
     * @param dataSourceName the name of the data source
     * @param options properties needed to connect to the data source
     * @param sharable whether the data source is sharable across databases
     * @return an active data source
     */
    DataSource create(String dataSourceName, Properties options, boolean sharable);

    class Prototype {
        public final String name;
        public final boolean sharable;
        public final boolean available;
        public final Properties options;
        /**
         * True exactly when the legacy plain PROPERTIES value was present. The boolean
         * constructors never leave it null.
         */
        public final Boolean upgraded;

        public Prototype(String name, boolean sharable, boolean available, Properties options) {
            this(name, sharable, available, options, false);
        }

        public Prototype(String name, boolean sharable, boolean available, Properties options, boolean upgraded) {
            this.name = name;
            this.sharable = sharable;
            this.available = available;
            this.options = options;
            this.upgraded = upgraded;
        }

        public static Prototype fromRdf(IRI entityName,
                                        StatementsIndex statements) {
            String name = DataSource.getLocalName(entityName);
            boolean sharable = Literal.booleanValue(statements.lookupLiteral(entityName, DataSource.Vocab.SHARABLE));
            boolean available = Literal.booleanValue(statements.lookupLiteral(entityName, DataSource.Vocab.AVAILABLE));

            // check if the legacy (unencrypted) value is here
            String decryptedOptions
                = statements.lookupValues(entityName, DataSource.Vocab.PROPERTIES)
                    .map(Literal.class::cast)
                    .map(Literal::label)
                    .findFirst().orElse(null);
            // When both forms are present, the shrouded form wins. Only the first value of each
            // predicate is read.
            String encryptedOptions
                = statements.lookupValues(entityName, DataSource.Vocab.SERIALIZED_OPTIONS)
                    .map(Literal.class::cast)
                    .map(Literal::label)
                    .findFirst().orElse(null);
            String optionsString = (encryptedOptions == null) ? decryptedOptions
                                                              : new Shroud().unshroudString(encryptedOptions);
            // A data source with neither form of options cannot be rebuilt.
            if (optionsString == null) {
                throw new IllegalStateException("Data Source does not have serialized options");
            }
            Properties options = PropertiesBuilder.propertiesFromString(optionsString);
            // upgraded is set from the legacy value alone, so it is true even when the shrouded
            // options were the ones used.
            return new Prototype(name, sharable, available, options, decryptedOptions != null);
            }

        }
}
