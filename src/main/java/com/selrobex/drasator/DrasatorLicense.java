/*
 * Locates, validates and holds the Drasator license, and ends the JVM with a message if anything
 * fails during construction. The constructor resolves a file with findLicense and validates it
 * with the shared product-and-version VALIDATOR. It then runs marketplace checks that compare
 * codes in the license data against the AWS or Azure instance metadata service. getData and
 * getDataOrDefault read typed values from the validated license's data map through each
 * InfoProperty's text reader. They throw DrasatorLicenseException when a value is missing or
 * cannot be parsed.
 */
package com.selrobex.drasator;

import com.clarkparsia.license.ExpiredLicenseException;
import com.clarkparsia.license.InvalidLicenseException;
import com.clarkparsia.license.InvalidLicenseVersionException;
import com.clarkparsia.license.License;
import com.clarkparsia.license.LicenseValidator;
import com.clarkparsia.license.LicenseVariant;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * Represents a Drasator license and its data.
 */
@Singleton
public final class DrasatorLicense {

    /**
     * Default location for Drasator license file.
     */
    public static final String LICENSE_FILE_NAME = "drasator-license-key.bin";

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorLicense.class);

    /**
     * The validator is bound to product "drasator" and DrasatorVersion.VERSION. Both the
     * constructor and the fallback scan in findLicense use it.
     */
    private static final LicenseValidator VALIDATOR = LicenseValidator.forProduct("drasator").withVersion(DrasatorVersion.VERSION);

    /**
     * Property to specify the location of a license.
     */
    public static final String DRASATOR_LICENSE_PROP = "drasator.license.location";

    /**
     * Property to specify the location of the license server for automatic trial licenses.
     */
    public static final String DRASATOR_LICENSE_SERVER_PROP = "drasator.license.server";

    /**
     * Default Drasator license server URL.
     */
    public static final String DRASATOR_LICENSE_SERVER_DEFAULT = "https://licenses.vendor.example/lic";

    /**
     * Environment variable to specify the location of a license.
     */
    private static final String DRASATOR_LICENSE_ENV = "DRASATOR_LICENSE_PATH";

    /**
     * Property to specify the email address for an automatic trial license.
     */
    private static final String TRIAL_AUTO_DOWNLOAD_EMAIL_PROP = "drasator.license.trial.auto.download.email";

    /**
     * Builds a temporary info property keyed by theName with no default, so getDataOrDefault
     * behaves like getData for it.
     */
    public static <T> InfoProperty<T> property(final String theName, final Class<T> theClass) {
        return (InfoProperty<T>) MetaProperty.info(theName, theClass).temporary().build();
    }

    /**
     * The given default is what getDataOrDefault returns when the license lacks a usable value.
     */
    public static <T> InfoProperty<T> property(final String theName, final T theDefaultValue) {
        return (InfoProperty<T>) MetaProperty.info(theName, theDefaultValue).temporary().build();
    }

    /**
     * When this key is present in the license data, the license is treated as an AWS marketplace
     * license and checkAwsLicense compares it with the instance.
     */
    public static InfoProperty<String> AWS_MARKETPLACE_LICENSE = property("aws.marketplace.code", String.class);

    public static InfoProperty<String> AZURE_MARKETPLACE_LICENSE = property("azure.marketplace.code", String.class);
    /**
     * This is a second accepted Azure code: checkAzureLicense passes if the instance plan matches
     * either this code or the main one.
     */
    public static InfoProperty<String> AZURE_MARKETPLACE_PREVIEW_LICENSE = property("azure.marketplace.preview.code", String.class);

    /**
     * checkAwsLicense reads this instance metadata endpoint and compares the response body
     * verbatim with the licensed code.
     */
    public static String AWS_PRODUCT_CODE_URL = "http://169.254.169.254/latest/meta-data/product-codes";

    /**
     * checkAzureLicense reads this instance metadata endpoint and builds its product code from the
     * JSON plan object.
     */
    public static String AZURE_PRODUCT_METADATA_URL = "http://169.254.169.254/metadata/instance/compute?api-version=2023-07-01";

    /**
     * Assigned in the constructor before the marketplace checks run, because they read it through
     * getInfo.
     */
    private License mInfo;

    private final File mFile;

    @Inject
    @VisibleForTesting
    public DrasatorLicense(@Named("drasator.home") final File theHome) {
        // The file is resolved before validation. If it does not exist, validation fails and the
        // FileNotFoundException branch below reports the home directory.
        mFile = findLicense(theHome);
        try {
            mInfo = VALIDATOR.validate(mFile);
            // Each check returns early when the license lacks its marketplace key, so ordinary
            // licenses skip both.
            checkAwsLicense(this);
            checkAzureLicense(this);
        }
        catch (DrasatorLicenseException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        catch (InvalidLicenseVersionException e) {
            System.err.println(e.getMessage().replace("the product", "Drasator") +"  To request a new license, please visit https://www.vendor.example/get-started/ and request a new license key.");
            System.exit(1);
        }
        catch (InvalidLicenseException e) {
            // A missing file surfaces as an InvalidLicenseException caused by
            // FileNotFoundException, so it gets its own message naming the home directory.
            if (e.getCause() != null && e.getCause() instanceof FileNotFoundException) {
                System.err.printf("A valid Drasator license was not found in %s. Please copy your license file to this location or visit https://vendor.example to acquire a new license.%n", theHome.getAbsolutePath());
                System.exit(1);
            }
            System.err.println("Your Drasator license is invalid.  Please visit http://vendor.example for information on obtaining a new license.");
            System.exit(1);
        }
        catch (ExpiredLicenseException e) {
            System.err.println("Your Drasator license has expired. To request a new license, please visit https://vendor.example/get-started or contact your sales associate");
            System.exit(1);
        }
        catch (IOException e) {
            System.err.println("Your Drasator license could not be read.  Make sure the license is in your Drasator Home directory and is readable.");
            System.exit(1);
        }
        catch (final Throwable e) {
            LOGGER.error("There was an unexpected error while reading the license.", e);
            System.err.println("There was an unexpected error while verifying the Drasator license.  Please check the logs and contact support.");
            try {
                System.exit(1);
            } finally {
                Throwables.propagate(e);
            }
        }
    }

    /**
     * Attempts to find the drasator license file in the following locations:
     * <ol>
     *     <li><tt>drasator.license.location</tt> system property</li>
     *     <li><tt>DRASATOR_LICENSE_PATH</tt> environment variable</li>
     *     <li><tt>DRASATOR_HOME</tt></li>
     * </ol>
     * <p>
     *     The first location where the license file is found is passed to the license validator.
     * </p>
     * @param theHome the Drasator home directory
     * @return a {@link File} that may point to a valid license file
     */
    private static File findLicense(final File theHome) {
        // The environment variable is only the default for the system property, so the property
        // wins. A location set by either one is returned as is, without checking that it exists.
        String aEnvLocation = System.getProperty(DRASATOR_LICENSE_PROP, System.getenv(DRASATOR_LICENSE_ENV));
        if(aEnvLocation != null) {
            return new File(aEnvLocation);
        }
        // If home is not a directory, home itself is returned and handed to the validator as the
        // license file.
        if(theHome.isDirectory()) {
            File aFile = new File(theHome, LICENSE_FILE_NAME);
            if(aFile.exists()) {
                return aFile;
            }
            else {
                // if a license with the default name can not be found
                // check for a license with a different name
                FilenameFilter aFileFilter = new WildcardFileFilter("drasator*.bin");
                File[] aFiles = theHome.listFiles(aFileFilter);
                // Candidates are sorted newest first, so the loop returns the most recently
                // modified file that validates. For example, with drasator-a.bin (older, valid)
                // and drasator-b.bin (newer, invalid), drasator-a.bin wins.
                Arrays.sort(aFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                for(File aLicenseFile : aFiles) {
                    try {
                        VALIDATOR.validate(aLicenseFile);
                        // return the first known valid license
                        return aLicenseFile;
                    }
                    catch(Throwable e) {
                        // IGNORE this file is not a valid Drasator license
                    }
                }
                // When no candidate validates, the newest one is returned so the constructor's
                // validation reports its real error. With no candidates at all, the default-named
                // file is returned.
                if(aFiles.length > 0) {
                    // if there is no valid license then return the most recently modified
                    return aFiles[0];
                }
                return aFile;
            }
        }
        return theHome;
    }

    public File getFile() {
        return mFile;
    }

    public License getInfo() {
        return mInfo;
    }

    /**
     * Returns the value in the license for the item specified.
     *
     * @param theKey   the name of license property to be returned
     * @return         the value of the license property
     * @throws DrasatorLicenseException if there is an issue reading the data for the key
     */
    public <T> T getDataOrDefault(final InfoProperty<T> theKey) throws DrasatorLicenseException {
        return getData(theKey, true);
    }

    public <T> T getData(final InfoProperty<T> theKey) throws DrasatorLicenseException {
        return getData(theKey, false);
    }

    /**
     * Looks up the raw string by property name and parses it with the property's text reader. If
     * the value is missing or cannot be parsed, it returns the non-null default when one is
     * allowed; otherwise it logs a warning and throws.
     */
    private <T> T getData(final InfoProperty<T> theKey, final boolean isReturnDefault) throws com.selrobex.drasator.DrasatorLicenseException {
        String aErrorFmt = "License does not contain a value for %s.";
        String aValue = (String) mInfo.getData().get(theKey.getName());

        try {
            if(aValue != null) {
                return theKey.getTextIO().read(aValue);
            }
        }
        catch (Exception e) {
            // A parse failure switches the message to one that shows the bad value, then falls
            // through to the default-or-throw logic.
            aErrorFmt = "License contains invalid value for %s: '%s'.";
        }

        // For example, VOICEBOX_COUNT_LIMIT defaults to 0, so getDataOrDefault returns 0 when the
        // license lacks it, while getData throws.
        if(isReturnDefault && theKey.getDefaultValue() != null) {
            return theKey.getDefaultValue();
        }
        // The missing-value format has a single placeholder, so the extra aValue argument only
        // shows up in the invalid-value message.
        final String aErrorMsg = String.format(aErrorFmt, theKey, aValue) + " Certain features might be disabled or limited.";

        LOGGER.warn(aErrorMsg);
        throw new DrasatorLicenseException(aErrorMsg);
    }

    public final boolean isCommunity() {
        return getInfo().getVariant() == LicenseVariant.Community;
    }

    private void checkAwsLicense(final DrasatorLicense theLicense) throws DrasatorException {

        // Only licenses whose data contains the AWS key are checked.
        if(!theLicense.getInfo().getData().containsKey(AWS_MARKETPLACE_LICENSE.toString())) {
            //not an AWS license
            return;
        }

        // Throws DrasatorLicenseException when the key is present but its value cannot be read.
        final String expectedProductCode = theLicense.getData(AWS_MARKETPLACE_LICENSE);

        if(expectedProductCode == null) {
            return;
        }

        try {
            CloseableHttpClient httpclient = HttpClients.createDefault();
            final HttpGet httpGet = new HttpGet(AWS_PRODUCT_CODE_URL);
            final CloseableHttpResponse response = httpclient.execute(httpGet);
            if(response.getStatusLine().getStatusCode() != 200){
                throw new DrasatorLicenseException(String.format("Failed to look up the product code in the AWS metadata server, HTTP status %d", response.getStatusLine().getStatusCode()));
            }

            // The body is compared exactly, so any extra whitespace on either side counts as a
            // mismatch.
            final String actualProductCode = IOUtils.toString(response.getEntity().getContent());
            if(!expectedProductCode.equals(actualProductCode)){
                throw new DrasatorLicenseException(String.format("The AWS product code %s did not match the code in the license", actualProductCode));
            }
        }
        catch (IOException aEx) {
            LOGGER.error("Failed to get the AWS product code which is required for this license", aEx);
            throw new DrasatorLicenseException("Failed to look up the product code in the AWS metadata server");
        }
    }

    private void checkAzureLicense(final DrasatorLicense theLicense) throws DrasatorException {
        if(!theLicense.getInfo().getData().containsKey(AZURE_MARKETPLACE_LICENSE.toString())) {
            // Not an Azure license
            return;
        }

        final String expectedProductCode = theLicense.getData(AZURE_MARKETPLACE_LICENSE);

        final String expectedPreviewProductCode = theLicense.getData(AZURE_MARKETPLACE_PREVIEW_LICENSE);

        if (expectedProductCode == null) {
            return;
        }

        try {
            CloseableHttpClient httpclient = HttpClients.createDefault();
            final HttpGet httpGet = new HttpGet(AZURE_PRODUCT_METADATA_URL);
            // The Azure instance metadata service only answers requests that carry the Metadata:
            // true header.
            httpGet.setHeader("Metadata", "true");
            final CloseableHttpResponse response = httpclient.execute(httpGet);
            if(response.getStatusLine().getStatusCode() != 200) {
                throw new DrasatorLicenseException(String.format("Failed to look up the product code in the Azure metadata server, HTTP status %d", response.getStatusLine().getStatusCode()));
            }

            final String responseString = IOUtils.toString(response.getEntity().getContent());
            JSONObject jsonResponse = new JSONObject(responseString);
            JSONObject planDetails = jsonResponse.getJSONObject("plan");
            String name = planDetails.getString("name");
            String product = planDetails.getString("product");
            String publisher = planDetails.getString("publisher");

            // The plan fields are joined as name-product-publisher. For example, plan {name: p1,
            // product: prod, publisher: pub} yields p1-prod-pub.
            final String actualProductCode = name + "-" + product + "-" + publisher;

            // The check passes if the instance code matches either the main code or the preview
            // code.
            if (!expectedProductCode.equals(actualProductCode) && !expectedPreviewProductCode.equals(actualProductCode)) {
                throw new DrasatorLicenseException(String.format("The Azure product code %s did not match the code in the license", actualProductCode));
            }
        }
        catch (IOException aEx) {
            LOGGER.error("Failed to get the Azure product code which is required for this license", aEx);
            throw new DrasatorLicenseException("Failed to look up the product code in the Azure metadata server");
        }
        catch (JSONException aEx) {
            LOGGER.error("Failed to parse the response from Azure metadata service", aEx);
            throw new DrasatorLicenseException("Failed to parse the response from Azure metadata service");
        }

    }
}
