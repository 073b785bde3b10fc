/*
 * Issues and verifies JWTs for the server. Configuration is read lazily from a YAML file, or from
 * a bundled /jwt.yaml, into YamlJWTConfig. Its issuers map matches a token's iss claim to a
 * YamlJWTIssuer, which picks a verification Algorithm and turns the claims into a username and a
 * role set inside a JwtAuthRequest. An optional YamlJWTSigner creates tokens and is registered as
 * a local issuer, so self-issued tokens are checked through the same path; their HMAC key is
 * rebuilt per user from a password-change time, a persisted salt, the license id and a configured
 * secret. The manager's public methods reach defaultCheckAndSet before reading mConfig; it
 * enforces the enabled flag, resolves and persists the audience and salt, and runs init.
 * getOnBehalfOfToken trades a received token for downstream scopes through the Azure identity
 * on-behalf-of credential, built from the matching issuer's settings.
 */
package com.selrobex.drasator.security.token;

import com.auth0.jwk.GuavaCachedJwkProvider;
import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.AlgorithmMismatchException;
import com.auth0.jwt.exceptions.InvalidClaimException;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.OnBehalfOfCredential;
import com.azure.identity.OnBehalfOfCredentialBuilder;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.shiro.authz.AuthorizationException;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * The implementation of the {@link ApiTokenManager}
 */
