/*
 * Seeds, versions and migrates the security index, and turns security objects into the RDF
 * statements stored in it. initialize opens a connection and reads the version stored as a literal
 * on SECURITY_MANAGER. If there is none, it seeds the index through createIndexForTheFirstTime and
 * SecurityIndexInitializer; otherwise it hands an outdated version to the private migrate loop.
 * The public migrate runs only the version read and the migration loop, on its own connection.
 * Every toRdf overload builds a fresh GraphBuilder and returns its graph, except the private one,
 * which appends to a builder passed in.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.UpgradeRequired;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.DefaultResource;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.util.GraphBuilder;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import static com.selrobex.drasator.index.Indexes.add;
import static com.selrobex.drasator.index.Indexes.find;
import static com.selrobex.drasator.security.ActionType.READ;
import static com.selrobex.drasator.security.CoreResourceType.ALL;
import static com.selrobex.drasator.security.CoreResourceType.DATABASE;
import static com.selrobex.drasator.security.CoreResourceType.DATABASE_ADMIN;
import static com.selrobex.drasator.security.CoreResourceType.DATABASE_METADATA;
import static com.selrobex.drasator.security.CoreResourceType.DATA_SOURCE;
import static com.selrobex.drasator.security.CoreResourceType.NAMED_GRAPH;
import static com.selrobex.drasator.security.CoreResourceType.STORED_QUERY;
import static com.selrobex.drasator.security.CoreResourceType.VIRTUAL_GRAPH;
import static com.selrobex.drasator.security.PermissionSubject.WILDCARD;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_GENERIC_SECURITY_RESOURCE_TYPE;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_PASSWORD_HASH;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_PASSWORD_TIMESTAMP;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_PERMISSION_ACTION;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_PERMISSION_OBJECT;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_PERMISSION_SUBJECT;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_RESOURCE_NAME;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_ROLE;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_SHA1_PASSWORD_HASH;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_USER;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.HAS_VERSION;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.IS_ENABLED;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.IS_SUPERUSER;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.PERMISSION;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.ROLE;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.ROLE_ASSIGNMENT;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.SECURITY_MANAGER;
import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.USER;
import static java.lang.Boolean.FALSE;
import static shadow.com.google.common.google.common.base.MoreObjects.firstNonNull;
import static shadow.com.google.common.google.common.collect.Sets.newHashSet;

/**
 * <p>Utility methods for creating and initializing indexes used by Drasator security.</p>
 */
public final class SecurityIndexes {

	/**
	 * Written as the HAS_VERSION value of every freshly seeded index, and the version the
	 * migration loop must reach before it stops.
	 */
	public static final int CURRENT_SECURITY_INDEX_VERSION = 4;
	/**
	 * Returned by getSecurityIndexVersion when no version triple exists or its value is not a
	 * literal; initialize treats it as "index never created".
	 */
	private static final int NO_VERSION = -1;

	private SecurityIndexes() {
		// Throwing here, rather than leaving the constructor empty, also blocks instantiation
		// through reflection.
		throw new AssertionError();
	}

	/**
	 * Migrate the security index to the current version from the version found in the index
	 *
	 * @param theIndex the index
	 * @param theCancellationManager the cancellation manager
	 * @throws IndexException if there is an error communicating with the index
	 * @throws DrasatorSecurityException if there is an error within security
	 */
	public static void migrate(final Index theIndex, CancellationManager theCancellationManager) throws IndexException, DrasatorSecurityException {
        // Opened outside the try so the finally below can close it whether the version read or a
        // migrator fails.
        final IndexConnection aConnection = theIndex.openConnection();
        // The try-with-resources closes the cancellation point before the finally closes the
        // connection.
        try (final CancellationPoint cp = theCancellationManager.registerCancellationPoint("Index migration", theIndex.getName())) {
            // If the stored version is already current, the loop in the private migrate does not
            // run and nothing is written.
            migrate(getSecurityIndexVersion(aConnection, cp), aConnection, cp);

        }
        finally {
			IndexUtils.closeQuietly(aConnection);
		}
	}


