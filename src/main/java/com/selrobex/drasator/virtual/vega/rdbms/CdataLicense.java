/*
 * Supplies the product key that drivers in the cdata.jdbc. package read from their connection
 * options, taking it encrypted from the Drasator license. addLicenseKey resolves the driver class
 * and, for that package only, calls validateCdata, which decrypts the license entry into
 * CDATA_JDBC_PROPERTY. encryptKey and decryptKey derive one fixed AES key from LICENSE_PASSCODE,
 * so decryptKey only reads values encryptKey produced.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Inject;

public class CdataLicense {

    private static final Logger LOGGER = LoggerFactory.getLogger(CdataLicense.class);

    private final DrasatorLicense mDrasatorLicense;
    /**
     * Name under which the encrypted key is looked up in the license data through
     * DrasatorLicense.property.
     */
    public static final String CDATA_LICENSE_KEY = "jdbc.key.cdata";
    /**
     * Option the decrypted key is written to; removeLicenseKey deletes this same name.
     */
    public static final String CDATA_JDBC_PROPERTY = "ext.OEMKey";

    private static final String LICENSE_PASSCODE = "PLACEHOLDER_PASSCODE";

    @Inject
    public CdataLicense(DrasatorLicense theLicense) {
        mDrasatorLicense = theLicense;
    }

    /**
     * The key is the SHA-1 digest of the passcode, 20 bytes cut to 16 for AES-128. PKCS5 padding
     * always adds 1 to 16 bytes, so 10 input bytes give 16 bytes of ciphertext and 24 Base64
     * characters, while exactly 16 bytes give 32 bytes and 44 characters. Any cipher failure
     * becomes a DrasatorException carrying only the message.
     */
    public static String encryptKey(String theData) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] keyBytes = LICENSE_PASSCODE.getBytes(StandardCharsets.UTF_8);
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16); // use only first 128 bit
            SecretKeySpec secretSpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretSpec);
            return Base64.getEncoder().encodeToString(cipher.doFinal(theData.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            throw new DrasatorException("Failed to encrypt JDBC driver license key: " + e.getMessage());
        }
    }

    /**
     * A wrong key or corrupt ciphertext surfaces as DrasatorException. Input that is not valid
     * Base64 throws IllegalArgumentException from the decoder, which is not wrapped.
     */
    public static String decryptKey(String theKey) {
        // Must derive the key exactly as encryptKey does, or stored license keys no longer
        // decrypt.
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] keyBytes = LICENSE_PASSCODE.getBytes(StandardCharsets.UTF_8);
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16); // use only first 128 bit
            SecretKeySpec secretSpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretSpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(theKey)));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            throw new DrasatorException("Failed to decrypt JDBC driver license key: " + e.getMessage());
        }
    }

    /**
     * Removing an absent name leaves the options unchanged.
     */
    public static void removeLicenseKey(Properties theOptions) {
        theOptions.remove(CDATA_JDBC_PROPERTY);
    }

    /**
     * Changes theOptions in place and leaves them alone for other drivers. Without jdbc.driver,
     * the driver is the one DriverManager picks for jdbc.url, and a URL no registered driver
     * accepts raises IllegalArgumentException.
     */
    public void addLicenseKey(Properties theOptions) {
        String driverClassName = theOptions.getProperty("jdbc.driver");
        String dataSourceUrl = theOptions.getProperty("jdbc.url");
        if (driverClassName == null) {
            try {
                Driver driver = DriverManager.getDriver(dataSourceUrl);
                driverClassName = driver.getClass().getName();
            } catch (SQLException e) {
                throw new IllegalArgumentException("Cannot determine Cdata driver from JDBC URL", e);
            }
        }
        if (driverClassName.startsWith("cdata.jdbc.")) {
            validateCdata(theOptions);
        }
    }

    /**
     * With no key in the license info the options stay as they were; otherwise the decrypted value
     * overwrites any key already set there.
     */
    private void validateCdata(Properties theOptions) {
        InfoProperty<String> pluginProperty = DrasatorLicense.property(CDATA_LICENSE_KEY, String.class);
        if (!mDrasatorLicense.getInfo().getData().containsKey(pluginProperty.toString())) {
            LOGGER.warn("Cannot find a licensed product key for CData driver, assuming an external license.");
            return;
        }
        String cdataProductKey = mDrasatorLicense.getData(pluginProperty);
        theOptions.setProperty(CDATA_JDBC_PROPERTY, decryptKey(cdataProductKey));
    }

}
