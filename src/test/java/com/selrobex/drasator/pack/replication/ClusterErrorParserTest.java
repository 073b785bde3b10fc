package com.selrobex.drasator.pack.replication;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrobex.drasator.server.InvalidConfigurationException;

import org.junit.jupiter.api.Test;

public class ClusterErrorParserTest {

	@Test
	public void misconfiguredClusterTravelsAsItsOwnCode() {
		// the code of a misconfigured cluster is parsed back to that code, and the error rebuilt from it
		final ClusterErrorParser.ClusterErrorCode aCode = ClusterErrorParser.ClusterErrorCode.MISCONFIGURED_CLUSTER;
		assertSame(aCode, ClusterErrorParser.INSTANCE.parseCode(aCode.getFormattedString()).orElseThrow());
		assertTrue(ClusterErrorParser.INSTANCE.errorFor(aCode, "bad cluster").orElseThrow() instanceof InvalidConfigurationException);
	}
}