    /**
     * Ensures that the security mandator values in the index are present;
     * Ensures that the {@link #CURRENT_SECURITY_INDEX_VERSION} is present at
     * the end of this method.
     *
     * @param theIndex the index to use
     * @param theConfig the config
     * @param theCancellationManager the cancellation manager
     * @param theCreateAnonymous whether the anonymous user may be created
     * @throws IndexException if there is an error communicating with the index
     * @throws DrasatorSecurityException if the security data is invalid or cannot be migrated
     */
	public static void initialize(final Index theIndex, final DrasatorConfiguration theConfig,
                                  final CancellationManager theCancellationManager,
                                  final boolean theCreateAnonymous) throws IndexException, DrasatorSecurityException {
		final IndexConnection aConnection = theIndex.openConnection();
		// Anonymous creation needs both the caller's flag and the configuration setting; a missing
		// setting counts as false through firstNonNull.
		final boolean isCreateAnonymous = theCreateAnonymous
				&& firstNonNull(theConfig.get(DrasatorConfiguration.CREATE_ANONYMOUS_USER), FALSE);
		// A missing setting defaults to true, so SHA-1 hashes are written alongside bcrypt hashes
		// unless the configuration turns them off.
		final boolean isStoreSha1Passwords = firstNonNull(theConfig.get(DrasatorConfiguration.PASSWORD_STORE_SHA1), true);
		// Read without a default; when the index is new, initUsers calls toCharArray on it, so it
		// must be non-null at that point.
		final String aAdminPassword = theConfig.get(DrasatorConfiguration.ADMIN_PASSWORD);

        try (final CancellationPoint cp = theCancellationManager.registerCancellationPoint("Security index initialization", "system")) {
            // The transaction is begun with the cancellation point, so the version read and any
            // migration below run under it.
            aConnection.begin(cp);
            try {
            int aSecurityIndexVersion = getSecurityIndexVersion(aConnection, cp);

            // A new index is seeded here; its version variable stays NO_VERSION, so the upgrade
            // check below is skipped for it.
            if (aSecurityIndexVersion == NO_VERSION) {
                createIndexForTheFirstTime(aConnection, isCreateAnonymous, isStoreSha1Passwords, aAdminPassword);
            }
            else if (aSecurityIndexVersion == 1) {
                // Version 1 data is rejected outright rather than passed to the migrators.
                throw new DrasatorSecurityException("Invalid security data format");
            }

            // Example: a stored version of 3 against a current version of 4 enters this block,
            // while -1 (just seeded) and 4 skip it.
            if (aSecurityIndexVersion != NO_VERSION && aSecurityIndexVersion != CURRENT_SECURITY_INDEX_VERSION) {
                // Without auto-upgrade, an outdated index stops initialization with
                // UpgradeRequired instead of being changed in place.
                if (!theConfig.get(DrasatorConfiguration.AUTO_UPGRADE)) {
                    throw new UpgradeRequired("security metadata");
                }
                migrate(aSecurityIndexVersion, aConnection, cp);
            }
        }  finally {
            // Runs on success and on failure, so the connection never outlives this call.
            IndexUtils.closeQuietly(aConnection);
        }

        }

	}

	/**
	 * Steps the index one migrator at a time from theVersion until CURRENT_SECURITY_INDEX_VERSION
	 * is reached, reusing the caller's connection and cancel check.
	 */
	private static void migrate(final int theVersion, final IndexConnection theConnection,
	                            CancelCheck theCheck) throws DrasatorSecurityException {

        // Each entry declares a from-version and a to-version; the loop chains them by matching
        // the version reached so far.
        final SecurityIndexMigrator[] MIGRATORS = { /* add migrators here .. */ };
        int aVersion = theVersion;
        while (aVersion != CURRENT_SECURITY_INDEX_VERSION) {
            boolean aFound = false;
            for (final SecurityIndexMigrator aMigrator : MIGRATORS) {
                // aVersion changes inside the loop, so later entries are matched against the new
                // version. Example: entries 2→3 then 3→4 both run in one pass starting from 2.
                if (aMigrator.getFromVersion() == aVersion) {
                    aMigrator.migrate(theConnection, theCheck);
                    aVersion = aMigrator.getToVersion();
                    aFound = true;
                }
            }

            // A pass that matched nothing would leave aVersion unchanged forever, so the loop
            // stops with an exception instead.
            if (!aFound) {
                // we should never reach this point ...
                throw new DrasatorSecurityException("Unable to migrate security index.");
            }
        }
	}


	/**
	 * Writes the version triple and the seed statements in one transaction, committing only after
	 * the writer closes without an IndexException.
	 */
	public static void createIndexForTheFirstTime(final IndexConnection theConnection,
                                                  boolean theAddAnonymous,
                                                  boolean theStoreSha1Passwords,
                                                  String theAdminPassword) throws IndexException {
        theConnection.begin();

        // The writer is closed by the try-with-resources before either the rollback in the catch
        // or the commit below runs.
        try (IndexWriter aWriter = theConnection.getWriter()) {
			final GraphBuilder aGraphBuilder = new GraphBuilder();
			// The version triple is added before the seed data, in the same transaction, so a
			// commit stores both.
			aGraphBuilder.iri(SECURITY_MANAGER)
			             .addProperty(HAS_VERSION, SecurityIndexes.CURRENT_SECURITY_INDEX_VERSION);
			add(aWriter, aGraphBuilder.graph());
			SecurityIndexInitializer initializer = new SecurityIndexInitializer(theAddAnonymous, theStoreSha1Passwords, theAdminPassword);
			add(aWriter, initializer.init());
		}
		catch (IndexException ie) {
            // The rollback runs, and any failure it raises is attached to ie as a suppressed
            // exception, so the original error is the one rethrown.
            AutoCloser.close(ie::addSuppressed, theConnection::rollback);
            throw ie;
		}

        theConnection.commit();
	}

