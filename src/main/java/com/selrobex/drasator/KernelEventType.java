/*
 * Lists every kernel event type, each tied to a fixed int code that value() exposes and
 * valueOf(int) maps back to a constant. Three EnumSets group some types as security,
 * administrative or connection events, and the is...Event helpers test membership in them. The
 * code, not the ordinal, is what identifies a type by number, so any stored or sent number depends
 * on these codes staying as written.
 */
package com.selrobex.drasator;

import java.util.EnumSet;

/**
 * These are the different possible event types that can occur within Drasator.  Each event has its own value associated
 * with it which describes what actually happened in the event.
 * 
 */
public enum KernelEventType {
    /**
     * Codes run from 0 to 87 in declaration order with no gaps or repeats, so today each code
     * equals ordinal(); a new constant needs an unused code of its own rather than relying on its
     * position.
     */
    CreateDatabase(0),
    DropDatabase(1),
    Online(2),
    Offline(3),
    Shutdown(4),
    Copy(5),
    Migrate(6),
    Optimize(7),
    GetOption(8),
    SetOption(9),
    ConnectionOpen(10),
    ConnectionClose(11),
    Authentication(12),
    TxBegin(13),
    TxCommit(14),
    TxRollback(15),
    DataAdd(16),
    DataRemove(17),
    DataRemoveContext(18),
    DataRemoveAll(19),
    Query(20),
    AddUser(21),
    DeleteUser(22),
    /**
     * Deprecated constants are kept with their codes, 23, 24 and 51 here, so those numbers still
     * resolve through valueOf(int).
     */
    @Deprecated
    AddGenericSecurityResource(23),
    @Deprecated
    DeleteGenericSecurityResource(24),
    ChangePassword(25),
    ChangeUserEnabled(26),
    ListUsers(27),
    GetSuperStatus(28),
    GetEnabledStatus(29),
    SetEnabledStatus(30),
    SetSuperStatus(31),
    GetUserRoles(32),
    SetUserRoles(33),
    AddUserRole(34),
    DeleteUserRole(35),
    AddRole(36),
    DeleteRole(37),
    ListRoles(38),
    GetUsersWithRole(39),
    UserPermissionGrant(40),
    UserPermissionRevoke(41),
    RolePermissionGrant(42),
    RolePermissionRevoke(43),
    GetUserPermissions(44),
    GetRolePermissions(45),
    GetEffectiveUserPermissions(46),
    QueryEnd(47),
    Startup(48),
    Backup(49),
    Restore(50),
    @Deprecated
    Repair(51),
    WildcardPermissionRevoke(52),
    StoredQueryAdded(53),
    StoredQueryUpdated(54),
    StoredQueryRemoved(55),
    ServerPropertyUpdated(56),
    Verify(57),
    GetAutoCreatedStatus(58),
    AddCacheTarget(59),
    RemoveCacheTarget(60),
    GetCacheTargets(61),
    AddCachedGraph(62),
    RemoveCachedGraph(63),
    RefreshCachedGraph(64),
    GetCachedGraphs(65),
    AddDataSource(66),
    UpdateDataSource(67),
    RemoveDataSource(68),
    GetDataSources(69),
    ShareDataSource(70),
    OnlineDataSource(71),
    RefreshDataSource(72),
    ReplaceDataSourceMetadata(73),
    SyncVirtualGraphRegistryCache(74),
    InitializeVirtualGraphRegistry(75),
    AddVirtualGraph(76),
    RemoveVirtualGraph(77),
    GetVirtualGraphs(78),
    GetVirtualGraphMappings(79),
    OnlineVirtualGraph(80),
    GetDataSourceMetadata(81),
    GetDataSourceTables(82),
    GetTableMetadata(83),
    MaterializationCompleted(84),
    ClusterJoin(85),
    ClusterLeaving(86),
    RenameDatabase(87)
    ;
    /**
     * Set only by the constructor from the explicit argument; unlike ordinal(), it does not shift
     * when constants are reordered or inserted.
     */
    private final int mValue;

