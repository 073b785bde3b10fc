/*
 * Adapts Calcite's Sybase dialect to this layer, covering literals, parser settings, capability
 * flags, call rewriting and the set of tables hidden from discovery. Quotes inside string literals
 * are escaped with the dialect's escaped quote. Datetime literals are handed to a shared
 * VegaSqlDialect helper. unparseCall chooses a rewrite by operator identity or call kind and falls
 * back to the Sybase base dialect for everything else: YEAR becomes DATEPART, CONCAT gets null
 * checks, TRIM and SUBSTRING go to dedicated writers, and SELECTs are reshaped by
 * ConstantGroupByTransformer. The default schema is read from the server with user_name(), and
 * ignoreTable checks table names against a fixed list before falling back to the interface rule.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.calcite.NullStrictConcatUnparser;
import com.selrobex.drasator.virtual.vega.calcite.TrimUnparser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.SybaseSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

/**
 * Dialect for Sybase.
 */
public class VegaSybaseDialect extends SybaseSqlDialect implements VegaSqlDialect {

    /**
     * The db platform
     */
    public static final DatabasePlatform DB = DatabasePlatform.SYBASE;


    public VegaSybaseDialect(SqlDialect.Context theContext) {
        // Sets the platform's identifier quote character on the context before Calcite's
        // constructor reads it.
        super(theContext.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
    }

    @Override
    public DatabasePlatform getDb() {
        return DB;
    }


    @Override
    public SqlNode getCastSpec(RelDataType theType) {
        // Casts are built by the shared noCharSetCast helper of VegaSqlDialect instead of the base
        // dialect's cast spec.
        return noCharSetCast(theType);
    }

    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
        // escape quotes with the dialect's escaped quote string, without any prefix
        buf.append(literalQuoteString);
        // Unlike the Spark dialect, backslashes are left alone and only the closing quote string
        // is replaced. The charsetName argument is not used.
        buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
        buf.append(literalEndQuoteString);
    }

    @Override
    public void unparseDateTimeLiteral(SqlWriter writer, SqlAbstractDateTimeLiteral literal, int leftPrec, int rightPrec) {
        // The base dialect's datetime handling is bypassed, and the precedence arguments are not
        // passed on to the shared helper.
        VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
    }

    @Override
    public boolean supportsWindowFunctions() {
        return false;
    }



    @Override
    public SqlParser.ConfigBuilder getParserConfig() {
        // Identifiers are quoted with brackets, quoted and unquoted names keep the casing they are
        // written in, and lookup is case-insensitive.
        return SqlParser.configBuilder()
                .setCaseSensitive(false)
                .setQuoting(Quoting.BRACKET)
                .setQuotedCasing(Casing.UNCHANGED)
                .setUnquotedCasing(Casing.UNCHANGED);
    }


    @Override
    public boolean supportsLimit() {
        return false;
    }

    @Override
    public boolean supportsEmptyStrings() {
        // Reports empty strings as unsupported, in line with the null checks added around CONCAT
        // in unparseCall.
        return false;
    }

    @Override
    public boolean requiresOrderByAtRoot() {
        return true;
    }