	/**
	 * Looks up the first quad with SECURITY_MANAGER as subject and HAS_VERSION as predicate in the
	 * default context, maps its object id back to a value, and reads it as an int.
	 */
	public static int getSecurityIndexVersion(final IndexConnection theConnection, CancelCheck theCheck) {
		IndexReader aReader = theConnection.getReader();
		// The null object position leaves the value open, so any stored version matches; only the
		// first match is read.
		try (final CloseableIterator<Quad> aIter = find(theCheck, aReader, SECURITY_MANAGER, HAS_VERSION, null, QuadContexts.NO_CONTEXT)) {
           // An unmapped id or a non-literal value falls back to NO_VERSION, the same result as
           // having no triple at all.
           return aIter.hasNext()
                    ? Optional.ofNullable(aReader.getMappings().getValue(aIter.next().getZ()))
                              .filter(v -> v instanceof Literal)
                              .map(v -> Literal.intValue((Literal) v))
                              .orElse(NO_VERSION)
                    : NO_VERSION;
        }
        finally {
		    // The iterator is closed by the try-with-resources first, then the reader here, even
		    // when the lookup throws.
		    IndexUtils.closeQuietly(aReader);
        }
	}

    /**
     * Collects every seed statement for a new security index into one set; the users and reader
     * role are held in fields so the role and permission steps can refer to them.
     */
    private static class SecurityIndexInitializer {

        private final SecurityResourceFactory factory = DefaultSecurityResourceFactory.Instance;
        /**
         * Used both as the name of the wildcard resources and as the name of the wildcard role.
         */
        private final String wildcard = WILDCARD.name();
        private final User adminUser = factory.createUser("admin", true, true);
        private final User anonUser = factory.createUser("anonymous", true, false);
        private final Role readerRole = factory.createRole("reader");
        /**
         * A set, so a statement produced by more than one step is stored once.
         */
        private final Set<Statement> index = newHashSet();
        private final boolean isCreateAnonymous;
        private final boolean isStoreSha1Passwords;
        private final String adminPassword;

        private SecurityIndexInitializer(boolean isCreateAnonymous, boolean isStoreSha1Passwords, String adminPassword) {
            this.isCreateAnonymous = isCreateAnonymous;
            this.isStoreSha1Passwords = isStoreSha1Passwords;
            this.adminPassword = adminPassword;
        }

        /**
         * Clears the set first so a repeated call does not keep earlier statements; the returned
         * set is the same object that a later call would clear again.
         */
        Set<Statement> init() {
            index.clear();
            initWildcardResourceTypes();
            initUsers();
            initRoles();
            initPermissions();
            return index;
        }

        /**
         * Adds one wildcard resource per type, nine in all, with "icv-constraints" looked up by
         * name instead of taken from the core types.
         */
        private void initWildcardResourceTypes() {
            SecurityResourceType[] defaultWildcardTypes = { ALL,
                                                            DATABASE,
                                                            DATABASE_ADMIN,
                                                            DATABASE_METADATA,
                                                            NAMED_GRAPH,
                                                            DATA_SOURCE,
                                                            STORED_QUERY,
                                                            VIRTUAL_GRAPH,
                                                            SecurityResourceTypes.get("icv-constraints")};
            for(SecurityResourceType type: defaultWildcardTypes) {
                index.addAll(toRdf(new DefaultResource(type, wildcard)));
            }
        }

        /**
         * The wildcard user gets no password, admin gets the configured one, and the anonymous
         * user's password is its own name.
         */
        private void initUsers() {
            initUser(factory.wildcardUser(), null);
            initUser(adminUser, new PasswordData(adminPassword.toCharArray()));
            if (isCreateAnonymous) {
                initUser(anonUser, new PasswordData("anonymous".toCharArray()));
            }
        }

        /**
         * A bcrypt hash is set whenever a password is given; the SHA-1 hash is added only when
         * SHA-1 storage is enabled.
         */
        private void initUser(User user, PasswordData passwd) {
            if (passwd != null) {
                user.setHashedPassword(passwd.getBcryptHash());
                if (isStoreSha1Passwords) {
                    user.setSha1Password(passwd.getSha1Hash());
                }
        	}
            index.addAll(toRdf(user));
        }