    KernelEventType(int theValue) {
        mValue = theValue;
    }

    public int value() {
        return mValue;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches, e.g.
     * 20 yields Query and 88 throws. If two constants ever shared a code, the earlier one would
     * always win. This overloads the generated valueOf(String), which matches by constant name
     * instead.
     */
    public static KernelEventType valueOf(int theValue) {
        for (KernelEventType aType : values()) {
            if (aType.value() == theValue) {
                return aType;
            }
        }

        // The message does not include the rejected code, so callers that need it must report it
        // themselves.
        throw new IllegalArgumentException("Unknown kernel event type");
    }

    /**
     * Set of event types related to security.
     */
    static final EnumSet<KernelEventType> SECURITY_EVENTS = EnumSet.of(
            KernelEventType.AddUser,
            KernelEventType.DeleteUser,
            KernelEventType.ChangePassword,
            KernelEventType.ChangeUserEnabled,
            KernelEventType.ListUsers,
            KernelEventType.GetSuperStatus,
            KernelEventType.GetEnabledStatus,
            KernelEventType.SetEnabledStatus,
            KernelEventType.GetUserRoles,
            KernelEventType.SetUserRoles,
            KernelEventType.AddUserRole,
            KernelEventType.DeleteUserRole,
            KernelEventType.AddRole,
            KernelEventType.DeleteRole,
            KernelEventType.ListRoles,
            KernelEventType.GetUsersWithRole,
            KernelEventType.UserPermissionGrant,
            KernelEventType.UserPermissionRevoke,
            KernelEventType.RolePermissionGrant,
            KernelEventType.RolePermissionRevoke,
            KernelEventType.GetUserPermissions,
            KernelEventType.GetRolePermissions,
            KernelEventType.GetEffectiveUserPermissions
    );

    /**
     * Set of event types related to administrative tasks.
     */
    public static EnumSet<KernelEventType> ADMIN_EVENTS = EnumSet.of(
            KernelEventType.CreateDatabase,
            KernelEventType.DropDatabase,
            KernelEventType.Online,
            KernelEventType.Offline,
            KernelEventType.Shutdown,
            KernelEventType.Copy,
            KernelEventType.Migrate,
            KernelEventType.Optimize,
            KernelEventType.GetOption,
            KernelEventType.SetOption,
            KernelEventType.Startup,
            KernelEventType.Backup,
            KernelEventType.Restore,
            KernelEventType.Repair
    );

    /**
     * Set of event types related to DB connections.
     */
    public static EnumSet<KernelEventType> CONNECTION_EVENTS = EnumSet.of(
            KernelEventType.ConnectionOpen,
            KernelEventType.ConnectionClose,
            KernelEventType.TxBegin,
            KernelEventType.TxCommit,
            KernelEventType.TxRollback,
            KernelEventType.DataAdd,
            KernelEventType.DataRemove,
            KernelEventType.DataRemoveAll,
            KernelEventType.DataRemoveContext,
            KernelEventType.Query
    );

    /**
     * Plain membership test: many types, such as Authentication, QueryEnd or Verify, are in none
     * of the three sets and give false from all three helpers. A null argument also gives false,
     * since EnumSet.contains accepts null.
     */
    public static boolean isSecurityEvent(KernelEventType theType) {
        return SECURITY_EVENTS.contains(theType);
    }

    /**
     * Repair is still counted here even though it is deprecated, so filters built on this set keep
     * matching it.
     */
    public static boolean isAdminEvent(KernelEventType theType) {
        return ADMIN_EVENTS.contains(theType);
    }

    /**
     * Covers only connection, transaction, data and Query events; QueryEnd is not included, so it
     * is not treated as a connection event.
     */
    public static boolean isConnectionEvent(KernelEventType theType) {
        return CONNECTION_EVENTS.contains(theType);
    }
}
