/*
 * Checks candidate passwords against a length range and a regular expression, then turns an
 * accepted password into PasswordData holding its hash, an optional SHA-1 hash and the creation
 * time. Every constructor passes its limits through validate, which logs and replaces out-of-range
 * values with the global bounds, so the stored PasswordPolicy always has a minimum of at least 4.
 * getPasswordMetadata calls verifyPassword first, so no PasswordData is built for a rejected
 * password.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.inject.google.inject.Inject;

/**
 * <p>
 * Default password policy enforcement, checking the password length and its allowed characters
 * </p>
 *
 */
public final class DefaultPasswordPolicyEnforcer implements PasswordPolicyEnforcer {

    
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPasswordPolicyEnforcer.class);
	
	
	/*
	 * Drasator global password security policy
	 */
    private final int GLOBAL_MAX_LENGTH = 1024;
    /**
     * Fallback bounds that validate substitutes for invalid configured lengths.
     */
    private final int GLOBAL_MIN_LENGTH = 4;
        
	private final PasswordPolicy mPwdPolicy;
	/**
	 * Decides whether getPasswordMetadata also computes a SHA-1 hash; it is fixed at construction.
	 */
	private final Boolean mStoreSha1Passwords;
	
	/**
	 * <p>
	 * Constructor taking the password policy from the given configuration. 
	 * <p/>
	 * @param theConfig the configuration holding the password policy settings
	 */
	@Inject
	public DefaultPasswordPolicyEnforcer(DrasatorConfiguration theConfig) {
		Preconditions.checkNotNull(theConfig);
		this.mPwdPolicy = getPasswordPolicyValidator().validate(theConfig.get(DrasatorConfiguration.PASSWORD_LENGTH_MIN), 
																theConfig.get(DrasatorConfiguration.PASSWORD_LENGTH_MAX),
																theConfig.get(DrasatorConfiguration.PASSWORD_REGEX));
		
		this.mStoreSha1Passwords = theConfig.get(DrasatorConfiguration.PASSWORD_STORE_SHA1);
	}
	
	/**
	 * <p>
	 * Constructor using the global default length limits and a default regex. 
	 * <p/>
	 */
	@VisibleForTesting
	public DefaultPasswordPolicyEnforcer() {
		// This regex allows word characters and @#$%. That is a narrower set than validate's
		// fallback regex, which also allows ! and &.
		this(DrasatorConfiguration.DEFAULT_PASSWORD_LENGTH_MIN,  DrasatorConfiguration.DEFAULT_PASSWORD_LENGTH_MAX, "[\\w@#$%]+");
	}
	
	public DefaultPasswordPolicyEnforcer(int theMinLength, int theMaxLength, String theRegex) {
		// SHA-1 storage is on unless the four-argument constructor turns it off.
		this(theMinLength, theMaxLength, theRegex, true);
	}
	
	public DefaultPasswordPolicyEnforcer(int theMinLength, int theMaxLength, String theRegex, boolean theStoreSha1Passwords) {
		this.mPwdPolicy = getPasswordPolicyValidator().validate(theMinLength, theMaxLength, theRegex);
		this.mStoreSha1Passwords = theStoreSha1Passwords;
	}
	
	private PasswordPolicyValidator getPasswordPolicyValidator() {
		return new PasswordPolicyValidator() {
			
			@Override
			public PasswordPolicy validate(int theMinLength, int theMaxLength, String theRegex) {
				int configMax = theMaxLength;
				int configMin = theMinLength;
				String configRegex = theRegex;
				
				// Example: min 10 and max 5 fail this check, so both are reset, giving 4 to 1024.
				if (configMax < configMin) {
					LOGGER.error("Configuration for Max and Min password length are not valid, Max must be greater or equal to Min: [Max={}], [Min={}], using defaults.",
								configMax, configMin);
					configMin = GLOBAL_MIN_LENGTH;
					configMax = GLOBAL_MAX_LENGTH;
				} else {
					// Example: min 2 and max 3 take this branch. Min becomes 4, and because 3 is
					// below 4, the max check below resets max to 1024, giving 4 to 1024.
					if (configMin < GLOBAL_MIN_LENGTH) {
						LOGGER.error("Configuration for Min password length is not valid, it must be greater or equal to {}, [Min={}], using default.",
									GLOBAL_MIN_LENGTH, configMin);
						configMin = GLOBAL_MIN_LENGTH;
					}
					// Example: max 2000 exceeds the global limit and becomes 1024, while a valid
					// min is kept.
					if (configMax < GLOBAL_MIN_LENGTH || configMax > GLOBAL_MAX_LENGTH) {
						LOGGER.error("Configuration for Max password length is not valid, it must be between {} and {}, [Max={}], using default.",
								GLOBAL_MIN_LENGTH, GLOBAL_MAX_LENGTH, configMax);
				       configMax = GLOBAL_MAX_LENGTH;
					}
				}
				
				// Only a null or empty regex is replaced. A non-empty pattern is not compiled
				// here, so a syntax error surfaces only when verifyPassword calls String.matches.
				if (Strings.isNullOrEmpty(configRegex)) {
					LOGGER.error("Configuration for password validation regex is invalid, [Regex={}], using defaults.",
								configRegex);
					configRegex = "[\\w@#$%!&]+";
				}
				
				return new PasswordPolicy(configMin,
						configMax,
						configRegex);
			}
		}; 
	}

	/**
	 * The min. length constraint must be positive and the regex must be defined 
	 *
	 * Immutable class for holding the password policy parameter
	 */
	static class PasswordPolicy {

		private final int mMinLength;
		private final int mMaxLength;
		private final String mRegex;
		
		private PasswordPolicy(final int theMinLength, final int theMaxLength, final String theRegex) {
			// validate always passes a minimum of at least 4, so this check holds for policies it
			// builds.
			Preconditions.checkArgument(theMinLength > 0);
			Preconditions.checkNotNull(theRegex);
			this.mMinLength = theMinLength;
			this.mMaxLength = theMaxLength;
			this.mRegex = theRegex;
		}
		
		public int getMinLength() {
			return mMinLength;
		}

		public int getMaxLength() {
			return mMaxLength;
		}
		
		public String getRegex() {
			return mRegex;
		}
	}
	
	interface PasswordPolicyValidator {
		PasswordPolicy validate(int theMinLength, int theMaxLength, String theRegex);
	}
	
	/**
     * Verify the password with the actual policy set in this instance, throws IllegalPasswordException if password doesn't match
	 */
    protected void verifyPassword(char[] thePassword) throws IllegalPasswordException {    
		
    	// Length counts Java chars, so a character outside the Basic Multilingual Plane counts as
    	// two.
    	int length = thePassword.length;
    	
		if (length < mPwdPolicy.getMinLength()) {
			throw new IllegalPasswordException("The password must be longer or equal than " + mPwdPolicy.getMinLength() + " characters.");
		}
		
		if (length > mPwdPolicy.getMaxLength()) {
			throw new IllegalPasswordException("The password must not be longer than " + mPwdPolicy.getMaxLength() + " characters.");
		}
		
        // String.matches requires the whole password to match, so a single disallowed character
        // anywhere rejects it, for example a space under the no-argument constructor's pattern.
        if (!new String(thePassword).matches(mPwdPolicy.getRegex())) {
		    throw new IllegalPasswordException("The password contains an invalid character.");
        }
    }
    
    /**
     * Verify and create metadata package from a valid password, holding the password hash, the optional SHA-1 hash and the creation time
     * 
     * @throws IllegalPasswordException
     */
	@Override
	public PasswordData getPasswordMetadata(char[] thePassword) {
		// Throws IllegalPasswordException before any hashing takes place.
		this.verifyPassword(thePassword);

		// Create password information
		return new PasswordData(PasswordData.computeHashPassword(thePassword),
								mStoreSha1Passwords ?  PasswordData.computeSha1PasswordHash(thePassword) : "",
								System.currentTimeMillis());
	}

}