        /**
         * Adds the wildcard role and the reader role, and assigns the anonymous user to the reader
         * role only when that user is created.
         */
        private void initRoles() {
            index.addAll(toRdf(factory.createRole(wildcard)));
            index.addAll(toRdf(readerRole));
            if (this.isCreateAnonymous) {
                index.addAll(toRdf(factory.createRoleAssignment(anonUser, readerRole)));
            }
        }

        /**
         * Each created user gets read access to its own user record, and the reader role gets read
         * access to wildcard resources of seven types, leaving out ALL and DATABASE_ADMIN.
         */
        private void initPermissions() {
            index.addAll(toRdf(factory.createPermission(adminUser, READ, adminUser)));
            if (isCreateAnonymous) {
                index.addAll(toRdf(factory.createPermission(anonUser, READ, anonUser)));
            }
            SecurityResourceType[] readerResources = { DATABASE,
                                                       DATABASE_METADATA,
                                                       NAMED_GRAPH,
                                                       DATA_SOURCE,
                                                       STORED_QUERY,
                                                       VIRTUAL_GRAPH,
                                                       SecurityResourceTypes.get("icv-constraints")};
            for (SecurityResourceType readerResource: readerResources) {
                index.addAll(toRdf(factory.createPermission(readerRole,
                                                            READ,
                                                            new DefaultResource(readerResource, wildcard))));
            }
        }
    }

    /**
     * IS_ENABLED is always written as true, whatever state the User object holds; both password
     * hashes are stored as strings built from the user's arrays.
     */
    public static Set<Statement> toRdf(final User theResource) {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		aGraphBuilder.instance(theResource.id(), USER)
		             .addProperty(HAS_RESOURCE_NAME, theResource.name())
		             .addProperty(IS_SUPERUSER, theResource.isSuperUser())
		             .addProperty(IS_ENABLED, true)
		             .addProperty(HAS_PASSWORD_HASH, new String(theResource.getHashedPassword()))
		             .addProperty(HAS_PASSWORD_TIMESTAMP, theResource.getPwChangeTime())
		             .addProperty(HAS_SHA1_PASSWORD_HASH, new String(theResource.getSha1Password()));
		return aGraphBuilder.graph();
	}

	/**
	 * The type is stored by its id, so reading it back depends on that type being known by the
	 * same id.
	 */
	public static Set<Statement> toRdf(final PermissionObject theResource) {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		aGraphBuilder.instance(theResource.id(), GENERIC_SECURITY_RESOURCE)
		             .addProperty(HAS_RESOURCE_NAME, theResource.name())
		             .addProperty(HAS_GENERIC_SECURITY_RESOURCE_TYPE, theResource.type().id());
		return aGraphBuilder.graph();
	}

	/**
	 * Appends to the builder it is given instead of creating one, so the list overload gathers
	 * every permission into a single graph.
	 */
	private static void toRdf(final PermissionResource theResource,
                              final GraphBuilder theGraphBuilder) {
		theGraphBuilder.instance(theResource.id(), PERMISSION)
		               .addProperty(HAS_PERMISSION_SUBJECT, theResource.subject().id())
		               .addProperty(HAS_PERMISSION_ACTION, theResource.action().toString())
		               .addProperty(HAS_PERMISSION_OBJECT, theResource.object().id());
	}

    public static Set<Statement> toRdf(PermissionResource theResource) {
        // List.of rejects a null element, so a null permission fails here with
        // NullPointerException.
        return toRdf(List.of(theResource));
    }

    public static Set<Statement> toRdf(List<PermissionResource> theResources) {
        final GraphBuilder aGraphBuilder = new GraphBuilder();
        // All permissions share one builder, so the returned set holds the statements of the whole
        // list.
        theResources.forEach(r -> toRdf(r, aGraphBuilder));
        return aGraphBuilder.graph();
    }

	public static Set<Statement> toRdf(final Role theResource) {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		aGraphBuilder.instance(theResource.id(), ROLE)
		             .addProperty(HAS_RESOURCE_NAME, theResource.name());
		return aGraphBuilder.graph();
	}

	public static Set<Statement> toRdf(RoleAssignment theResource) {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		// The user and role are stored by id only; their own triples come from the User and Role
		// overloads.
		aGraphBuilder.instance(theResource.id(), ROLE_ASSIGNMENT)
		             .addProperty(HAS_USER, theResource.user().id())
		             .addProperty(HAS_ROLE, theResource.role().id());
		return aGraphBuilder.graph();
	}

}
