package com.selrobex.drasator.externalcompute.platform.aws;

/**
 * Configuration keys under the drasator.external.aws prefix for region, credentials, session token
 * and account.
 */
public class AWSConfigProperties {
    public static final String REGION = "drasator.external.aws.region";
    public static final String ACCESS_KEY = "drasator.external.aws.access.key";
    public static final String SECRET_KEY = "drasator.external.aws.secret.key";
    public static final String SESSION_TOKEN = "drasator.external.aws.session.token";
    public static final String ACCOUNT_ID = "drasator.external.aws.account.id";
}
