package com.selrobex.drasator.virtual.rdfio;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.virtual.vega.AbstractDataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;

/**
 * <p>A data source which is offline in the safe mode, where all virtual graphs and data
 * sources are offline.</p>
 */
public class SafeModeDataSource extends AbstractDataSource {
    /**
     * This keeps the registry type so getType matches the loader type that failed.
     */
    final IRI type;

    SafeModeDataSource(IRI theType, DataSourceFactory.Prototype thePrototype) {
        super(thePrototype.name, thePrototype.options, thePrototype.sharable, false, false);
        type = theType;
    }

    @Override
    protected void testInternal() {
        // do nothing
    }

    @Override
    public <T> T getConnection(Class<T> theClazz) {
        // Every connection request fails while in safe mode.
        throw new DrasatorException("Data source is offline due to the safe mode.");
    }

    @Override
    public VegaSqlDialect getDialect() {
        return VegaSqlDialect.getDefault();
    }

    @Override
    public IRI getType() {
        return type;
    }
}
