/*
 * Gives Curator a single ACL list for all znodes: the ACLs passed to the constructor, followed by
 * an entry that grants all permissions to authenticated identities.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;

public class ZkACLProvider implements ACLProvider {
    public static final ACL defaultACL = new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS);

    private final List<ACL> acls = new ArrayList<>();

    public ZkACLProvider(List<ACL> theOriginalACLs) {
        this.acls.addAll(theOriginalACLs);
        this.acls.add(defaultACL);
    }

    @Override
    public List<ACL> getDefaultAcl() {
        return this.acls;
    }

    @Override
    public List<ACL> getAclForPath(String path) {
        // The path is ignored, and every call returns the same list instance that the constructor
        // built.
        return getDefaultAcl();
    }
}
