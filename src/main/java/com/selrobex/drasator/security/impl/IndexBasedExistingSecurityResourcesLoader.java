/*
 * Loads the users, roles and role assignments stored in the index by running one SPARQL select
 * query for each kind and turning every result row into a security object through the resource
 * factory. Each overridden method builds its query string, runs it through the inherited query
 * factory inside try-with-resources, and fills a map keyed by the resource's IRI. The
 * role-assignment loader resolves users and roles through the inherited mUsers and mRoles maps, so
 * it expects those to hold the already-loaded users and roles; otherwise it skips every assignment
 * with a warning. A query failure is wrapped in SecurityManagerException.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

public final class IndexBasedExistingSecurityResourcesLoader extends AbstractExistingSecurityResourcesLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexBasedExistingSecurityResourcesLoader.class);

    public IndexBasedExistingSecurityResourcesLoader(final Index theIndex,
                                                     final SecurityResourceFactory theResourceFactory,
                                                     final CancellationManager theCancellationManager) {
        super(theIndex, theResourceFactory, theCancellationManager);
    }

    @Override
    protected Map<IRI, User> usersMap() throws SecurityManagerException {
        // Mutable while rows are read, because put's return value is used below to detect a second
        // row for the same user IRI.
        final Map<IRI, User> users = new HashMap<>();
        // Only the type and the name are required in the pattern, so a user that lacks enabled,
        // superuser or hash still matches, and those fields are checked in Java instead. The
        // vocabulary IRIs are spliced in whole, and the single %s takes the sec: prefix.
        final String query = String.format("prefix sec: <%s>\n" +
                        "select ?user ?username ?enabled ?superuser ?hash ?sha1Hash ?pwTimeStamp\n" +
                        "where {\n" +
                        "  ?user a <" + SecurityConstantsVocabulary.USER + "> ;" +
                        "   <" + SecurityConstantsVocabulary.HAS_RESOURCE_NAME + "> ?username \n" +
                        "   OPTIONAL { ?user <" + SecurityConstantsVocabulary.IS_SUPERUSER + "> ?superuser }\n" +
                        "   OPTIONAL { ?user <" + SecurityConstantsVocabulary.IS_ENABLED + "> ?enabled }" +
                        "   OPTIONAL { ?user <" + SecurityConstantsVocabulary.HAS_PASSWORD_HASH + "> ?hash}\n" +
                        "   OPTIONAL { ?user <" + SecurityConstantsVocabulary.HAS_PASSWORD_TIMESTAMP + "> ?pwTimeStamp}\n" +
                        "   OPTIONAL { ?user <" + SecurityConstantsVocabulary.HAS_SHA1_PASSWORD_HASH + "> ?sha1Hash}\n" +
                        "}",
                "tag:drasator.com:2011-10-11:drasator:security:");

        // The result is closed by try-with-resources even when a row throws something other than
        // QueryExecutionFailure.
        try (SelectQueryResult queryResult = mQueryFactory.<SelectQueryResult>createQuery(query, "tag:drasator:api:").execute()) {
            while(queryResult.hasNext()) {
                BindingSet bindingSet = queryResult.next();
                // The pattern makes username mandatory, so every matching row binds it.
                final String username = bindingSet.literal("username").map(Literal::label).get();
                try {
                    // A name of "*" maps to the wildcard user and ignores the other fields. Any
                    // other user needs enabled, superuser and hash, or NoSuchElementException is
                    // thrown. sha1Hash and pwTimeStamp become null when absent. A timestamp label
                    // such as "abc" makes Long.parseLong throw. Every one of these failures is
                    // caught below.
                    final User user = username.equals("*") ? mResourceFactory.wildcardUser(): mResourceFactory.createUser(
                            username,
                            bindingSet.literal("enabled").map(Literal::booleanValue)
                                    .orElseThrow(() -> new NoSuchElementException("No value present in enabled field for user " + username)),
                            bindingSet.literal("superuser").map(Literal::booleanValue)
                                    .orElseThrow(() -> new NoSuchElementException("No value present in superuser field for user " + username)),
                            bindingSet.literal("hash").map(Literal::label)
                                    .orElseThrow(() -> new NoSuchElementException("No value present in hash field for user " + username)),
                            bindingSet.literal("sha1Hash").map(Literal::label).orElse(null),
                            bindingSet.literal("pwTimeStamp").map(Literal::label).map(Long::parseLong).orElse(null));
                    // An optional property with two values yields two rows for the same user IRI,
                    // so the later row replaces the earlier one and an error is logged.
                    User existingUser = users.put(bindingSet.iri("user").get(), user);
                    if (existingUser != null) {
                        LOGGER.error("Duplicate entries detected for user, overriding the user info\n\t{}" +
                                "with\t\n{}", existingUser, user);
                    }
                } catch (Exception e) {
                    // Catching per row means one malformed user is logged and skipped while the
                    // rest still load.
                    LOGGER.error("Error while creation of user {} : ", username, e);
                }
            }
            // The caller receives an immutable copy, so later changes to the local map cannot
            // reach it.
            return ImmutableMap.copyOf(users);
        } catch (QueryExecutionFailure e) {
            throw new SecurityManagerException(e);
        }
    }

    @Override
    protected Map<IRI, Role> rolesMap() throws SecurityManagerException {
        final String uriVariable = "role";
        final String nameVariable = "rolename";
        // Roles are matched by the sec:Role type and a sec:name value, both written through the
        // declared prefix. The variable names are held in locals so the query and the binding
        // lookups below stay in sync.
        final String query = String.format("prefix sec: <%s>\n" +
                        "select ?" + uriVariable + " ?" + nameVariable + "\n" +
                        "where {\n" +
                        "  ?" + uriVariable + " a sec:Role ; sec:name ?" + nameVariable + " .\n" +
                        "}",
                "tag:drasator.com:2011-10-11:drasator:security:");
        final Query<SelectQueryResult> indexQuery = mQueryFactory.createQuery(query, "tag:drasator:api:");

        try (SelectQueryResult queryResult = indexQuery.execute()) {
            final Map<IRI, Role> result = Maps.newHashMap();
            while(queryResult.hasNext()) {
                final BindingSet bindingSet = queryResult.next();
                // The name is required by the pattern, so get() finds a value on every matching
                // row.
                final String name = bindingSet.literal(nameVariable).map(Literal::label).get();
                final Role role = mResourceFactory.createRole(name);
                final IRI uri = bindingSet.iri(uriVariable).get();
                // A role IRI that appears twice silently keeps the last name seen. The map is
                // returned mutable, unlike the users map.
                result.put(uri, role);
            }
            return result;
        } catch (QueryExecutionFailure e) {
            throw new SecurityManagerException(e);
        }
    }

    @Override
    protected Map<IRI, RoleAssignment> roleAssignmentsMap() throws SecurityManagerException {
        final String uriVariable = "resource";
        final String userVariable = "user";
        final String roleVariable = "role";
        // A role assignment must have its type, a user and a role, so a partial assignment never
        // reaches the loop.
        final String query = String.format("prefix sec: <%s>\n" +
                        "select ?" + uriVariable + " ?" + userVariable + " ?" + roleVariable + "\n" +
                        "where {\n" +
                        "  ?" + uriVariable + " a sec:RoleAssignment ; sec:hasUser ?" + userVariable + " ; sec:hasRole ?" + roleVariable + ".\n" +
                        "}",
                "tag:drasator.com:2011-10-11:drasator:security:");

        final Query<SelectQueryResult> indexQuery = mQueryFactory.createQuery(query, "tag:drasator:api:");

        try (SelectQueryResult queryResult = indexQuery.execute()) {
            final Map<IRI, RoleAssignment> result = Maps.newHashMap();
            while (queryResult.hasNext()) {
                final BindingSet bindingSet = queryResult.next();
                // A binding that is not an IRI becomes a null key, which resolves to no user or
                // role and lands in the skip branches.
                final User user = mUsers.get(bindingSet.iri(userVariable).orElse(null));
                final Role role = mRoles.get(bindingSet.iri(roleVariable).orElse(null));
                // The user is checked before the role, so an assignment whose user and role are
                // both unknown logs only the user warning.
                if (user == null) {
                    LOGGER.warn("Ignoring role assignment for unrecognized user: {}", bindingSet.binding(userVariable).get().value());
                    continue;
                }
                if (role == null) {
                    LOGGER.warn("Ignoring role assignment for unrecognized role: {}", bindingSet.binding(roleVariable).get().value());
                    continue;
                }

                final IRI uri = bindingSet.iri(uriVariable).get();
                // The assignment is built from the resolved User and Role objects, not from their
                // IRIs, and is keyed by the assignment's own IRI.
                final RoleAssignment roleAssignment = mResourceFactory.createRoleAssignment(user, role);
                result.put(uri, roleAssignment);
            }
            return result;
        } catch (QueryExecutionFailure e) {
            throw new SecurityManagerException(e);
        }
	}
}