    @Override
    public boolean supportsBooleanExpressionInSelect() {
        return false;
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // The first four branches test operator identity against SqlStdOperatorTable instances.
        // The SELECT branch tests the call kind instead, and anything unmatched goes to
        // SybaseSqlDialect with its original precedences.
        SqlOperator anOperator = call.getOperator();

        if (anOperator == SqlStdOperatorTable.YEAR) {
            // use the DATEPART function with year as the parameter
            unparseYear(writer, call, leftPrec, rightPrec);
        }
        else if (anOperator == SqlStdOperatorTable.CONCAT) {
            // Sybase may treat '' as NULL, so add checks for nulls
            NullStrictConcatUnparser.unparseConcatWithNullChecks(writer, call, leftPrec, rightPrec);
        }
        else if (anOperator == SqlStdOperatorTable.TRIM) {
            // avoid nesting ltrim and rtrim in the same statement
            new TrimUnparser(false, false).unparseTrim(writer, call, leftPrec, rightPrec);
        }
        else if (anOperator == SqlStdOperatorTable.SUBSTRING) {
            // A two-operand SUBSTRING(s, start) is first passed through
            // VegaMssqlDialect.defaultSubstrLenArg, while a three-operand call is passed on as it
            // is. Either way the shared helper writes the result under the name SUBSTRING.
            VegaSqlDialect.unparseSubstr(writer,
                                call.operandCount() == 2? VegaMssqlDialect.defaultSubstrLenArg(call) : call,
                                "SUBSTRING");
        }
        else if (call.getKind() == SqlKind.SELECT) {
            // The SELECT is rewritten by ConstantGroupByTransformer.noEmptyGroupingSetSupport(),
            // and the rewritten node, not the original call, is handed to the base dialect.
            super.unparseCall(
                    writer,
                    ConstantGroupByTransformer.noEmptyGroupingSetSupport().transform((SqlSelect) call),
                    leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }



    /**
     * Writes YEAR(x) as DATEPART(year, x). Only operand 0 is used, and leftPrec and rightPrec are
     * ignored.
     */
    public void unparseYear(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // The function name is printed before the list frame opens, so it sits directly in front
        // of the opening parenthesis.
        writer.print("DATEPART");
        final SqlWriter.Frame frame = writer.startList("(", ")");
        // The year keyword and its separator are printed as raw text ahead of the operand, so no
        // list separator call is needed.
        writer.print("year, ");
        // The operand is unparsed with precedences 0 because the surrounding frame already
        // supplies the parentheses.
        call.operand(0).unparse(writer, 0, 0);
        writer.endList(frame);

    }

    /**
     * Uses 'user_name()' as the default schema.
     *
     * @return the user name as the default schema
     */
    @Override
    public String getDefaultSchema(Connection theConn, Properties theProperties) throws SQLException {
        // Both the statement and the result set are closed by try-with-resources, and any
        // SQLException propagates to the caller.
        try (Statement stmt = theConn.createStatement();
             ResultSet rs = stmt.executeQuery("select user_name()")) {
            // The first column of the first row is returned as the schema name.
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * Ignore the low level tables
     * @param theTableTypeName type of the table
     * @param theTableName     name of the table
     * @return true if this table should be ignored, false else
     */
    @Override
    public boolean ignoreTable(String theTableTypeName, String theTableName) {

        // The name is lower-cased before matching, so SYSOBJECTS and sysobjects both hit the list.
        // The table type plays no part in the switch.
        switch (theTableName.toLowerCase()) {
            // Matching is exact, so sysaudits_01 to sysaudits_08 are excluded but sysaudits_09 or
            // monprocess2 are not. Every listed name shares the single return true at the end of
            // the case group.
            case "ch_events":
            case "dbcc_config":
            case "dbcc_counters":
            case "dbcc_exclusions":
            case "dbcc_fault_params":
            case "dbcc_faults":
            case "dbcc_operation_log":
            case "dbcc_operation_results":
            case "dbcc_types":
            case "etshostresourceutilizationview":
            case "etsservicememoryview":
            case "etsservicestatisticsview":
            case "ijdbc_function_escapes":
            case "jdbc_function_escapes":
            case "mon_authorize_non_sa":
            case "mon_rpc_attach":
            case "mon_rpc_connect":
            case "monbucketpool":
            case "moncachedobject":
            case "moncachedprocedures":
            case "moncachedstatement":
            case "moncachepool":
            case "moncipc":
            case "moncipcendpoints":
            case "moncipclinks":
            case "moncipcmesh":
            case "monclmobjectactivity":
            case "monclustercachemanager":
            case "moncmsfailover":
            case "mondatacache":
            case "mondbrecovery":
            case "mondbrecoverylrtypes":
            case "mondeadlock":
            case "mondeviceio":
            case "mondevicesegmentio":
            case "mondevicesegmentusage":
            case "mondevicespaceusage":
            case "monengine":
            case "monerrorlog":
            case "monfailoverrecovery":
            case "monhadrmembers":
            case "monhananonpushdown":
            case "monhcbgctasks":
            case "monhcbpartitionactivity":
            case "monhcbtuningactivity":
            case "monimrscache":
            case "monimrscacheactivity":
            case "monimrsgctasks":
            case "monimrslogrecovery":
            case "monimrspartitionactivity":
            case "moninmemorystorage":
            case "moniocontroller":
            case "monioqueue":
            case "monlatchfreeindex":
            case "monlicense":
            case "monlocks":
            case "monlocktimeout":
            case "monlogicalcluster":
            case "monlogicalclusteraction":
            case "monlogicalclusterinstance":
            case "monlogicalclusterroute":
            case "monmemoryusage":
            case "monnetworkio":
            case "monnvcache":
            case "monopendatabases":
            case "monopenobjectactivity":
            case "monopenpartitionactivity":
            case "monpcibridge":
            case "monpciengine":
            case "monpcislots":
            case "monpcm":
            case "monprocedurecache":
            case "monprocedurecachememoryusage":
            case "monprocedurecachemoduleusage":
            case "monprocess":
            case "monprocessactivity":
            case "monprocesslookup":
            case "monprocessmigration":
            case "monprocessnetio":
            case "monprocessobject":
            case "monprocessprocedures":
            case "monprocesssqltext":
            case "monprocessstatement":
            case "monprocesswaits":
            case "monprocessworkerthread":
            case "monrepcoordinator":
            case "monreplogactivity":
            case "monrepmemorystatistics":
            case "monrepscanners":
            case "monrepscannerstotaltime":
            case "monrepschemacache":
            case "monrepsenders":
            case "monrepstreamstatistics":
            case "monrepsynctaskstatistics":
            case "monreptruncationpoint":
            case "monservicetask":
            case "monspinlockactivity":
            case "monsqlrepactivity":
            case "monsqlrepmisses":
            case "monstate":
            case "monstatementcache":
            case "monsysexecutiontime":
            case "monsysload":
            case "monsysplantext":
            case "monsyssqltext":
            case "monsysstatement":
            case "monsyswaits":
            case "monsysworkerthread":
            case "montablecolumns":
            case "montablecompression":
            case "montableparameters":
            case "montables":
            case "montabletransfer":
            case "montask":
            case "montempdbactivity":
            case "monthread":
            case "monthreadpool":
            case "monthresholdevent":
            case "monwaitclassinfo":
            case "monwaiteventinfo":
            case "monworkload":
            case "monworkloadpreview":
            case "monworkloadprofile":
            case "monworkloadraw":
            case "monworkqueue":
            case "pca_jre_arguments":
            case "pca_jre_directives":
            case "pci_arguments":
            case "pci_directives":
            case "pci_slot_syscalls":
            case "pci_slotinfo":
            case "sp_addconf":
            case "sp_autoformat":
            case "sp_aux_checkroleperm":
            case "sp_aux_getsize":
            case "sp_check_remote_tempdb":
            case "sp_configure":
            case "sp_dboption":
            case "sp_dboption_flmode":
            case "sp_dropdevice":
            case "sp_getmessage":
            case "sp_instmsg":
            case "sp_loaddbupgrade":
            case "sp_namecrack":
            case "sp_procxmode":
            case "sp_prtsybsysmsgs":
            case "sp_remotesql":
            case "sp_validlang":
            case "spt_ijdbc_conversion":
            case "spt_ijdbc_mda":
            case "spt_ijdbc_table_types":
            case "spt_jdbc_conversion":
            case "spt_jdbc_table_types":
            case "spt_jtext":
            case "spt_limit_types":
            case "spt_mda":
            case "spt_monitor":
            case "spt_values":
            case "syblicenseslog":
            case "sysalternates":
            case "sysaltusages":
            case "sysattributes":
            case "sysauditoptions":
            case "sysaudits_01":
            case "sysaudits_02":
            case "sysaudits_03":
            case "sysaudits_04":
            case "sysaudits_05":
            case "sysaudits_06":
            case "sysaudits_07":
            case "sysaudits_08":
            case "syscacheinfo":
            case "syscachepoolinfo":
            case "syscertificates":
            case "syscharsets":
            case "syscolumns":
            case "syscomments":
            case "sysconfigures":
            case "sysconstraints":
            case "syscoordinations":
            case "syscurconfigs":
            case "sysdams":
            case "sysdatabases":
            case "sysdepends":
            case "sysdevices":
            case "sysencryptkeys":
            case "sysengines":
            case "sysgams":
            case "sysimrslogs":
            case "sysimrslogshold":
            case "sysindexes":
            case "sysinstances":
            case "sysjars":
            case "syskeys":
            case "syslanguages":
            case "syslisteners":
            case "syslocks":
            case "sysloginroles":
            case "syslogins":
            case "syslogs":
            case "syslogsdetail":
            case "syslogshold":
            case "sysmessages":
            case "sysmonitors":
            case "sysobjects":
            case "sysoptions":
            case "syspartitionkeys":
            case "syspartitions":
            case "syspoolinfo":
            case "sysprocedures":
            case "sysprocesses":
            case "sysprotects":
            case "sysquerymetrics":
            case "sysqueryplans":
            case "sysreferences":
            case "sysremotelogins":
            case "sysresourcelimits":
            case "sysroles":
            case "syssecmechs":
            case "syssegments":
            case "syssequences":
            case "sysservers":
            case "syssessions":
            case "sysslices":
            case "syssrvroles":
            case "sysstatistics":
            case "systabstats":
            case "systestlog":
            case "systhresholds":
            case "systimeranges":
            case "systransactions":
            case "systypes":
            case "sysusages":
            case "sysusermessages":
            case "sysusers":
            case "sysversions":
            case "sysxtypes":
            case "wlp_afs_inputs":
            case "wlp_control":
            case "wlp_exec_cmd_generate_deltas":
            case "wlp_exec_cmd_show":
            case "wlp_exec_cmd_timings":
            case "wlp_exec_commands":
            case "wlp_exec_control":
            case "wlp_exec_defaults":
            case "wlp_mondatacache":
            case "wlp_monopenobjectactivity":
            case "wlp_monsyswaits":
            case "wlp_plan_objscores":
            case "wlp_spaceusage_object":
            case "wlp_spaceusage_sysimrslogs":
            case "wlp_spaceusage_syslogs":
            case "wlp_table_columns":
            case "wlp_tables":
            case "wlp_unique_collist_for_mda_archive":
            case "wlp_valid_features":
                return true;

        }

        // Unlisted names still go through the interface's default rule, which receives the
        // original, not lower-cased, table name and the table type.
        return VegaSqlDialect.super.ignoreTable(theTableTypeName, theTableName);
    }

}