@Singleton
public class JwtTokenManagerImpl implements ApiTokenManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtTokenManagerImpl.class);

    /**
     * Assigned only by init. It stays null when no JWT_CONFIG path is set and no /jwt.yaml
     * resource is on the classpath.
     */
    private YamlJWTConfig mConfig;

    private final DrasatorConfiguration mConfiguration;

    private final SystemInfo mSystemInfo;

    /**
     * Serves as the "initialized" marker. defaultCheckAndSet calls init while this is null, and
     * init assigns it only after a configuration was parsed, so a missing configuration causes
     * init to be attempted again on each call.
     */
    private String defaultAud;

    /**
     * Loaded from, or generated into, the system info key "jwtSignSalt" by defaultCheckAndSet, and
     * appended to every key built by getSigningKey.
     */
    private String systemSigningSalt;

    private final SecurityResourceFactory mResourceFactory;
    private final SystemSecurityManager mSystemSecurityManager;
    private final DrasatorLicense mLicense;

    /**
     * Taken from the yaml signer's secret, or else from the JWT_SIGN_SECRET option. It can end up
     * null or empty, and getSigningKey then leaves it out of the key.
     */
    private String signerSecret= "";

    /**
     * This field is static, so each construction overwrites it and the most recently built
     * instance's JWT_DISABLE value applies to all instances.
     */
    private static boolean mEnabled;

    /**
     * Reluctant match of one brace-delimited placeholder. "{a}.{b}" therefore yields the two
     * matches "{a}" and "{b}", not one match spanning both.
     */
    private static final Pattern TEMPLATE_PATTERN = Pattern.compile("\\{.+?}");

    @Inject
    public JwtTokenManagerImpl(DrasatorConfiguration theConfiguration, SystemInfo theSystemInfo, SecurityResourceFactory theResourceFactory, SystemSecurityManager theSystemSecurityManager, DrasatorLicense theLicense) {

        mConfiguration = theConfiguration;
        mSystemInfo = theSystemInfo;
        mResourceFactory = theResourceFactory;
        mSystemSecurityManager = theSystemSecurityManager;
        mLicense = theLicense;

        // Read once at construction; later changes to JWT_DISABLE are not seen by checkEnabled.
        mEnabled = !theConfiguration.get(ApiTokenOptions.JWT_DISABLE);

    }

    /**
     * Checks if JWT is enabled, and if it is not, will error
     */
    private void checkEnabled() {
        if (mEnabled) {
            return;
        }
        throw new DrasatorException("JWT authentication is not enabled");
    }

    /**
     * Initialize from the jwt configuration
     */
    private void init(String defaultAudience) {
        try {
            // A configured file path takes precedence; the bundled classpath resource is used only
            // when the option is unset.
            String aJwtConfigFile = mConfiguration.get(ApiTokenOptions.JWT_CONFIG);
            if (aJwtConfigFile == null) {
                final InputStream aResourceStream = getClass().getResourceAsStream("/jwt.yaml");
                if (aResourceStream == null) {
                    LOGGER.debug("There is no default jwt configuration");
                    // Returning here leaves mConfig, defaultAud and signerSecret untouched, so the
                    // next defaultCheckAndSet will run init again.
                    return;
                }
                mConfig = YamlJWTConfig.makeConfigMap(aResourceStream, defaultAudience);
                LOGGER.info("The default JWT token authorization is in use");
            } else {
                mConfig = YamlJWTConfig.makeConfigMap(new File(aJwtConfigFile), defaultAudience);
                LOGGER.info("The file {} was used to configure JWT token authorization", aJwtConfigFile);
            }

            // Set only after parsing and normalization succeeded; from here on defaultCheckAndSet
            // stops calling init.
            defaultAud = defaultAudience;

            // The yaml signer's secret wins. The JWT_SIGN_SECRET option is consulted only when the
            // signer is absent or its secret is null or empty.
            signerSecret = mConfig.getSigner() == null ? "" : mConfig.getSigner().getSecret();
            if (signerSecret == null || signerSecret.isEmpty()) {
                signerSecret = mConfiguration.get(ApiTokenOptions.JWT_SIGN_SECRET);
                if (signerSecret == null || signerSecret.isEmpty()) {
                    LOGGER.warn("The signer key is null.  This leads to a less secure JWT signature.  Please add a secret value to your jwt.yaml file.");
                }
            }
        } catch (FileNotFoundException fEx) {
            // FileNotFoundException comes from the FileInputStream that makeConfigMap(File, ...)
            // opens, so the message can name the configured path.
            String eMsg = String.format("The file %s was not found.  Please check the %s entry in your drasator.properties file and verify the path", mConfiguration.get(ApiTokenOptions.JWT_CONFIG), ApiTokenOptions.JWT_CONFIG);
            LOGGER.error(eMsg);
            throw new AuthorizationException(eMsg);
        } catch (Throwable thr) {
            // Every other failure, including a validation error thrown by any normalize method, is
            // rethrown as AuthorizationException with the cause attached.
            String eMsg = String.format("JWT configuration failed: %s", thr.getMessage());
            LOGGER.error(eMsg);
            throw new AuthorizationException(eMsg, thr);
        }
    }


    @VisibleForTesting
    public YamlJWTConfig getYamlJWTConfig() {
        // Forces lazy initialization first, so callers see the normalized configuration rather
        // than null before the first request.
        defaultCheckAndSet();
        return mConfig;
    }

    @Override
    public String createNewToken(String username) {

        // Passing null roles makes the signer omit the roles claim entirely.
        return this.createNewToken(username, null);
    }

    @Override
    public String createNewToken(String username, Map<String, List<String>> roles) {
        defaultCheckAndSet();

        // The signer section of the yaml is optional. Without it the manager can still verify
        // tokens but refuses to create them.
        if (mConfig.signer == null) {
            throw new DrasatorException("Drasator is not configured to create tokens");
        }
        // The key depends on the user when JWT_SIGN_WITH_PW is on. Validation rebuilds it from the
        // token's username, so an HMAC token signed before that user's password change no longer
        // verifies afterwards.
        final String signingKey = getSigningKey(username);
        final String token = mConfig.signer.sign(signingKey, username, roles);

        LOGGER.debug("A new token was created for {}", username);
        return token;
    }


    /**
     * Gets the signing key
     * @param username
     * @return signing key
     */
    @VisibleForTesting
    public String getSigningKey(String username) {
        defaultCheckAndSet();

        // The key is a concatenation of up to four parts in a fixed order: password-change time,
        // salt plus ":", license id plus ":", and secret plus ":". Example: time 42, salt "s",
        // license signing off and secret "k" give "42s:k:". The time has no separator after it.
        final StringBuilder keyBuilder = new StringBuilder();

        // Both options are read through mConfiguration on each call rather than cached here.
        boolean pwSign = mConfiguration.get(ApiTokenOptions.JWT_SIGN_WITH_PW);
        boolean licenseSign = mConfiguration.get(ApiTokenOptions.JWT_SIGN_WITH_LICENSE);

        if (pwSign) {
            User aUser = mResourceFactory.createUser(username);
            try {
                Long time = mSystemSecurityManager.passwordChangedTime(aUser);
                // A null change time becomes 0, the same component that users without stored
                // records receive.
                if (time == null) {
                    time = 0L;
                }
                String pwChangeTime = time.toString();
                keyBuilder.append(pwChangeTime);
            } catch (final ResourceNotFoundException | UnsupportedOperationException ex) {
                LOGGER.debug("The user in the JWT does not have associated user information.  It is either managed by LDAP or is automatically created {}.", username);
                keyBuilder.append("0");
            } catch (Exception ex) {
                // Any other lookup failure aborts key construction instead of producing a key
                // without the password component.
                throw new DrasatorSecurityException(ex);
            }
        } else {
            LOGGER.debug("Not signing JWT tokens with password hash" );
        }
        // After defaultCheckAndSet the salt is non-null unless the stored or generated value
        // itself was null; an empty value also takes the warning branch and is omitted.
        if (systemSigningSalt != null && !systemSigningSalt.isEmpty()) {
            keyBuilder.append(systemSigningSalt);
            keyBuilder.append(":");
        } else {
            LOGGER.warn("The signer salt is null.  This leads to a less secure JWT signature and indicates a problem with the server.  Please contact Drasator support.");
        }
        if (licenseSign) {
            try {
                String licenseId = mLicense.getInfo().getUUID().toString();
                keyBuilder.append(licenseId);
                keyBuilder.append(":");
            } catch (NullPointerException npe) {
                LOGGER.warn("Failed to get the license ID.  This will result in a weaker signing key.");
            }
        } else {
            LOGGER.debug("Not signing JWT tokens with license key" );
        }
        // The secret goes last, so keys for the same user differ between installations whenever
        // salt or license differ.
        if (signerSecret != null && !signerSecret.isEmpty()) {
            keyBuilder.append(signerSecret);
            keyBuilder.append(":");
        }

        final String rawKey = keyBuilder.toString();
        if (rawKey == null) {
            LOGGER.error("The JWT signing key is null.  Please verify that one of the composite values are set.");
            throw new DrasatorException("The JWT signing key is null.  Please verify that one of the composite values are set.");
        }

        return rawKey;

    }

    /**
     * Checks if the signer audience, and salt was set and create a new ones if not
     */
    protected synchronized void defaultCheckAndSet() {

        // Synchronized so that concurrent first requests cannot both generate and persist
        // different audience or salt values, and so init runs at most once at a time.
        checkEnabled();
        if (defaultAud == null) {
            // A stored "jwtAudience" is reused. Otherwise a new value is generated and persisted
            // before init, so the default audience stays stable across restarts.
            String aAud = mSystemInfo.getSystemInfoKey("jwtAudience");
            if (aAud == null) {
                aAud = ApiTokenManager.generateAudience();
                mSystemInfo.setSystemInfoKey("jwtAudience", aAud);
            }
            init(aAud);
        }

        if (systemSigningSalt == null) {
            // Resolved independently of init, so the salt is persisted even when no JWT
            // configuration exists. A stored value always wins over generating a new one.
            systemSigningSalt = mSystemInfo.getSystemInfoKey("jwtSignSalt");
            if (systemSigningSalt == null) {
                String salt = ApiTokenManager.generateSigningSalt();
                mSystemInfo.setSystemInfoKey("jwtSignSalt", salt);
                systemSigningSalt = salt;
            }
        }
    }

    @Override
    public JwtAuthRequest validateToken(final String token) {
        defaultCheckAndSet();
        try {
            // mConfig.verify dispatches on the token's issuer. getSigningKey is passed as the
            // callback so that an issuer built from the local signer can rebuild the per-user key
            // from the token's username.
            JwtAuthRequest req = mConfig.verify(token, this::getSigningKey);

            LOGGER.debug("A valid token was found for {}", req);

            return req;
        } catch (DrasatorException|JWTVerificationException ex) {
            String aMessage = String.format("Failed verify the JWT: %s", ex.getMessage());
            LOGGER.info(aMessage);
            throw new DrasatorAuthenticationException(aMessage);
        }
    }

    @Override
    public List<JwtIssuerResponse> getIssuers() {
        defaultCheckAndSet();
        // The list includes the issuer that YamlJWTConfig.normalize synthesizes for the local
        // signer, alongside those declared in the yaml.
        List<JwtIssuerResponse> aResponse = new ArrayList<>();
        Map<String, YamlJWTIssuer> aIssuers = mConfig.getIssuers();
        for (YamlJWTIssuer e : aIssuers.values()) {
            JwtIssuerResponse issuer = new JwtIssuerResponse(e.getAudience(), e.getId(), e.getUsernameField());
            aResponse.add(issuer);
        }
        return aResponse;
    }

    @Override
    public Map<String, JwtIssuerResponse> getIssuerMap() {
        defaultCheckAndSet();
        // Keyed by the yaml map key. That key can differ from the issuer's id when the yaml sets
        // id explicitly; getOnBehalfOfCredential looks the map up by the token's iss.
        var map = new HashMap<String, JwtIssuerResponse>();
        Map<String, YamlJWTIssuer> aIssuers = mConfig.getIssuers();
        for (var entry : aIssuers.entrySet()) {
            var issuerName = entry.getKey();
            var issuer = entry.getValue();
            var issuerResponse = new JwtIssuerResponse(issuer.getAudience(), issuer.getId(), issuer.getUsernameField());
            map.put(issuerName, issuerResponse);
        }
        return map;
    }

    @Override
    public String getOnBehalfOfToken(String drasatorToken, String... scopes) {
        // The credential is built fresh on each call from the token's own tid and iss, so tokens
        // from different tenants are handled independently.
        var credential = getOnBehalfOfCredential(drasatorToken);
        var context = new TokenRequestContext().addScopes(scopes);
        try {
            // blockOptional waits synchronously for the credential's reactive result. An empty
            // result becomes IllegalStateException, and any runtime failure is logged with the
            // requested scopes and rethrown unchanged.
            return credential.getToken(context)
                .blockOptional()
                .map(AccessToken::getToken)
                .orElseThrow(() -> new IllegalStateException("Unable to exchange on-behalf-of token"));
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to exchange Drasator token for datasource scopes " + Arrays.toString(scopes));
            throw e;
        }
    }

    @Override
    public String getAutoDeleteUsersSchedule() {
        defaultCheckAndSet();
        // Returns null when the yaml sets no schedule; otherwise it has already been parsed as a
        // Quartz cron expression during normalization.
        return mConfig.getAutoDeleteUsersSchedule();
    }

    private OnBehalfOfCredential getOnBehalfOfCredential(String drasatorToken) {
        // Decoding here only reads claims; the token is handed to the credential as the user
        // assertion, and the exchange itself is done by the identity service.
        var jwt = JWT.decode(drasatorToken);
        var tenantId = jwt.getClaim("tid").asString();
        var audiences = jwt.getAudience();
        var issuer = jwt.getIssuer();
        var jwtIssuer = this.getIssuerMap().get(issuer);
        // The issuer's configured audience serves both as the required token audience and as the
        // client id. Example: audience "app-1" with token aud ["app-1","x"] passes, and clientId
        // becomes "app-1".
        var audience = jwtIssuer.getAudience();
        Preconditions.checkArgument(audiences.contains(audience), "User access token audience doesn't match issuer audience");
        var yamlJWTIssuer = Preconditions.checkNotNull(mConfig.issuers.get(issuer));
        String clientSecret = yamlJWTIssuer.getClientSecret();
        String clientCertificatePath = yamlJWTIssuer.getClientCertificatePath();
        String clientCertificatePassword = yamlJWTIssuer.getClientCertificatePassword();
        var credentialBuilder = new OnBehalfOfCredentialBuilder()
            .tenantId(tenantId)
            .clientId(audience)
            .userAssertion(drasatorToken);

        // A client secret takes priority over a certificate. A path ending in ".pfx", in any case,
        // is loaded as PFX and any other path as PEM. The password is applied only in the
        // certificate branch, and with neither setting the builder gets no client credential.
        if (clientSecret != null) {
            credentialBuilder.clientSecret(clientSecret);
        } else if (clientCertificatePath != null) {
            if (clientCertificatePath.toLowerCase().endsWith(".pfx")) {
                credentialBuilder.pfxCertificate(clientCertificatePath);
            } else {
                credentialBuilder.pemCertificate(clientCertificatePath);
            }
            if (clientCertificatePassword != null) {
                credentialBuilder.clientCertificatePassword(clientCertificatePassword);
            }
        }

        return credentialBuilder.build();
    }

    /**
     * Config class for mapping yaml to the jwt token manager
     */
    public static final class YamlJWTAlgorithm {
        /**
         * Bound from yaml by Jackson. publicKey and privateKey are file paths that loadPEM reads;
         * keyUrl is a JWKS URL.
         */
        String keyUrl;
        String secret;
        String privateKey;
        String publicKey;
        String name;
        /**
         * Chosen by normalize according to algorithm name and key source. It maps (kid, key) to an
         * Algorithm, and getAlg cannot work until normalize has set it.
         */
        BiFunction<String, String, Algorithm> mAlgProvider;

        /**
         * Created only in rsaNormalize's keyUrl branch. The Guava cache wrapper avoids refetching
         * the key set for each kid lookup.
         */
        @JsonIgnore
        protected JwkProvider mKeyProvider;

        public YamlJWTAlgorithm() {
        }

        /**
         * Used by YamlJWTSigner, which has no keyUrl, so keyUrl stays null for signer algorithms.
         */
        YamlJWTAlgorithm(String theSecret, String thePublicKey, String thePrivateKey, String theName) {
            name = theName;
            publicKey = thePublicKey;
            privateKey = thePrivateKey;
            secret = theSecret;
        }

        public String getKeyUrl() {
            return keyUrl;
        }
        public void setKeyUrl(String theKeyUrl) {
            keyUrl = theKeyUrl;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String theSecret) {
            secret = theSecret;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String thePrivateKey) {
            privateKey = thePrivateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String thePublicKey) {
            publicKey = thePublicKey;
        }

        public String getName() {
            return name;
        }

        public void setName(String theName) {
            name = theName;
        }

        /**
         * A missing secret is allowed when the flag is true, because the key then arrives from
         * getSigningKey at call time. Public key and keyUrl are only warned about and stay set,
         * but HMAC providers never read them.
         */
        void hmacNormalize(boolean fromSigner) {
            if (this.secret == null && !fromSigner) {
                throw new DrasatorSecurityException(String.format("A secret is required for the %s algorithm", this.name));
            }
            if (this.publicKey != null) {
                LOGGER.warn("Public key is set with an algorithm that uses secret only and it will be ignored");
            }
            if (this.keyUrl != null) {
                LOGGER.warn("keyUrl is set with an algorithm that uses secret only and it will be ignored");
            }


        }

        void rsaNormalize() {
           // publicKey wins over keyUrl, and keyUrl is cleared so that normalize selects the
           // file-based provider.
           if (this.publicKey != null) {
               if (this.keyUrl != null) {
                   LOGGER.warn("Both public key and key url are set only public key will be used");
                   this.keyUrl = null;
               }
               // Loading here only checks the files early: failures are logged, not thrown, and
               // the getAlgRSA*Keys providers read the files again on every call, so a bad file
               // fails again at verification time.
               try {
                   loadPublicKey();
                   loadPrivateKey();
               } catch (DrasatorException starEx) {
                   LOGGER.error("The RSA keys configured for issuer {} and not valid", this.name, starEx);
               }
           } else if (this.keyUrl != null) {

               try {
                   // Wrapping in the cached provider means repeated verifications with the same
                   // kid do not hit the URL each time.
                   mKeyProvider = new GuavaCachedJwkProvider(new UrlJwkProvider(new URL(this.keyUrl)));
               } catch (MalformedURLException ex) {
                   throw new DrasatorException(String.format("The JWT key url is malformed %s", this.keyUrl));
               }
           } else {
               throw new DrasatorSecurityException(String.format("A public key or a keyUrl must be set when using the %s algorithm", this.name));
           }
        }

        void normalize(boolean fromIssuer) {
            // Names are matched exactly and case-sensitively against the six supported values.
            // Anything else, for example "hs256", reaches the default branch and throws.
            switch (this.name) {
                case "HS256":
                    hmacNormalize(fromIssuer);
                    mAlgProvider = this::getAlgHMAC256;
                    break;

                case "HS384":
                    hmacNormalize(fromIssuer);
                    mAlgProvider = this::getAlgHMAC384;
                    break;

                case "HS512":
                    hmacNormalize(fromIssuer);
                    mAlgProvider = this::getAlgHMAC512;
                    break;
                case "RS256":
                    rsaNormalize();
                    // Tested after rsaNormalize, which may have cleared keyUrl; a non-null
                    // publicKey selects file keys, otherwise the JWKS provider.
                    if (this.publicKey != null) {
                        mAlgProvider = this::getAlgRSA256Keys;
                    } else {
                        mAlgProvider = this::getAlgRSA256KeyUrl;
                    }
                    break;
                case "RS384":
                    rsaNormalize();
                    if (this.publicKey != null) {
                        mAlgProvider = this::getAlgRSA384Keys;
                    } else {
                        mAlgProvider = this::getAlgRSA384KeyUrl;
                    }
                    break;
                case "RS512":
                    rsaNormalize();
                    if (this.publicKey != null) {
                        mAlgProvider = this::getAlgRSA512Keys;
                    } else {
                        mAlgProvider = this::getAlgRSA512KeyUrl;
                    }
                    break;

                default:
                    throw new DrasatorSecurityException(String.format("The algorithm %s does not exist", this.name));
            }
        }

        /**
         * Checks signature, expiry and issuer only, not audience. Signature, claim and expiry
         * failures become DrasatorException, and decode errors propagate as they are.
         */
        public DecodedJWT verify(String issuer, String kid, String token, String key) {

            // Only the signature, expiry and issuer are checked here, with the algorithm resolved
            // from kid and key through mAlgProvider.
            final JWTVerifier verifier = JWT.require(getAlg(kid, key))
                    .withIssuer(issuer)
                    .build();
            try {
                final DecodedJWT verifiedJwt = verifier.verify(token);
                LOGGER.info(String.format("Validated JWK token for %s", verifiedJwt.getSubject()));
                return verifiedJwt;
            } catch (final AlgorithmMismatchException | SignatureVerificationException | TokenExpiredException | InvalidClaimException ex) {
                throw new DrasatorException(ex.getMessage());
            }
        }

        /**
         * The HMAC providers ignore kid and use the key argument as the shared secret.
         */
        private Algorithm getAlgHMAC256(String kid, String secret) {
            return Algorithm.HMAC256(secret);
        }
        private Algorithm getAlgHMAC384(String kid, String secret) {
            return Algorithm.HMAC384(secret);
        }
        private Algorithm getAlgHMAC512(String kid, String secret) {
            return Algorithm.HMAC512(secret);
        }
        /**
         * The file-based RSA providers ignore both arguments and read the PEM files on every call.
         * A null privateKey yields an algorithm that can verify but has no signing key.
         */
        private Algorithm getAlgRSA256Keys(String kid, String secret) {
            return Algorithm.RSA256(loadPublicKey(), loadPrivateKey());
        }
        private Algorithm getAlgRSA384Keys(String kid, String secret) {
            return Algorithm.RSA384(loadPublicKey(), loadPrivateKey());
        }
        private Algorithm getAlgRSA512Keys(String kid, String secret) {
            return Algorithm.RSA512(loadPublicKey(), loadPrivateKey());
        }
        /**
         * The JWKS providers look up the public key by kid and pass no private key, so these
         * algorithms verify but cannot sign. Provider failures become DrasatorException.
         */
        private Algorithm getAlgRSA256KeyUrl(String kid, String secret) {
            try {
                final Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
            } catch (final JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }
        private Algorithm getAlgRSA384KeyUrl(String kid, String secret) {
            try {
                final Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA384((RSAPublicKey) jwk.getPublicKey(), null);
            } catch (final JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }
        private Algorithm getAlgRSA512KeyUrl(String kid, String secret) {
            try {
                final Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA512((RSAPublicKey) jwk.getPublicKey(), null);
            } catch (final JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        Algorithm getAlg(String kid, String key) {
            return mAlgProvider.apply(kid, key);
        }

        private byte[] loadPEM(String keyFile) throws IOException {
                // Decoding as ISO-8859-1 maps each byte to exactly one char, so the byte content
                // survives the regex step.
                byte[] keyBytes = Files.readAllBytes(Paths.get(keyFile));
                String pem = new String(keyBytes, StandardCharsets.ISO_8859_1);
                // The regex keeps only the text between the BEGIN and END armour lines. Example:
                // "-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----\n" leaves
                // "\nAAAA\n", which becomes "AAAA". A file without armour lines is decoded whole.
                Pattern parse = Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*");
                String encoded = parse.matcher(pem).replaceFirst("$1");
                // The MIME decoder skips characters outside the base64 alphabet, such as a
                // remaining '\r', after the '\n' characters have been stripped.
                return Base64.getMimeDecoder().decode(encoded.replaceAll("\n", ""));
        }

        RSAPublicKey loadPublicKey() {
            try {
                // The file must hold an X.509 SubjectPublicKeyInfo structure, as in "BEGIN PUBLIC
                // KEY"; any read, parse or key-spec error is wrapped in DrasatorException.
                byte[] decoded = loadPEM(this.publicKey);
                X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                return (RSAPublicKey) kf.generatePublic(spec);
            } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ioEx) {
                throw new DrasatorException(ioEx);
            }
        }

        /**
         * Expects PKCS#8, as in "BEGIN PRIVATE KEY". A PKCS#1 "BEGIN RSA PRIVATE KEY" file fails
         * with InvalidKeySpecException, wrapped as DrasatorException.
         */
        RSAPrivateKey loadPrivateKey() {
            if (this.privateKey == null) {
                return null;
            }
            try {
                byte[] decoded = loadPEM(this.privateKey);
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                return (RSAPrivateKey) kf.generatePrivate(spec);
            } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ioEx) {
                throw new DrasatorException(ioEx);
            }
        }
    }
    /**
     * Config class for mapping yaml to the jwt token manager
     */
    public static final class YamlJWTSigner {
        /**
         * Bound from the yaml signer section. issuer and algorithm are required by normalize;
         * audience and tokenTTL get defaults there.
         */
        String issuer;
        String secret;
        String privateKey;
        String publicKey;
        String algorithm;
        Date notBeforeDate;
        String audience;
        String keyId;

        /**
         * tokenTTL is an ISO-8601 duration string; normalize defaults it to Duration.ofDays(30),
         * which prints as "PT720H".
         */
        String tokenTTL;
        /**
         * Built by normalize from this signer's key fields and used by every sign overload and by
         * toIssuer.
         */
        @JsonIgnore
        YamlJWTAlgorithm mSigningAlgorithm;

        public String getIssuer() {
            return issuer;
        }

        public void setIssuer(String theIssuer) {
            issuer = theIssuer;
        }

        public String getKeyId() {
            return keyId;
        }

        public void setKeyId(String theKeyId) {
            keyId = theKeyId;
        }

        public String getTokenTTL() {
            return tokenTTL;
        }

        public void setTokenTTL(String theTokenTTL) {
            tokenTTL = theTokenTTL;
        }

        public Duration getTokenTTLDuration() {
            // Parsed on every call, so an invalid tokenTTL string only fails when a token is
            // signed, with DateTimeParseException.
            return Duration.parse(tokenTTL);
        }

        public void setTokenTTL(Duration theTokenTTL) {
            // Stores the ISO-8601 form, so a Duration of 2 hours is kept as "PT2H" and read back
            // by getTokenTTLDuration.
            tokenTTL = theTokenTTL.toString();
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String theSecret) {
            secret = theSecret;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String thePrivateKey) {
            privateKey = thePrivateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String thePublicKey) {
            publicKey = thePublicKey;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public void setAlgorithm(String theAlgorithm) {
            algorithm = theAlgorithm;
        }

        public Date getNotBeforeDate() {
            return notBeforeDate;
        }

        public void setNotBeforeDate(Date theNotBeforeDate) {
            notBeforeDate = theNotBeforeDate;
        }

        public String getAudience() {
            return audience;
        }

        public void setAudience(String theAudience) {
            audience = theAudience;
        }

        /**
         * Validation order is issuer, TTL default, algorithm and audience default; the algorithm
         * object is built last with the signer flag set, so a missing secret is accepted.
         */
        public void normalize(String defaultAudience) throws DrasatorException {
            if (this.issuer == null) {
                throw new DrasatorException("An issuer name must be associated with the JWT signer");
            }
            if (this.tokenTTL == null) {
                this.tokenTTL = Duration.ofDays(30).toString();
            }
            if (this.algorithm == null) {
                throw new DrasatorException("An algorithm name must be set on the JWT issuer");
            }
            if (this.audience == null) {
                this.audience = defaultAudience;
            }

            // A signer using RSxxx must set publicKey, because this constructor leaves keyUrl null
            // and rsaNormalize rejects both being absent. Signing then also needs privateKey.
            mSigningAlgorithm = new YamlJWTAlgorithm(this.secret, this.publicKey, this.privateKey, this.algorithm);
            mSigningAlgorithm.normalize(true);

        }

        public String sign(String key, String username) {
            // Passing null roles produces a token without a roles claim.
            return this.sign(key, username, null);
        }

        /**
         * Roles are written as a map claim named "drasatorRoles".
         */
        public String sign(String key, String username, Map<String, List<String>> roles) {
            Map<String, Object> genericRoles = null;
            if (roles != null) {
                // The copy widens Map<String, List<String>> to Map<String, Object> so that the
                // call below selects the Map overload, which Java generics would not do for the
                // narrower type.
                genericRoles = new HashMap<String, Object>(roles);
            }
            return this.sign(key, username, "drasatorRoles", genericRoles);
        }

        /**
         * Every token gets a random jti and expires one TTL after now. With PT720H, that is
         * 2,592,000,000 ms later. The username is written both as sub and as drasator-username.
         */
        private JWTCreator.Builder createJwtBuilder(String username) {
            // The nonce is written as a decimal string claim next to a random UUID jti, so two
            // tokens for the same user and second still differ.
            long nonce = new Random().nextLong() + 10000;

            var builder = JWT.create()
                    .withIssuer(this.issuer)
                    .withSubject(username)
                    .withJWTId(UUID.randomUUID().toString())
                    .withAudience(this.audience)
                    .withExpiresAt(new Date(System.currentTimeMillis() + getTokenTTLDuration().toMillis()))
                    .withClaim("drasator-username", username)
                    .withClaim("nonce", String.format("%d", nonce));

            if (this.notBeforeDate != null) {
                builder = builder.withNotBefore(this.notBeforeDate);
            }
            if (this.keyId != null) {
                builder = builder.withKeyId(this.keyId);
            }

            return builder;
        }

        public String sign(String key, String username, String rolesFieldName, Map<String, Object> roles) {
            var builder = createJwtBuilder(username);

            // The roles claim is added only when roles are given; a null field name falls back to
            // "drasatorRoles".
            if (roles != null) {
                if (rolesFieldName == null) {
                    rolesFieldName = "drasatorRoles";
                }
                builder = builder.withClaim(rolesFieldName, roles);
            }

            // A null key falls back to this signer's own secret; a non-null key, such as the
            // per-user key from getSigningKey, takes precedence.
            if (key == null) {
                key = this.secret;
            }

            // The kid argument is null because HMAC providers ignore it and signer RSA algorithms
            // read their keys from files.
            return builder.sign(mSigningAlgorithm.getAlg(null, key));

        }

        /**
         * Same steps as the Map overload, but the roles are written as a JSON array claim rather
         * than an object.
         */
        public String sign(String key, String username, String rolesFieldName, List<String> roles) {
            var builder = createJwtBuilder(username);

            if (roles != null) {
                if (rolesFieldName == null) {
                    rolesFieldName = "drasatorRoles";
                }
                builder = builder.withClaim(rolesFieldName, roles);
            }

            if (key == null) {
                key = this.secret;
            }

            return builder.sign(mSigningAlgorithm.getAlg(null, key));

        }

        YamlJWTIssuer toIssuer() {
            // Builds an issuer whose only algorithm is this signer's, sharing the same
            // YamlJWTAlgorithm instance.
            YamlJWTIssuer yamlIssuer = new YamlJWTIssuer();
            yamlIssuer.algorithms = new HashMap<>();
            yamlIssuer.algorithms.put(this.algorithm, this.mSigningAlgorithm);
            yamlIssuer.id = this.issuer;
            yamlIssuer.audience = this.audience;
            // Must be set before normalize, which passes the flag on to the algorithm; with it, an
            // HMAC signer without a yaml secret passes validation, and verify rebuilds the key
            // through the callback.
            yamlIssuer.fromLocalSigner = true;
            yamlIssuer.normalize(this.audience);
            return yamlIssuer;
        }

        public YamlJWTSigner copy() {
            // Normalizing the copy gives it its own algorithm object rather than sharing this
            // signer's one.
            YamlJWTSigner that = new YamlJWTSigner();
            that.setIssuer(this.issuer);
            that.setSecret(this.secret);
            that.setPrivateKey(this.privateKey);
            that.setPublicKey(this.publicKey);
            that.setAlgorithm(this.algorithm);
            that.setNotBeforeDate(this.notBeforeDate);
            that.setAudience(this.audience);
            that.setKeyId(this.keyId);
            // Copies through the String overload, so the TTL text is kept exactly as stored.
            that.setTokenTTL(this.getTokenTTL());
            that.normalize(this.audience);
            return that;
        }
    }

    /**
     * Constant names are the literal yaml values. setRoleMappingSource uses valueOf, so only
     * "token" or "azure_groups" is accepted and any other string throws IllegalArgumentException.
     */
    enum RoleMappingSource {
        token,
        azure_groups
    }

    /**
     * Config class for mapping yaml to the jwt token manager
     */
    public static final class YamlJWTIssuer {

        /**
         * The same claim name that YamlJWTSigner writes roles under, so self-issued roles are
         * found with default settings.
         */
        final static String rolesFieldDefaultName = "drasatorRoles";

        String id;

        /**
         * The name of the claim in the JWT token that is mapped to the user, 'sub' by default
         */
        String usernameField;

        /**
         * List of Mutable Tokens that are replaced with the corresponding values in the JWT.
         * When set, usernameField is ignored. If the value of any Mutable Token is not
         * found in the JWT, the next element in the list will be used.
         *
         * Example: {first_name}.{last_name} will be replaced with the firstname and lastname in
         * corresponding claims in the JWT.
         */
        List<String> usernameTemplates;

        /**
         * The audience of the issuer.  Drasator will verify that the audience in the
         * issued token matches this value.
         */
        String audience;

        /**
         * The signing algorithms that are supported by this issuer.
         */
        Map<String, YamlJWTAlgorithm> algorithms;

        /**
         * Such as `azure_groups` or `token`
         */
        RoleMappingSource roleMappingSource;

        /**
         * Permission values to query the Microsoft Sign-On API for JWT group info.
         * Default: Directory.Read.All
         */
        String azureGraphPermission;

        /**
         * The prefix allowed when reading IAM group info.
         * By default this value is null
         */
        String groupPrefix;

        /**
         * The claim read for roles when rolesClaimPath is unset; normalize defaults it to
         * rolesFieldDefaultName.
         */
        String rolesField;

        /**
         * List of ID provider or groups that the roles may be assigned by.
         */
        List<String> allowedGroupIdentifiers;

        /**
         * The dot-seperated roles claim path e.g. 'realm_access.roles'.
         */
        String rolesClaimPath;

        /**
         * If the user does not exist this will indicate if the user is created or not.
         */
        Boolean autoCreateUsers = false;

        /**
         * If the user's groups contains this group they will be granted superuser rights when the user is auto-created.
         */
        String superuserGroup;

        /**
         * Set only by normalize when the yaml gives no algorithms. In that case every token's
         * algorithm is resolved by kid through this provider.
         */
        private JwkProvider keyProvider;

        /**
         * Client credentials for the on-behalf-of exchange in getOnBehalfOfCredential; they are
         * not used during verification.
         */
        private String clientSecret;
        private String clientCertificatePath;
        private String clientCertificatePassword;

        /**
         * True only for the issuer created from, or merged with, the local signer. verify then
         * asks the callback for a per-user key instead of using the configured secret.
         */
        private boolean fromLocalSigner = false;

        public Map<String, YamlJWTAlgorithm> getAlgorithms() {
            return algorithms;
        }

        public YamlJWTAlgorithm getAlgorithm(String algName) {
            // Looked up by the token header's alg value, which must equal the yaml map key
            // exactly, for example "RS256".
            return algorithms.get(algName);
        }

        public void setAlgorithms(Map<String, YamlJWTAlgorithm> theAlgorithms) {
            algorithms = theAlgorithms;
        }

        public String getId() {
            return id;
        }

        public void setId(String theId) {
            id = theId;
        }

        public RoleMappingSource getRoleMappingSource() {
            return roleMappingSource;
        }

        public void setRoleMappingSource(String roleMappingSource) {
            // The yaml string is converted here, so an unknown value fails while the configuration
            // is loaded.
            this.roleMappingSource = RoleMappingSource.valueOf(roleMappingSource);
        }

        public String getAzureGraphPermission() {
            return azureGraphPermission;
        }

        public void setAzureGraphPermission(String azureGraphPermission) {
            this.azureGraphPermission = azureGraphPermission;
        }

        public String getGroupPrefix() {
            return groupPrefix;
        }

        public void setGroupPrefix(String groupPrefix) {
            this.groupPrefix = groupPrefix;
        }

        public String getRolesField() {
            return rolesField;
        }

        public void setRolesField(String theRolesField) {
            this.rolesField = theRolesField;
        }

        public List<String> getAllowedGroupIdentifiers() {
            return allowedGroupIdentifiers;
        }

        public void setAllowedGroupIdentifiers(List<String> allowedGroupIdentifiers) {
            this.allowedGroupIdentifiers = allowedGroupIdentifiers;
        }

        public String getRolesClaimPath() {
            return rolesClaimPath;
        }

        public void setRolesClaimPath(String theRolesClaimPath) {
            this.rolesClaimPath = theRolesClaimPath;
        }

        public String getUsernameField() {
            return usernameField;
        }

        public void setUsernameField(String usernameField) {
            this.usernameField = usernameField;
        }

        public List<String> getUsernameTemplates() {
            return usernameTemplates;
        }

        public void setUsernameTemplates(List<String> usernameTemplates) {
            this.usernameTemplates = usernameTemplates;
        }

        public String getAudience() {
            return audience;
        }

        public void setAudience(String audience) {
            this.audience = audience;
        }

        public Boolean getAutoCreateUsers() {
            return autoCreateUsers;
        }

        public void setAutoCreateUsers(Boolean autoCreateUsers) {
            this.autoCreateUsers = autoCreateUsers;
        }

        public String getSuperuserGroup() {
            return superuserGroup;
        }

        public void setSuperuserGroup(String superuserGroup) {
            this.superuserGroup = superuserGroup;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getClientCertificatePath() {
            return clientCertificatePath;
        }

        public void setClientCertificatePath(String clientCertificatePath) {
            this.clientCertificatePath = clientCertificatePath;
        }

        public String getClientCertificatePassword() {
            return clientCertificatePassword;
        }

        public void setClientCertificatePassword(String clientCertificatePassword) {
            this.clientCertificatePassword = clientCertificatePassword;
        }

        /**
         * Used when the token's alg header matches no configured algorithm. keyProvider is only
         * set when the yaml gave no algorithms. Both "RSxxx" and "RSAxxx" names are accepted, and
         * every failure, including an unknown name, is rethrown as DrasatorException.
         */
        private Algorithm getAlgFromProvider(String kid) {
            LOGGER.debug("Checking {} for algorithm info", id);
            if (keyProvider == null)
                throw new DrasatorSecurityException(String.format("Unable to use %s for jwk algorithm lookup", this.id));

            try {
                Jwk jwk = keyProvider.get(kid);
                switch (jwk.getAlgorithm()) {
                    case "RSA256":
                    case "RS256":
                        return Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
                    case "RSA384":
                    case "RS384":
                        return Algorithm.RSA384((RSAPublicKey) jwk.getPublicKey(), null);
                    case "RSA512":
                    case "RS512":
                        return Algorithm.RSA512((RSAPublicKey) jwk.getPublicKey(), null);
                    default:
                        throw new DrasatorSecurityException(String.format("The algorithm %s does not exist", jwk.getAlgorithm()));

                }
            } catch (Exception jwkEx) {
                LOGGER.error("Problem checking {} for algorithm: {}", id, jwkEx.getMessage());
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        public JwtAuthRequest verify(String token, DecodedJWT jwt, Function<String, String> keyProvider) {

            // The header and claims are read from the decoded but not yet verified token; the
            // verifier below checks them afterwards.
            final String alg = jwt.getAlgorithm();
            final String kid = jwt.getKeyId();
            // The username is resolved before the signature check because the local signer's key
            // depends on it; a missing username therefore fails before verification.
            final String userClaimString = getUserClaimString(jwt);
            final YamlJWTAlgorithm jwtAlg = this.getAlgorithm(alg);
            final Algorithm algorithm;
            // An alg with no configured entry falls back to the JWKS provider. For issuers with
            // configured algorithms that provider is null, and the fallback throws.
            if (jwtAlg == null) {
                algorithm = getAlgFromProvider(kid);
            } else {
                final String signingKey;
                // For the local signer the key comes from the callback, that is from
                // getSigningKey(username). Other issuers use their configured secret, which the
                // RSA providers ignore.
                if (this.fromLocalSigner) {
                    signingKey = keyProvider.apply(userClaimString);
                } else {
                    signingKey = jwtAlg.getSecret();
                }
                algorithm = jwtAlg.getAlg(kid, signingKey);
            }

            // Checked after algorithm selection but before verification; normalize fills a null
            // audience with the default, so only a blank configured value reaches this branch.
            if (this.audience == null || this.audience.trim().isEmpty()) {
                throw new DrasatorAuthenticationException(String.format("The audience field must be configured for issuer %s", this.id));
            }

            // The verifier checks signature, expiry, iss equal to this issuer's id, and that the
            // configured audience appears in the token's aud.
            final JWTVerifier verifier = JWT.require(algorithm)
                    .withIssuer(this.id)
                    .withAudience(this.audience)
                    .build();
            try {
                final DecodedJWT verifiedJwt = verifier.verify(token);
                LOGGER.debug("Validated JWT token for {}", verifiedJwt.getSubject());

                final ImmutableSet.Builder<String> mappedRolesBuilder = ImmutableSet.builder();
                // With a rolesClaimPath, a single-key path naming a string array is taken
                // unfiltered. Any other shape is walked as nested maps. Example:
                // "realm_access.roles" reads realm_access and then its "roles" list.
                if (this.rolesClaimPath != null) {
                    final String[] keys = parseDottedPath(this.rolesClaimPath);
                    if (keys == null || keys.length < 1) {
                        throw new DrasatorAuthenticationException(String.format("The rolesClaimPath field (%s) is invalid", this.rolesClaimPath));
                    }
                    final Claim rolesClaim = verifiedJwt.getClaim(keys[0]);
                    if ((keys.length == 1) && isStringArray(rolesClaim)) {
                        mappedRolesBuilder.addAll(parseRolesArray(rolesClaim, false));
                    } else {
                        mappedRolesBuilder.addAll(parseRolesClaimPath(rolesClaim, keys));
                    }
                } else {
                    // Without a path, an array in rolesField is filtered by
                    // allowedGroupIdentifiers. Example: claim ["a","b"] with allowed ["a"] gives
                    // {"a"}, and with the default empty list every role is dropped.
                    final Claim rolesClaim = verifiedJwt.getClaim(this.rolesField);
                    if (isStringArray(rolesClaim)) {
                        mappedRolesBuilder.addAll(parseRolesArray(rolesClaim, true));
                    } else {
                        mappedRolesBuilder.addAll(parseRolesMap(rolesClaim));
                    }
                }

                // The default is written back into the field, so later calls see
                // "Directory.Read.All" as if it had been configured.
                if (azureGraphPermission == null || azureGraphPermission.isEmpty()) {
                    azureGraphPermission = "Directory.Read.All";
                }

                return new JwtAuthRequest(userClaimString, mappedRolesBuilder.build(), autoCreateUsers, superuserGroup, roleMappingSource, azureGraphPermission, groupPrefix, token);

            } catch (JWTVerificationException jwtEx) {
                // Covers bad signatures, expired tokens and issuer or audience mismatches, all
                // raised by the verifier.
                throw new DrasatorAuthenticationException(jwtEx.getMessage(), jwtEx);
            }
        }

        private String getUserClaimString(DecodedJWT jwt) {
            // Templates are tried in list order and the first non-empty result wins. Example:
            // ["{email}","{given}.{family}"] with email missing, given "a" and family "b" gives
            // "a.b".
            if (usernameTemplates != null && !usernameTemplates.isEmpty()) {
                LOGGER.debug("Looking up username using template(s) {}", usernameTemplates);
                for (String usernameTemplate : usernameTemplates) {
                    // A missing claim's asString yields null here, which makes parseTemplate
                    // return "" and moves on to the next template.
                    String claim = parseTemplate(k -> jwt.getClaim(k).asString(), usernameTemplate);
                    if (!claim.isEmpty()) {
                        return claim;
                    }
                }
                throw new DrasatorAuthenticationException(String.format("No usernameTemplate evaluated to a valid username: %s", usernameTemplates));
            }

            LOGGER.debug("Looking up a claim for {}", this.usernameField);
            // usernameField is used only when there are no templates; normalize defaults it to
            // "sub" in that case. The value is trimmed, and a missing or blank one raises an
            // error.
            String userClaimString = this.getClaimAsString(jwt.getClaim(this.usernameField));
            if (userClaimString == null) {
                throw new DrasatorAuthenticationException(String.format("The field name %s was expected in the token", this.usernameField));
            }
            return userClaimString;
        }

        @Nonnull
        @VisibleForTesting
        static String parseTemplate(Function<String, String> lookup, String template) {
            // Each placeholder is replaced by the looked-up value; literal text between and after
            // placeholders is kept. Trace "{given}.{family}": the first match ends at 7, the
            // second spans 8 to 16, so the result is "a" + "." + "b".
            if (template == null) {
                return "";
            }
            Matcher matcher = TEMPLATE_PATTERN.matcher(template);
            StringBuilder sb = new StringBuilder();
            int end = 0;
            while(matcher.find()) {
                int start = matcher.start();
                sb.append(template,end,start);
                end = matcher.end();
                // The braces are stripped and the key trimmed, so "{ email }" looks up "email".
                String key = template.substring(start + 1,end - 1).trim();
                String value = lookup.apply(key);
                // One unresolved placeholder empties the whole template rather than leaving a
                // partial username.
                if (value == null) {
                    return "";
                }
                sb.append(value);
            }
            // A template without placeholders leaves end at 0, so nothing is appended and the
            // result is "". Such a template never matches.
            if (end > 0) {
                sb.append(template.substring(end));
            }
            return sb.toString();
        }

        private String getClaimAsString(final Claim theClaim) {
            String retVal = null;

            // Null or JSON-null claims give null. A whitespace-only string is trimmed to empty and
            // also turned into null, so callers test only for null.
            if ( (theClaim != null) && (!theClaim.isNull()) ) {
                retVal = theClaim.asString();
            }
            if (retVal != null) {
                retVal = retVal.trim();
            }
            if ( (retVal != null) && retVal.isEmpty() ) {
                retVal = null;
            }
            return retVal;
        }

        private String[] parseDottedPath(final String dottedPath) {
            String[] retVal = null;
            try {
                // Splits on dots not preceded by a backslash, then turns "\." back into ".".
                // Example: "a\.b.c" becomes ["a.b","c"].
                retVal = dottedPath.split("(?<!\\\\)\\.");
                for (int j = 0; j < retVal.length; j++) {
                    retVal[j] = retVal[j].replaceAll("\\\\\\.", ".");
                }
                return retVal;
            } catch (Exception e) {
                return null;
            }
        }

        private Set<String> parseRolesClaimPath(final Claim rolesClaim, final String[] keys) {
            // keys[0] has already picked the claim, so the walk starts at keys[1]. A path of a
            // single key reaching here, meaning the claim was not a string array, yields no roles.
            if (rolesClaim.isNull() || rolesClaim.isMissing() || keys.length < 2) {
                return Collections.emptySet();
            }
            final Set<String> mappedRoles = new HashSet<>();

            try {
                final Map<String, Object> map = rolesClaim.asMap();
                if (map == null) {
                    throw new DrasatorAuthenticationException(String.format("The roles map for path %s is not properly formatted", this.rolesClaimPath));
                }
                Map<String, Object> curElem = map;
                // Each middle key must lead to a map and the last key to a list of strings. A
                // missing key or a wrong type at any step returns an empty set instead of raising
                // an error.
                for (int j = 1; j < keys.length; j++) {
                    final String key = keys[j];
                    Object subElemObj = curElem.get(key);
                    if (subElemObj == null) {
                        return Collections.emptySet();
                    }
                    if (j == (keys.length - 1)) {
                        try {
                            // The cast is unchecked, so a list holding non-strings fails inside
                            // the loop; that ClassCastException is still caught below because the
                            // loop sits in this try.
                            List<String> roles = (List<String>) subElemObj;
                            for (String role : roles) {
                                mappedRoles.add(role);
                            }
                        } catch (ClassCastException e) {
                            return Collections.emptySet();
                        }
                    } else {

                        try {
                            curElem = (Map<String, Object>) subElemObj;
                        } catch (ClassCastException e) {
                            return Collections.emptySet();
                        }
                    }

                }
            } catch (final JWTDecodeException jwtEx) {
                throw new DrasatorAuthorizationException("The roles field was improperly formatted", jwtEx);
            }

            return mappedRoles;
        }

        private Boolean isStringArray(final Claim theClaim) {
            Boolean retVal = true;
            try {
                // Returns false when the claim is null, is not a list of strings, or fails to
                // decode, so callers can choose the map-shaped parsing instead.
                if (theClaim.isNull() || (theClaim.asList(String.class) == null)) {
                    retVal = false;
                }
            } catch (final JWTDecodeException jwtEx) {
                retVal = false;
            }
            return retVal;
        }

        private Set<String> parseRolesArray(final Claim rolesClaim, boolean filterAllowedGroups) {
            if (rolesClaim.isNull()) {
                return Collections.emptySet();
            }
            final Set<String> mappedRoles = new HashSet<>();

            try {
                final List<String> roles = rolesClaim.asList(String.class);
                for (String role : roles) {
                    // allowedGroupIdentifiers is non-null after normalize. Filtering applies only
                    // on the rolesField path; the rolesClaimPath path passes false.
                    if (filterAllowedGroups && !allowedGroupIdentifiers.contains(role)) {
                        continue;
                    }
                    mappedRoles.add(role);
                }

            } catch (final JWTDecodeException jwtEx) {
                throw new DrasatorAuthorizationException("The roles field was improperly formatted", jwtEx);
            }

            return mappedRoles;
        }

        private Set<String> parseRolesMap(final Claim rolesClaim) {
            if (rolesClaim.isNull() || rolesClaim.isMissing()) {
                return Collections.emptySet();
            }
            final Set<String> mappedRoles = new HashSet<>();

            try {
                final Map<String, Object> map = rolesClaim.asMap();
                if (map == null) {
                    throw new DrasatorAuthenticationException(String.format("The roles map %s is not properly formatted", this.rolesField));
                }

                // Keys of the map are group identifiers, and only allowed keys contribute their
                // lists. Example: {"p1":["r1"],"p2":["r2"]} with allowed ["p1"] gives {"r1"}.
                for (String groupIdp : map.keySet()) {
                    if (this.allowedGroupIdentifiers.contains(groupIdp)) {
                        List<String> groupNameList = (List<String>) map.get(groupIdp);
                        for (String grpName : groupNameList) {
                            mappedRoles.add(grpName);
                        }
                    }
                }

            } catch (final JWTDecodeException jwtEx) {
                throw new DrasatorAuthorizationException("The roles field was improperly formatted", jwtEx);
            }

            return mappedRoles;
        }

        /**
         * Fills in defaults and normalizes the configured algorithms, or falls back to a jwk provider at the issuer id
         */
        public void normalize(String defaultAud) {
            // "sub" is defaulted only when no templates exist, so template-based issuers keep a
            // null usernameField.
            if (this.usernameField == null && (usernameTemplates == null || usernameTemplates.isEmpty())) {
                this.usernameField = "sub";
            }

            if (roleMappingSource == null) {
                roleMappingSource = RoleMappingSource.token;
            }

            if (rolesField == null) {
                rolesField = rolesFieldDefaultName;
            }

            if (allowedGroupIdentifiers == null) {
                allowedGroupIdentifiers = new ArrayList<>();
            }

            // Runs before any algorithm is normalized; verify later rejects an audience that is
            // still blank.
            if (audience == null) {
                audience = defaultAud;
            }

            if (this.algorithms != null) {
                for (String algName : this.algorithms.keySet()) {
                    YamlJWTAlgorithm alg = this.algorithms.get(algName);
                    // The yaml may omit name inside an algorithm entry; the map key such as
                    // "HS256" is then used, and it must be one of the names normalize accepts.
                    if (alg.name == null) {
                        alg.setName(algName);
                    }
                    alg.normalize(this.fromLocalSigner);
                }
            } else {

                LOGGER.info("keyUrl not set attempting to use {} for algorithm info", this.id);
                // Without configured algorithms the issuer id is treated as the JWKS location. The
                // empty map makes every getAlgorithm lookup miss, so verify always goes through
                // getAlgFromProvider.
                keyProvider = new GuavaCachedJwkProvider(new UrlJwkProvider(this.id));
                this.setAlgorithms(new HashMap<String, YamlJWTAlgorithm>());
            }
        }

    }

    /**
     * Config class for mapping yaml to the jwt token manager
     */
    public static final class YamlJWTConfig {
        String confVersion;
        String deploymentName;
        String autoDeleteUsersSchedule;
        Map<String, YamlJWTIssuer> issuers;
        YamlJWTSigner signer;

        public String getConfVersion() {
            return confVersion;
        }

        public void setConfVersion(String theConfVersion) {
            confVersion = theConfVersion;
        }

        public String getDeploymentName() {
            return deploymentName;
        }

        public void setDeploymentName(String theDeploymentName) {
            deploymentName = theDeploymentName;
        }

        public String getAutoDeleteUsersSchedule() {
            return autoDeleteUsersSchedule;
        }

        public void setAutoDeleteUsersSchedule(String theAutoDeleteUsersSchedule) {
            autoDeleteUsersSchedule = theAutoDeleteUsersSchedule;
        }

        public Map<String, YamlJWTIssuer> getIssuers() {
            return issuers;
        }

        public void setIssuers(Map<String, YamlJWTIssuer> theIssuers) {
            issuers = theIssuers;
        }

        public YamlJWTSigner getSigner() {
            return signer;
        }

        public void setSigner(YamlJWTSigner theSigner) {
            signer = theSigner;
        }

        public void normalize(String defaultAud) {
            if (this.issuers == null) {
                this.issuers = new HashMap<>();
            }

            // Issuer ids default to their yaml map keys, which is what verify matches against the
            // token's iss.
            for (String issuerName : this.issuers.keySet()) {
                YamlJWTIssuer yamlIssuer = this.issuers.get(issuerName);
                if (yamlIssuer.id == null) {
                    yamlIssuer.setId(issuerName);
                }
                yamlIssuer.normalize(defaultAud);
            }

            // The signer is normalized after the declared issuers, so its issuer either joins the
            // map or is merged into a declared issuer with the same id.
            if (this.signer != null) {
                this.signer.normalize(defaultAud);
                if (!this.issuers.containsKey(this.signer.getIssuer())) {
                    this.issuers.put(this.signer.getIssuer(), this.signer.toIssuer());
                } else {
                    LOGGER.warn("An issuer matching the signer is in the configuration file.  This could cause unexpected results.  Remove the issuer {}", this.signer.getIssuer());
                    // In the merge, the signer's algorithm replaces any declared algorithm of the
                    // same name. The flag is set after this issuer was normalized, so its other
                    // algorithms were checked with the flag false but are still verified with the
                    // callback key.
                    YamlJWTIssuer signerIssuer = this.issuers.get(this.signer.getIssuer());
                    signerIssuer.algorithms.put(this.signer.algorithm, this.signer.mSigningAlgorithm);
                    signerIssuer.fromLocalSigner = true;
                }
            }

            if (this.autoDeleteUsersSchedule != null) {
                try {
                    // The expression is built only to validate the schedule at load time; a bad
                    // value aborts configuration with DrasatorSecurityException.
                    new CronExpression(this.autoDeleteUsersSchedule);
                    LOGGER.info("Auto-created user cleaner configured to run with schedule {}", this.autoDeleteUsersSchedule);
                } catch (ParseException e) {
                    throw new DrasatorSecurityException("autoDeleteUsersSchedule is not valid: " + this.autoDeleteUsersSchedule, e);
                }
            }
        }


        public JwtAuthRequest verify(String token, Function<String, String> keyProvider) {
            // Decoding does not check the signature; it only reads iss to choose an issuer.
            // Malformed input throws JWTDecodeException, and an unknown iss raises
            // DrasatorException.
            final DecodedJWT jwt = JWT.decode(token);
            String issuer = jwt.getIssuer();
            YamlJWTIssuer jwtIssuer = this.issuers.get(issuer);
            if (jwtIssuer == null) {
                throw new DrasatorException(String.format("There is no issuer named %s", issuer));
            }
            return jwtIssuer.verify(token, jwt, keyProvider);
        }


        /**
         * Make a YamlJWTConfig from a yaml file
         * @param yamlFile
         * @param defaultAud
         * @return the normalized configuration
         * @throws Exception
         */
        public static YamlJWTConfig makeConfigMap(File yamlFile, String defaultAud) throws Exception {
            // A missing file throws FileNotFoundException here, which init reports with the
            // configured path.
            return makeConfigMap(new FileInputStream(yamlFile), defaultAud);
        }

        /**
         * Take a filestream to a yaml file and configure the backend
         * @param yamlIs
         * @param defaultAud
         * @return the normalized configuration
         * @throws Exception
         */
        public static YamlJWTConfig makeConfigMap(InputStream yamlIs, String defaultAud) throws Exception {
            final ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            // Registers whatever Jackson modules are found on the classpath before binding the
            // yaml.
            mapper.findAndRegisterModules();

            YamlJWTConfig conf = mapper.readValue(yamlIs, YamlJWTConfig.class);
            // A missing signer is only logged; createNewToken refuses to issue tokens later.
            if (conf.signer == null) {
                LOGGER.info("There is no signer configuration information in the JWT config file");
            }

            // Normalization runs before the config is returned, so callers never see unvalidated
            // issuers or signer.
            conf.normalize(defaultAud);

            return conf;
        }
    }
}
