/*
 * Stand-in for the native storage library "Starrocks": entry points of the storage kernel, its
 * options, the transaction store, the database manager, backup, restore, checkpoint, processes and
 * the statistics that the metrics read.
 */
#include "jni_util.h"

#include <algorithm>
#include <climits>
#include <ctime>
#include <cstdio>
#include <cstring>
#include <dirent.h>
#include <filesystem>
#include <fstream>
#include <sys/resource.h>
#include <unistd.h>

using namespace sr;

namespace {

/* a flat JSON object of strings, numbers and booleans, as Options.toJsonString writes it */
std::map<std::string, std::string> parseJson(const std::string& s) {
	std::map<std::string, std::string> r;
	size_t i = 0;
	auto skip = [&]() { while (i < s.size() && (isspace((unsigned char) s[i]) || s[i] == ',' || s[i] == '{' || s[i] == '}')) i++; };
	auto token = [&]() -> std::string {
		std::string t;
		if (i < s.size() && s[i] == '"') {
			i++;
			while (i < s.size() && s[i] != '"') {
				if (s[i] == '\\' && i + 1 < s.size()) {
					i++;
					char c = s[i];
					t.push_back(c == 'n' ? '\n' : c == 't' ? '\t' : c);
				} else {
					t.push_back(s[i]);
				}
				i++;
			}
			i++;
		} else {
			while (i < s.size() && s[i] != ',' && s[i] != '}' && !isspace((unsigned char) s[i])) t.push_back(s[i++]);
		}
		return t;
	};
	while (true) {
		skip();
		if (i >= s.size()) break;
		std::string key = token();
		while (i < s.size() && (isspace((unsigned char) s[i]) || s[i] == ':')) i++;
		std::string value = token();
		r[key] = value;
	}
	return r;
}

std::string opt(const std::map<std::string, std::string>& m, const std::string& key, const std::string& def = "") {
	auto it = m.find(key);
	return it == m.end() ? def : it->second;
}

std::vector<int> backupIds(const std::string& dir) {
	std::vector<int> ids;
	DIR* d = opendir(dir.c_str());
	if (!d) return ids;
	while (struct dirent* e = readdir(d)) {
		char* end = nullptr;
		long v = strtol(e->d_name, &end, 10);
		if (end && *end == '\0' && v > 0 && fileExists(dir + "/" + e->d_name + "/starrocks.state")) ids.push_back((int) v);
	}
	closedir(d);
	std::sort(ids.begin(), ids.end());
	return ids;
}

/* copies the directories of a home that belong to databases (those of the names given, all when
   none are) from one place to another, each replacing the one of its name there */
bool copyDirs(const std::string& from, const std::string& to, const std::set<std::string>* names) {
	namespace fs = std::filesystem;
	std::error_code ec;
	try {
		for (const fs::directory_entry& e : fs::directory_iterator(from, ec)) {
			if (!e.is_directory(ec) || (names && !names->count(e.path().filename().string()))) continue;
			fs::path target = fs::path(to) / e.path().filename();
			fs::remove_all(target, ec);
			fs::create_directories(target, ec);
			fs::copy(e.path(), target, fs::copy_options::recursive, ec);
			if (ec) return false;
		}
	} catch (const fs::filesystem_error&) {
		return false;
	}
	return true;
}

void throwProgress(JNIEnv* env, const std::string& msg) {
	throwJava(env, "com/drasator/starrocks/ProgressException", msg);
}

} // namespace

/* ---------------------------------------------------------------- utils */

SR_FN(jstring, StarrocksUtils, getLibVersion)(JNIEnv* env, jclass) {
	return env->NewStringUTF(LIB_VERSION);
}

/* ---------------------------------------------------------------- kernel options */

SR_FN(jlong, NativeStorageKernel, newNativeOptions)(JNIEnv* env, jclass, jstring theDataDir) {
	KernelOptions* o = new KernelOptions();
	o->dataDir = str(env, theDataDir);
	return handle(o);
}

