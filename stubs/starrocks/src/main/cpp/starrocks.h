/*
 * Stand-in for the native storage library "Starrocks" (libStarrocks.so), which the classes of
 * com.drasator.starrocks reach through JNI. The original library cannot be had; this one keeps
 * every column family, versioned quad index and transaction record in memory and persists the
 * whole storage kernel to one state file in the data directory (written atomically on commit,
 * flush, checkpoint and close), so a database survives a restart.
 *
 * Layout of the state it keeps:
 *  - Kernel: options, transaction store, column families (by kernel-wide id), physical databases.
 *  - Database: eight key-value column families (dictionary, values, statistics, equality), the
 *    quads with their version lineage (writer begin timestamp, insert or delete), one sorted set
 *    per ternary order, and count indexes (binary, unary, context) kept as per-transaction deltas.
 *  - A read at timestamp T sees a version written by the transaction T itself or by a transaction
 *    committed before T; for a quad the newest visible version decides, for a count the visible
 *    deltas are summed.
 */
#ifndef STARROCKS_STANDIN_H
#define STARROCKS_STANDIN_H

#include <jni.h>

#include <array>
#include <atomic>
#include <cstdint>
#include <map>
#include <memory>
#include <mutex>
#include <set>
#include <shared_mutex>
#include <string>
#include <vector>

namespace sr {

typedef int64_t i64;
typedef std::array<i64, 4> K4;

const char* const LIB_VERSION = "11.1.0";

enum TxState : uint8_t { TX_ACTIVE = 0, TX_COMMITTED = 1, TX_ROLLEDBACK = 2 };

struct TxnRec {
	i64 begin;
	i64 commit;
	uint8_t iso;
	uint8_t state;
	uint8_t writable;
};

struct Version {
	i64 ts;
	bool del;
};

struct Delta {
	i64 ts;
	i64 delta;
};

enum IndexKind { KIND_KV = 0, KIND_TERNARY = 1, KIND_BINARY = 2, KIND_UNARY = 3, KIND_CONTEXT = 4 };

struct Database;
struct Kernel;

struct KernelOptions {
	std::string dataDir;
	std::string home;
	std::map<std::string, std::string> values;
};

struct DbOptions {
	bool forceWriteConflict = false;
	bool walEnabled = true;
	int compression = 0;
	i64 dictBlockSize = 0;
	std::vector<int> ternary;
	std::vector<int> binary;
	std::vector<int> unary;
	bool context = false;
};

struct WriterOptions {
	i64 expectedSize = 0, aggBufferMem = 0, ternBufferMem = 0, bufferBlockSize = 1 << 20, lineageBlockSize = 0;
	bool collectStats = false, useWal = true;
};

struct ReaderOptions {
	bool useCache = true, useChecksums = false;
	i64 readAhead = -1;
};

struct ColumnFamily;

/* An index of one order: ternary indexes keep keys (versions live in the database's quad map);
   count indexes keep per-transaction deltas per key. Keys are stored in sort order. */
struct Index {
	Database* db;
	int kind;
	int ordinal;
	std::set<K4> keys;                       // ternary
	std::map<K4, std::vector<Delta>> counts; // binary, unary, context
	ColumnFamily* cf = nullptr;
};

struct ColumnFamily {
	int id;
	std::string name;
	std::string suffix;
	Database* db;
	std::map<std::string, std::string> kv;
	Index* index = nullptr;
};

struct Database {
	Kernel* kernel;
	std::string name;
	i64 createTs;
	bool valid = true;
	bool dropped = false;
	DbOptions opts;
	ColumnFamily* cfs[8];
	std::map<K4, std::vector<Version>> quads; // keyed s, p, o, c
	std::map<int, Index*> ternary;
	std::map<int, Index*> binary;
	std::map<int, Index*> unary;
	Index* context = nullptr;
};

struct Kernel {
	KernelOptions opts;
	std::string dataDir;
	std::shared_mutex mu;
	std::map<i64, TxnRec> txns;
	std::map<int, ColumnFamily*> cfs;
	int nextCfId = 1;
	std::vector<Database*> dbs;
	std::vector<Database*> graveyard;
	std::atomic<bool> dirty{false};
	std::mutex saveMu;
};


/* ---- core (core.cpp) ---- */

/* field permutation of a ternary order: position i of the sort key holds quad field perm[i]
   (0 = s, 1 = p, 2 = o, 3 = c); nullptr for an unknown ordinal */
const int* ternaryPerm(int ordinal);
bool isBinaryOrdinal(int ordinal);
bool isUnaryOrdinal(int ordinal);
extern const int ALL_TERNARY[12];
extern const int ALL_BINARY[12];
extern const int ALL_UNARY[6];

/* conversions between the Java-side tuples and the sort keys of an index */
K4 quadToKey(const Index* idx, const K4& quad);
K4 keyToQuad(const Index* idx, const K4& key);
K4 countTupleToKey(const Index* idx, i64 x, i64 y, i64 c);   // y unused by unary, x and y by context
void keyToCountTuple(const Index* idx, const K4& key, i64* x, i64* y, i64* c);
K4 quadToCountKey(const Index* idx, const K4& quad);

/* visibility */
bool versionVisibleAs(Kernel* k, i64 writer, i64 readTs, int iso, i64* rank);
bool versionVisible(Kernel* k, i64 writer, i64 readTs, i64* rank);
bool quadPresent(Kernel* k, const std::vector<Version>& versions, i64 readTs);
i64 visibleCount(Kernel* k, const std::vector<Delta>& deltas, i64 readTs);

/* databases */
/* null on failure, with the message; *corrupt tells a state that does not fit the options */
Kernel* openKernel(KernelOptions* opts, std::string* error, bool* corrupt);
void closeKernel(Kernel* k);
Database* createDatabase(Kernel* k, const std::string& name, i64 ts, const DbOptions* opts);
void dropDatabase(Kernel* k, Database* db);
void renameDatabase(Kernel* k, Database* db, const std::string& name);
Index* ternaryIndex(Database* db, int ordinal);
Index* countIndex(Database* db, int kind, int ordinal);
ColumnFamily* indexColumnFamily(Index* idx);
std::vector<int> storedTernary(Database* db);
std::vector<int> storedBinary(Database* db);
std::vector<int> storedUnary(Database* db);
bool storesContext(Database* db);

/* writes (caller holds the kernel lock exclusively) */
/* true when another transaction, still active or committed after ts began, wrote the quad */
bool writeConflict(Database* db, const K4& quad, i64 ts);
bool applyQuad(Database* db, const K4& quad, i64 ts, bool del, bool updateCounts);
void addCountDelta(Index* idx, const K4& key, i64 ts, i64 delta);

/* maintenance */
i64 vacuumDatabase(Database* db);
i64 vacuumIndex(Index* idx, i64 maxRows, bool* more, K4* resume, bool* started);

/* persistence */
bool saveKernel(Kernel* k, const std::string& dir, std::string* error);
bool saveIfDirty(Kernel* k);
std::vector<std::string> kernelFiles(Kernel* k);
/* reads a state file written by saveKernel into a kernel of its own (never opened), or null */
Kernel* readKernelState(const std::string& file);
/* replaces the data of a live database by the data of the database read from a state file */
void replaceDatabaseData(Database* live, Database* from);
/* frees a kernel read by readKernelState */
void freeKernelState(Kernel* k);
bool copyFile(const std::string& from, const std::string& to);
bool makeDirs(const std::string& dir);
bool fileExists(const std::string& p);

} // namespace sr

#endif