SR_FN(void, NativeStorageKernel, dispose_1options)(JNIEnv*, jclass, jlong h) {
	delete ptr<KernelOptions>(h);
}

#define SR_OPTION(name, jtype)                                                                  \
	SR_FN(void, NativeStorageKernel, name)(JNIEnv*, jclass, jlong h, jtype v) {                \
		ptr<KernelOptions>(h)->values[#name] = std::to_string(v);                             \
	}

SR_OPTION(setMemoryBudgetInternal, jlong)
SR_OPTION(setMemoryModeInternal, jint)
SR_OPTION(setBloomBitsPerKeyInternel, jint)
SR_OPTION(setCleanDuplicateDatabasesInternal, jboolean)
SR_OPTION(setEncodeCommitInLineageInternal, jboolean)
SR_OPTION(setParallelismInternal, jint)
SR_OPTION(setGatherRocksNativeStatisticsInternal, jboolean)
SR_OPTION(setNumCfLevelsInternal, jint)
SR_OPTION(setBlockSizeInternal, jlong)
SR_OPTION(setBlockCacheStrictCapacityInternal, jboolean)
SR_OPTION(setCacheIndexBlocksInternal, jboolean)
SR_OPTION(setDictionaryBlockCacheStrictCapacityInternal, jboolean)
SR_OPTION(setDictionaryWriteBufferSizeInternal, jlong)
SR_OPTION(setCacheDictionaryIndexBlocksInternal, jboolean)
SR_OPTION(setTxnBlockCacheStrictCapacityInternal, jboolean)
SR_OPTION(setTxnWriteBufferSizeInternal, jlong)
SR_OPTION(setCacheTxnIndexBlocksInternal, jboolean)
SR_OPTION(setMaxWalSizeInternal, jlong)
SR_OPTION(setWalFlushSecondsInternal, jint)
SR_OPTION(setWalRecoverySkipCorruptedInternal, jboolean)
SR_OPTION(setErrorInjectionEnabledInternal, jboolean)
SR_OPTION(setSystemDBRestoreEnabledInternal, jboolean)
SR_OPTION(setSystemDBOptimizeEnabledInternal, jboolean)
SR_OPTION(setOverloadOptimizeThreadsInternal, jboolean)
SR_OPTION(setInitialMatTimestampInternal, jlong)
SR_OPTION(setInfoLogLevelInternal, jint)
SR_OPTION(setInfoLogMaxSizeInternal, jlong)
SR_OPTION(setInfoLogKeepNumInternal, jint)
SR_OPTION(setInfoLogStatsDumpSecInternal, jlong)
SR_OPTION(setStarrocksEnableSnmpInternal, jboolean)
SR_OPTION(setEnvOptionsMmapReadsInternal, jboolean)
SR_OPTION(setEnvOptionsMmapWritesInternal, jboolean)
SR_OPTION(setEnvOptionsHardLinksInternal, jboolean)
SR_OPTION(setEnvOptionsDirectReadsInternal, jboolean)
SR_OPTION(setEnvOptionsDirectWritesInternal, jboolean)
SR_OPTION(setCheckpointSystemIntervalMinutesInternal, jint)
SR_OPTION(setCheckpointSystemIntervalsKeepInternal, jint)
SR_OPTION(setCheckpointSystemDaysKeepInternal, jint)
SR_OPTION(setCheckpointSystemWeeksKeepInternal, jint)

#define SR_WEIGHT(name)                                                                        \
	SR_FN(void, NativeStorageKernel, name)(JNIEnv*, jclass, jlong h, jint mode, jfloat v) {    \
		ptr<KernelOptions>(h)->values[std::string(#name) + "." + std::to_string(mode)] = std::to_string(v); \
	}

SR_WEIGHT(setMemoryMemtableWeightsInternal)
SR_WEIGHT(setMemoryBlockCacheWeightsInternal)
SR_WEIGHT(setMemoryDictBlockCacheWeightsInternal)
SR_WEIGHT(setMemoryTxnBlockCacheWeightsInternal)
SR_WEIGHT(setMemoryUntrackedMemoryWeightInternal)

SR_FN(void, NativeStorageKernel, setDrasatorHomeInternal)(JNIEnv* env, jclass, jlong h, jstring v) {
	ptr<KernelOptions>(h)->home = str(env, v);
}

SR_FN(void, NativeStorageKernel, setServerKeyFilenameInternal)(JNIEnv* env, jclass, jlong h, jstring v) {
	ptr<KernelOptions>(h)->values["serverKeyFilename"] = str(env, v);
}

SR_FN(void, NativeStorageKernel, setServerPassPhraseInternal)(JNIEnv* env, jclass, jlong h, jstring v) {
	ptr<KernelOptions>(h)->values["serverPassPhrase"] = str(env, v);
}

SR_FN(void, NativeStorageKernel, setProtectedFilenameInternal)(JNIEnv* env, jclass, jlong h, jstring name, jstring file) {
	ptr<KernelOptions>(h)->values["protected." + str(env, name)] = str(env, file);
}

/* ---------------------------------------------------------------- kernel */

SR_FN(void, NativeStorageKernel, setupLogging)(JNIEnv*, jclass, jstring) {
	// the stand-in writes no log of its own; errors reach Java as exceptions
}

SR_FN(jlong, NativeStorageKernel, open)(JNIEnv* env, jclass, jlong theOptions) {
	std::string error;
	bool corrupt;
	Kernel* k = openKernel(ptr<KernelOptions>(theOptions), &error, &corrupt);
	if (!k) {
		if (corrupt) throwJava(env, "com/drasator/starrocks/CorruptionException", error);
		else throwIO(env, error);
		return 0;
	}
	return handle(k);
}

SR_FN(void, NativeStorageKernel, nativeDispose)(JNIEnv*, jclass, jlong h) {
	closeKernel(ptr<Kernel>(h));
}

SR_FN(void, NativeStorageKernel, cancelAllBackgroundWork)(JNIEnv*, jclass, jlong) {
	// no background work runs in the stand-in
}

SR_FN(jlong, NativeStorageKernel, getTxnStorePointer)(JNIEnv*, jclass, jlong h) { return h; }
SR_FN(jlong, NativeStorageKernel, getDatabaseManager)(JNIEnv*, jclass, jlong h) { return h; }
SR_FN(jlong, NativeStorageKernel, getRocksDbHandle)(JNIEnv*, jclass, jlong h) { return h; }

SR_FN(jlongArray, NativeStorageKernel, getOpenDatabases)(JNIEnv* env, jclass, jlong h) {
	Kernel* k = ptr<Kernel>(h);
	std::shared_lock<std::shared_mutex> lock(k->mu);
	std::vector<jlong> v;
	for (Database* db : k->dbs) v.push_back(handle(db));
	jlongArray a = env->NewLongArray((jsize) v.size());
	if (!v.empty()) env->SetLongArrayRegion(a, 0, (jsize) v.size(), v.data());
	return a;
}

#define SR_CF(cls, name, n) \
	SR_FN(jlong, cls, name)(JNIEnv*, jclass, jlong db) { return handle(ptr<Database>(db)->cfs[n]); }

SR_CF(NativeStorageKernel, getDictionaryCf, 0)
SR_CF(NativeStorageKernel, getValueTableCf, 1)
SR_CF(NativeStorageKernel, getStatCharSetCf, 2)
SR_CF(NativeStorageKernel, getStatPropSetCf, 3)
SR_CF(NativeStorageKernel, getStatObjSetCf, 4)
SR_CF(NativeStorageKernel, getStatTxCf, 5)
SR_CF(NativeStorageKernel, getEqualityTx, 6)
SR_CF(NativeStorageKernel, getEqualityIndex, 7)
SR_CF(index_NativeDatabaseManager, getDictionaryCf, 0)
SR_CF(index_NativeDatabaseManager, getValueCf, 1)
SR_CF(index_NativeDatabaseManager, getStatCharSetCf, 2)
SR_CF(index_NativeDatabaseManager, getStatPropSetCf, 3)
SR_CF(index_NativeDatabaseManager, getStatObjSetCf, 4)
SR_CF(index_NativeDatabaseManager, getStatTxCf, 5)
SR_CF(index_NativeDatabaseManager, getEqualityTxCf, 6)
SR_CF(index_NativeDatabaseManager, getEqualityIndexCf, 7)

SR_FN(jboolean, NativeStorageKernel, getIsValid)(JNIEnv*, jclass, jlong db) {
	return ptr<Database>(db)->valid;
}

SR_FN(void, NativeStorageKernel, renameDatabase)(JNIEnv* env, jclass, jlong h, jstring theOld, jstring theNew) {
	Kernel* k = ptr<Kernel>(h);
	std::string from = str(env, theOld), to = str(env, theNew);
	{
		std::unique_lock<std::shared_mutex> lock(k->mu);
		for (Database* db : k->dbs) {
			if (db->name == from) renameDatabase(k, db, to);
		}
	}
	saveIfDirty(k);
	// the database's own directory (its metadata) beside the data directory goes with its name
	std::string dataDir = k->dataDir;
	while (dataDir.size() > 1 && dataDir.back() == '/') dataDir.pop_back();
	size_t slash = dataDir.rfind('/');
	if (slash != std::string::npos && !from.empty() && !to.empty()) {
		std::string parent = dataDir.substr(0, slash == 0 ? 1 : slash);
		std::string oldDir = parent + "/" + from, newDir = parent + "/" + to;
		if (access(oldDir.c_str(), F_OK) == 0 && access(newDir.c_str(), F_OK) != 0 && rename(oldDir.c_str(), newDir.c_str()) != 0) {
			throwJava(env, "java/lang/IllegalStateException", "Cannot rename the database directory " + oldDir + " to " + newDir);
		}
	}
}

/* Options.toString: Options{name=value, name=value} */
static std::map<std::string, std::string> parseOptionsText(const std::string& s) {
	std::map<std::string, std::string> r;
	size_t open = s.find('{'), close = s.rfind('}');
	if (open == std::string::npos || close == std::string::npos || close <= open) return r;
	std::string body = s.substr(open + 1, close - open - 1);
	size_t pos = 0;
	while (pos < body.size()) {
		size_t end = body.find(", ", pos);
		std::string item = body.substr(pos, end == std::string::npos ? std::string::npos : end - pos);
		size_t eq = item.find('=');
		if (eq != std::string::npos) r[item.substr(0, eq)] = item.substr(eq + 1);
		if (end == std::string::npos) break;
		pos = end + 2;
	}
	return r;
}

/* Checkpoints of a database, kept under <data>/checkpoints/<database>/<id>/: the state of the
   kernel when the checkpoint was made and its message. "create" makes one (the default), "list"
   names them, "restore" puts the data of the database back as it was in the one given (the
   newest when none is; a name that is not a checkpoint's number is refused). Each reply line is
   the id, the time and the message of a checkpoint. */
SR_FN(jobjectArray, NativeStorageKernel, checkpointInternal)(JNIEnv* env, jclass, jlong h, jstring theDb, jstring theOptions) {
	Kernel* k = ptr<Kernel>(h);
	std::string db = str(env, theDb);
	std::map<std::string, std::string> o = parseOptionsText(str(env, theOptions));
	std::string operation = opt(o, "checkpoint.operation", "create");
	if (operation.empty()) operation = "create";
	std::string base = k->dataDir + "/checkpoints/" + db;
	std::vector<int> ids = backupIds(base);
	auto describe = [&](int id) {
		std::ifstream f(base + "/" + std::to_string(id) + "/message");
		std::string line;
		std::getline(f, line);
		return std::to_string(id) + " " + line;
	};
	{
		std::shared_lock<std::shared_mutex> lock(k->mu);
		bool found = false;
		for (Database* d : k->dbs) found = found || d->name == db;
		if (!found) {
			throwIO(env, "Database " + db + " does not exist");
			return nullptr;
		}
	}
	std::vector<std::string> reply;
	if (operation == "list") {
		for (int id : ids) reply.push_back(describe(id));
	} else if (operation == "create") {
		int id = ids.empty() ? 1 : ids.back() + 1;
		std::string dir = base + "/" + std::to_string(id);
		std::string error;
		if (!saveKernel(k, dir, &error)) {
			throwIO(env, error);
			return nullptr;
		}
		{
			std::ofstream f(dir + "/message", std::ios::trunc);
			f << (long long) time(nullptr) << " " << opt(o, "checkpoint.create.message") << "\n";
		}
		reply.push_back(describe(id));
	} else if (operation == "restore") {
		std::string name = opt(o, "checkpoint.restore.checkpoint");
		int id = name.empty() && !ids.empty() ? ids.back() : 0;
		for (int i : ids) if (name == std::to_string(i)) id = i;
		if (id == 0) {
			throwIO(env, "No checkpoint " + name + " of " + db);
			return nullptr;
		}
		Kernel* saved = readKernelState(base + "/" + std::to_string(id) + "/starrocks.state");
		if (!saved) {
			throwIO(env, "Cannot read checkpoint " + std::to_string(id) + " of " + db);
			return nullptr;
		}
		bool restored = false;
		{
			std::unique_lock<std::shared_mutex> lock(k->mu);
			for (Database* from : saved->dbs) {
				if (from->name != db) continue;
				for (Database* live : k->dbs) {
					if (live->name == db) { replaceDatabaseData(live, from); restored = true; }
				}
				break;
			}
		}
		freeKernelState(saved);
		if (!restored) {
			throwIO(env, "Checkpoint " + std::to_string(id) + " holds no database " + db);
			return nullptr;
		}
		saveIfDirty(k);
		reply.push_back(describe(id));
	} else {
		throwJava(env, "java/lang/IllegalArgumentException", "Unknown checkpoint operation " + operation);
		return nullptr;
	}
	return toStringArray(env, reply);
}

SR_FN(jobjectArray, NativeStorageKernel, nativeProcesses)(JNIEnv* env, jclass, jlong) {
	// every native operation runs to completion inside its call, so none is ever in progress
	jclass c = env->FindClass("com/drasator/starrocks/NativeProcessInfo");
	if (c == nullptr) return nullptr;
	return env->NewObjectArray(0, c, nullptr);
}

SR_FN(jobject, NativeStorageKernel, nativeProcess)(JNIEnv*, jclass, jlong, jstring) {
	return nullptr;
}

/* NativeKernelStatistics: the block cache figures, a total block then one per sub-cache (DATA,
   DICTIONARY, TXN), each two int flags and 18 longs; everything lives in the one in-memory store,
   which is reported as the total and the data cache */
SR_FN(void, NativeStorageKernel, getStatsInternal)(JNIEnv* env, jclass, jlong h, jobject theBuffer) {
	Kernel* k = ptr<Kernel>(h);
	const int block = 8 + 18 * 8;
	char* buf = (char*) env->GetDirectBufferAddress(theBuffer);
	jlong cap = env->GetDirectBufferCapacity(theBuffer);
	if (!buf || cap < 4 * block) {
		throwState(env, "Statistics buffer too small");
		return;
	}
	memset(buf, 0, 4 * block);
	i64 bytes = 0;
	{
		std::shared_lock<std::shared_mutex> lock(k->mu);
		for (Database* db : k->dbs) {
			bytes += (i64) db->quads.size() * 40;
			for (ColumnFamily* cf : db->cfs) {
				for (auto& e : cf->kv) bytes += (i64) (e.first.size() + e.second.size());
			}
		}
	}
	i64 budget = 0;
	auto it = k->opts.values.find("setMemoryBudgetInternal");
	if (it != k->opts.values.end()) budget = atoll(it->second.c_str());
	for (int b = 0; b < 2; b++) {
		i64* l = (i64*) (buf + b * block + 8);
		l[14] = bytes;    // usage
		l[16] = budget;   // capacity
	}
}

/* ---------------------------------------------------------------- transaction store */

SR_FN(void, mvcc_NativeTransactionStore, recordNewTransaction)(JNIEnv*, jobject, jlong h, jlong ts, jint iso, jboolean writable) {
	Kernel* k = ptr<Kernel>(h);
	std::unique_lock<std::shared_mutex> lock(k->mu);
	auto it = k->txns.find(ts);
	if (it != k->txns.end()) {
		// recorded again when the transaction is upgraded to a writable one
		it->second.writable = it->second.writable || writable;
		it->second.iso = (uint8_t) iso;
	} else {
		k->txns[ts] = TxnRec{ts, -1, (uint8_t) iso, TX_ACTIVE, (uint8_t) (writable ? 1 : 0)};
	}
	k->dirty = true;
}

SR_FN(void, mvcc_NativeTransactionStore, commit)(JNIEnv* env, jobject, jlong h, jlong id, jlong commitTs, jboolean writable) {
	Kernel* k = ptr<Kernel>(h);
	{
		std::unique_lock<std::shared_mutex> lock(k->mu);
		auto it = k->txns.find(id);
		if (it == k->txns.end()) {
			throwIO(env, "Unknown transaction " + std::to_string(id));
			return;
		}
		if (it->second.state == TX_ROLLEDBACK) {
			throwIO(env, "Transaction " + std::to_string(id) + " was rolled back");
			return;
		}
		it->second.state = TX_COMMITTED;
		it->second.commit = commitTs;
		it->second.writable = it->second.writable || writable;
		k->dirty = true;
	}
	std::string error;
	if (writable && !saveKernel(k, k->dataDir, &error)) throwIO(env, error);
}

SR_FN(void, mvcc_NativeTransactionStore, rollback)(JNIEnv* env, jobject, jlong h, jlong id, jboolean) {
	Kernel* k = ptr<Kernel>(h);
	std::unique_lock<std::shared_mutex> lock(k->mu);
	auto it = k->txns.find(id);
	if (it == k->txns.end()) {
		throwIO(env, "Unknown transaction " + std::to_string(id));
		return;
	}
	if (it->second.state == TX_COMMITTED) {
		throwIO(env, "Transaction " + std::to_string(id) + " is already committed");
		return;
	}
	it->second.state = TX_ROLLEDBACK;
	k->dirty = true;
}

SR_FN(void, mvcc_NativeTransactionStore, nativeDispose)(JNIEnv*, jclass, jlong) {
	// the records belong to the kernel, which frees them when it closes
}

SR_FN(jboolean, mvcc_NativeTransactionStore, getTransaction)(JNIEnv* env, jobject, jlong h, jlong id, jobject theBuffer) {
	Kernel* k = ptr<Kernel>(h);
	char* buf = (char*) env->GetDirectBufferAddress(theBuffer);
	if (!buf || env->GetDirectBufferCapacity(theBuffer) < 19) {
		throwIO(env, "Transaction buffer too small");
		return false;
	}
	std::shared_lock<std::shared_mutex> lock(k->mu);
	auto it = k->txns.find(id);
	if (it == k->txns.end()) return false;
	const TxnRec& t = it->second;
	memcpy(buf, &t.begin, 8);
	memcpy(buf + 8, &t.commit, 8);
	buf[16] = (char) t.iso;
	buf[17] = (char) t.state;
	buf[18] = (char) t.writable;
	return true;
}

SR_FN(jlong, mvcc_NativeTransactionStore, minimumActiveTx)(JNIEnv*, jobject, jlong h) {
	Kernel* k = ptr<Kernel>(h);
	std::shared_lock<std::shared_mutex> lock(k->mu);
	for (auto& e : k->txns) {
		if (e.second.state == TX_ACTIVE) return e.first;
	}
	return LLONG_MAX;
}

SR_FN(jlongArray, mvcc_NativeTransactionStore, getActiveTx)(JNIEnv* env, jobject, jlong h) {
	Kernel* k = ptr<Kernel>(h);
	std::vector<jlong> v;
	{
		std::shared_lock<std::shared_mutex> lock(k->mu);
		for (auto& e : k->txns) if (e.second.state == TX_ACTIVE) v.push_back(e.first);
	}
	jlongArray a = env->NewLongArray((jsize) v.size());
	if (!v.empty()) env->SetLongArrayRegion(a, 0, (jsize) v.size(), v.data());
	return a;
}

/* ---------------------------------------------------------------- database manager */

SR_FN(void, index_NativeDatabaseManager, disposeInternal)(JNIEnv*, jobject, jlong) {}

SR_FN(jlong, index_NativeDatabaseManager, createNativeDatabase)(JNIEnv* env, jobject, jlong h, jstring theName, jlong ts, jlong theOptions) {
	Kernel* k = ptr<Kernel>(h);
	std::string name = str(env, theName);
	if (name.empty()) {
		throwIO(env, "A database needs a name");
		return 0;
	}
	Database* db;
	{
		std::unique_lock<std::shared_mutex> lock(k->mu);
		db = createDatabase(k, name, ts, theOptions ? ptr<DbOptions>(theOptions) : nullptr);
	}
	return handle(db);
}

SR_FN(void, index_NativeDatabaseManager, dropDatabase)(JNIEnv*, jobject, jlong h, jlong theDb) {
	Kernel* k = ptr<Kernel>(h);
	Database* db = ptr<Database>(theDb);
	bool named = false;
	{
		std::unique_lock<std::shared_mutex> lock(k->mu);
		dropDatabase(k, db);
		for (Database* d : k->dbs) named = named || d->name == db->name;
	}
	saveIfDirty(k);
	// the checkpoints of a database go with the last version of its name
	std::error_code ec;
	if (!named) std::filesystem::remove_all(k->dataDir + "/checkpoints/" + db->name, ec);
}

/* ---------------------------------------------------------------- backup and restore */

SR_FN(jobjectArray, RocksBackUp, backupInternal)(JNIEnv* env, jclass, jlong h, jstring theOptions, jobject theProgress) {
	Kernel* k = ptr<Kernel>(h);
	std::map<std::string, std::string> o = parseJson(str(env, theOptions));
	std::string scheme = opt(o, "backup.scheme", "file");
	if (scheme != "file") {
		throwIO(env, "Backups to " + scheme + " are not supported by this storage library");
		return nullptr;
	}
	std::string dir = opt(o, "backup.file.dir.backup");
	if (dir.empty()) {
		throwIO(env, "No backup directory given");
		return nullptr;
	}
	if (progress(env, theProgress, 0, 1)) {
		if (!env->ExceptionCheck()) throwProgress(env, "Backup cancelled");
		return nullptr;
	}
	std::vector<int> ids = backupIds(dir);
	int id = ids.empty() ? 1 : ids.back() + 1;
	std::string target = dir + "/" + std::to_string(id);
	std::string error;
	if (!saveKernel(k, target, &error)) {
		throwIO(env, error);
		return nullptr;
	}
	std::string home = opt(o, "backup.file.dir.home");
	std::set<std::string> names;
	{
		std::shared_lock<std::shared_mutex> lock(k->mu);
		for (Database* db : k->dbs) names.insert(db->name);
	}
	if (!home.empty() && !copyDirs(home, target + "/home", &names)) {
		throwIO(env, "Cannot back up the databases of " + home + " to " + target);
		return nullptr;
	}
	// the oldest backups beyond the number to keep are removed
	int keep = atoi(opt(o, "backup.keep.last.number.backups", "0").c_str());
	if (keep > 0) {
		ids.push_back(id);
		for (size_t i = 0; i + keep < ids.size(); i++) {
			std::error_code ec;
			std::filesystem::remove_all(dir + "/" + std::to_string(ids[i]), ec);
		}
	}
	progress(env, theProgress, 1, 0);
	if (env->ExceptionCheck()) return nullptr;
	return toStringArray(env, std::vector<std::string>{std::to_string(id), target + "/starrocks.state"});
}

SR_FN(jobjectArray, RocksBackUp, restoreInternal)(JNIEnv* env, jclass, jstring theOptions) {
	std::map<std::string, std::string> o = parseJson(str(env, theOptions));
	std::string scheme = opt(o, "backup.scheme", "file");
	if (scheme != "file") {
		throwIO(env, "Restores from " + scheme + " are not supported by this storage library");
		return nullptr;
	}
	std::string dir = opt(o, "backup.file.dir.backup");
	std::string data = opt(o, "backup.file.dir.data");
	std::vector<int> ids = backupIds(dir);
	if (ids.empty()) {
		throwIO(env, "No backup found in " + dir);
		return nullptr;
	}
	int id = atoi(opt(o, "backup.restore.id", "0").c_str());
	if (id <= 0) id = ids.back();
	if (std::find(ids.begin(), ids.end(), id) == ids.end()) {
		throwIO(env, "No backup " + std::to_string(id) + " in " + dir);
		return nullptr;
	}
	if (data.empty() || !makeDirs(data)) {
		throwIO(env, "Cannot create the data directory " + data);
		return nullptr;
	}
	std::string from = dir + "/" + std::to_string(id) + "/starrocks.state";
	std::string to = data + "/starrocks.state";
	std::string home = opt(o, "backup.file.dir.home");
	if (!copyFile(from, to) || (!home.empty() && !copyDirs(dir + "/" + std::to_string(id) + "/home", home, nullptr))) {
		throwIO(env, "Cannot restore " + from + " to " + to);
		return nullptr;
	}
	return toStringArray(env, std::vector<std::string>{std::to_string(id), to});
}

/* ---------------------------------------------------------------- memory buffers and OS metrics */

SR_FN(jobject, io_NativeLongBuffer, allocateByteBuffer)(JNIEnv* env, jclass, jint capacity) {
	void* p = nullptr;
	if (capacity < 0 || posix_memalign(&p, 64, capacity > 0 ? (size_t) capacity : 8) != 0) {
		throwJava(env, "java/lang/OutOfMemoryError", "Cannot allocate a native buffer");
		return nullptr;
	}
	memset(p, 0, capacity > 0 ? (size_t) capacity : 8);
	return env->NewDirectByteBuffer(p, capacity);
}

SR_FN(jlong, io_NativeLongBuffer, nativeAddress)(JNIEnv* env, jclass, jobject buf) {
	return (jlong) env->GetDirectBufferAddress(buf);
}

SR_FN(void, io_NativeLongBuffer, freeByteBuffer)(JNIEnv* env, jclass, jobject buf) {
	free(env->GetDirectBufferAddress(buf));
}

/* OSMemory: total and available memory, virtual size, resident size, peak resident size, page
   size, an int (unused here) and the pinned size */
SR_FN(void, metrics_NativeOSMetrics, getMemorySnapshotInternal)(JNIEnv* env, jclass, jobject theBuffer) {
	char* buf = (char*) env->GetDirectBufferAddress(theBuffer);
	if (!buf || env->GetDirectBufferCapacity(theBuffer) < 64) {
		throwState(env, "Memory snapshot buffer too small");
		return;
	}
	memset(buf, 0, 64);
	i64* l = (i64*) buf;
	long page = sysconf(_SC_PAGESIZE);
	l[0] = (i64) sysconf(_SC_PHYS_PAGES) * page;
	l[1] = (i64) sysconf(_SC_AVPHYS_PAGES) * page;
	std::ifstream statm("/proc/self/statm");
	i64 size = 0, resident = 0;
	if (statm >> size >> resident) {
		l[2] = size * page;
		l[3] = resident * page;
	}
	struct rusage ru;
	if (getrusage(RUSAGE_SELF, &ru) == 0) l[4] = (i64) ru.ru_maxrss * 1024;
	// the peak is sampled apart from the current size: it is never below it
	if (l[4] < l[3]) l[4] = l[3];
	l[5] = page;
	std::ifstream maps("/proc/self/maps");
	int32_t regions = 0;
	std::string line;
	while (std::getline(maps, line)) regions++;
	memcpy(buf + 56, &regions, 4);
}
