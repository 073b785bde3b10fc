/*
 * Stand-in for the native storage library "Starrocks": entry points of the physical databases,
 * their options, the quad and count indexes, the block readers, the write pipelines and the
 * vacuums.
 */
#include "jni_util.h"

#include <algorithm>
#include <climits>
#include <cstring>

using namespace sr;

namespace {

/* A block reader over one index as of a timestamp. The position is the last key handed out, so
   writes between two blocks never invalidate it. */
struct Reader {
	Index* idx;
	i64 ts;
	bool hasStart = false, hasEnd = false;
	K4 start{}, end{};
	bool positioned = false, exclusive = false;
	K4 cur{};
	// sampling
	bool sample = false;
	double probability = 1.0;
	i64 maxSamples = LLONG_MAX, returned = 0;
};

/* The ternary dump: every quad of the index with its newest version as lineage. */
struct Dump {
	Index* idx;
	bool positioned = false;
	K4 cur{};
};

struct Pipeline {
	Database* db;
	bool del;
	i64 ts;
	i64 changes = 0;
};

const int PIPE_QUADS = 4096;

struct PipeBuilder {
	Pipeline* pipeline;
	std::vector<i64> buffer;
};

struct CountVacuum {
	Index* idx;
	bool started = false, more = true;
	K4 resume{};
};

uint64_t mix(const K4& k) {
	uint64_t h = 0x9E3779B97F4A7C15ULL;
	for (i64 v : k) {
		h ^= (uint64_t) v + 0x9E3779B97F4A7C15ULL + (h << 6) + (h >> 2);
		h *= 0xBF58476D1CE4E5B9ULL;
		h ^= h >> 31;
	}
	return h;
}

int elementLongs(const Index* idx) {
	switch (idx->kind) {
		case KIND_TERNARY: return 4;
		case KIND_BINARY: return 4;
		case KIND_UNARY: return 3;
		default: return 2;
	}
}

/* fills up to n records at out; returns the number of records */
int readRecords(Reader* r, i64* out, int n) {
	Kernel* k = r->idx->db->kernel;
	std::shared_lock<std::shared_mutex> lock(k->mu);
	int count = 0;
	int width = elementLongs(r->idx);
	auto emit = [&](const K4& key, i64 value) {
		i64* o = out + (size_t) count * width;
		if (r->idx->kind == KIND_TERNARY) {
			K4 q = keyToQuad(r->idx, key);
			o[0] = q[0]; o[1] = q[1]; o[2] = q[2]; o[3] = q[3];
		} else {
			i64 x, y, c;
			keyToCountTuple(r->idx, key, &x, &y, &c);
			if (r->idx->kind == KIND_BINARY) { o[0] = x; o[1] = y; o[2] = c; o[3] = value; }
			else if (r->idx->kind == KIND_UNARY) { o[0] = x; o[1] = c; o[2] = value; }
			else { o[0] = c; o[1] = value; }
		}
		count++;
	};
	auto accept = [&](const K4& key) -> bool {
		if (!r->sample) return true;
		if (r->returned >= r->maxSamples) return false;
		return (double) (mix(key) >> 11) / (double) (1ULL << 53) < r->probability;
	};
	K4 from = r->positioned ? r->cur : r->start;
	bool bounded = r->positioned || r->hasStart;
	bool excl = r->positioned && r->exclusive;
	if (r->idx->kind == KIND_TERNARY) {
		Database* db = r->idx->db;
		auto it = !bounded ? r->idx->keys.begin() : excl ? r->idx->keys.upper_bound(from) : r->idx->keys.lower_bound(from);
		for (; it != r->idx->keys.end() && count < n; ++it) {
			if (r->hasEnd && *it > r->end) { it = r->idx->keys.end(); break; }
			r->cur = *it;
			r->positioned = true;
			r->exclusive = true;
			auto q = db->quads.find(keyToQuad(r->idx, *it));
			if (q != db->quads.end() && quadPresent(k, q->second, r->ts) && accept(*it)) {
				emit(*it, 0);
				r->returned++;
			}
		}
		if (it == r->idx->keys.end() || (r->sample && r->returned >= r->maxSamples)) {
			// exhausted: park the position past the end
			if (!r->idx->keys.empty()) { r->cur = *r->idx->keys.rbegin(); r->positioned = true; r->exclusive = true; }
		}
	} else {
		auto& counts = r->idx->counts;
		auto it = !bounded ? counts.begin() : excl ? counts.upper_bound(from) : counts.lower_bound(from);
		for (; it != counts.end() && count < n; ++it) {
			if (r->hasEnd && it->first > r->end) { it = counts.end(); break; }
			r->cur = it->first;
			r->positioned = true;
			r->exclusive = true;
			i64 c = visibleCount(k, it->second, r->ts);
			if (c > 0 && accept(it->first)) {
				emit(it->first, c);
				r->returned++;
			}
		}
		if (it == counts.end() && !counts.empty()) { r->cur = counts.rbegin()->first; r->positioned = true; r->exclusive = true; }
	}
	return count;
}

void seek(Reader* r, const K4& key) {
	r->cur = (r->hasStart && key < r->start) ? r->start : key;
	r->positioned = true;
	r->exclusive = false;
}

void resetFirst(Reader* r) {
	r->positioned = false;
	r->exclusive = false;
	r->returned = 0;
}

Reader* newReader(Index* idx, i64 ts) {
	Reader* r = new Reader();
	r->idx = idx;
	r->ts = ts;
	return r;
}

Reader* quadReader(jlong index, i64 ts, const K4* start, const K4* end) {
	Index* idx = ptr<Index>(index);
	Reader* r = newReader(idx, ts);
	if (start) { r->hasStart = true; r->start = quadToKey(idx, *start); }
	if (end) { r->hasEnd = true; r->end = quadToKey(idx, *end); }
	return r;
}

Reader* countReader(jlong index, i64 ts, bool hasStart, i64 sx, i64 sy, i64 sc, bool hasEnd, i64 ex, i64 ey, i64 ec) {
	Index* idx = ptr<Index>(index);
	Reader* r = newReader(idx, ts);
	if (hasStart) { r->hasStart = true; r->start = countTupleToKey(idx, sx, sy, sc); }
	if (hasEnd) { r->hasEnd = true; r->end = countTupleToKey(idx, ex, ey, ec); }
	return r;
}

bool containsQuad(jlong index, i64 ts, const K4& q) {
	Index* idx = ptr<Index>(index);
	Kernel* k = idx->db->kernel;
	std::shared_lock<std::shared_mutex> lock(k->mu);
	auto it = idx->db->quads.find(q);
	return it != idx->db->quads.end() && quadPresent(k, it->second, ts);
}

i64 countOf(jlong index, i64 ts, i64 x, i64 y, i64 c) {
	Index* idx = ptr<Index>(index);
	Kernel* k = idx->db->kernel;
	std::shared_lock<std::shared_mutex> lock(k->mu);
	auto it = idx->counts.find(countTupleToKey(idx, x, y, c));
	if (it == idx->counts.end()) return 0;
	i64 n = visibleCount(k, it->second, ts);
	return n > 0 ? n : 0;
}

i64 sizeOf(jlong index, i64 ts) {
	Index* idx = ptr<Index>(index);
	Kernel* k = idx->db->kernel;
	std::shared_lock<std::shared_mutex> lock(k->mu);
	i64 n = 0;
	if (idx->kind == KIND_TERNARY) {
		for (auto& e : idx->db->quads) if (quadPresent(k, e.second, ts)) n++;
	} else {
		for (auto& e : idx->counts) if (visibleCount(k, e.second, ts) > 0) n++;
	}
	return n;
}

i64 estimateOf(jlong index) {
	Index* idx = ptr<Index>(index);
	std::shared_lock<std::shared_mutex> lock(idx->db->kernel->mu);
	return idx->kind == KIND_TERNARY ? (i64) idx->keys.size() : (i64) idx->counts.size();
}

jintArray intArray(JNIEnv* env, const std::vector<int>& v) {
	jintArray a = env->NewIntArray((jsize) v.size());
	std::vector<jint> t(v.begin(), v.end());
	if (!t.empty()) env->SetIntArrayRegion(a, 0, (jsize) t.size(), t.data());
	return a;
}

jlong nativeAddressField(JNIEnv* env, jobject obj) {
	jclass c = env->GetObjectClass(obj);
	jfieldID f = env->GetFieldID(c, "nativeAddress", "J");
	if (f == nullptr) return 0;
	return env->GetLongField(obj, f);
}

/* the in-memory store needs no compaction: the state is written out, with the listener asked
   before whether to go on */
void compact(JNIEnv* env, Kernel* k, jobject listener) {
	if (progress(env, listener, 0, 1)) {
		if (!env->ExceptionCheck()) throwJava(env, "com/drasator/starrocks/ProgressException", "Compaction cancelled");
		return;
	}
	saveIfDirty(k);
	progress(env, listener, 1, 0);
}

/* per-index summary (26 longs): the ten memtable figures, then keys, levels, live data size,
   files, memory usage, table reader memory, running flushes, running compactions, pending
   compaction bytes, pending memtable flushes, background errors, compaction stalls, slowdowns and
   three reserved slots. The in-memory store is one level holding everything in its memtable. */
void writeSummary(char*& p, i64 entries, i64 keyBytes, i64 valueBytes) {
	i64 v[26] = {0};
	v[1] = keyBytes + valueBytes;   // total memtable size
	v[2] = keyBytes + valueBytes;   // unpinned
	v[4] = keyBytes + valueBytes;   // active
	v[9] = entries;                 // entries in the active memtable
	v[10] = entries;
	v[11] = 1;
	v[12] = keyBytes + valueBytes;
	v[14] = keyBytes + valueBytes;
	memcpy(p, v, sizeof(v));
	p += sizeof(v);
}

/* per-index compaction details (25 slots): the level figures summed over the levels (files, files
   compacting, compactions, keys in, keys dropped, bytes read, read at level, written, written to
   next level, moved, size, read and write throughput, score, write amplification as doubles, total
   and average compaction time), then eight stall and slowdown counts. Nothing is ever compacted. */
const int COMPACTION_LONGS = 25;

void writeCompaction(char*& p, i64 entries, i64 bytes) {
	i64 v[COMPACTION_LONGS] = {0};
	v[10] = bytes;
	double zero = 0.0;
	for (int i = 11; i <= 14; i++) memcpy(&v[i], &zero, 8);
	(void) entries;
	memcpy(p, v, sizeof(v));
	p += sizeof(v);
}

void writeOrdinal(char*& p, int ordinal) {
	int32_t o = ordinal;
	memcpy(p, &o, 4);
	p += 4;
}

i64 kvBytes(ColumnFamily* cf, i64* keyBytes) {
	i64 v = 0, kb = 0;
	for (auto& e : cf->kv) { kb += (i64) e.first.size(); v += (i64) e.second.size(); }
	*keyBytes = kb;
	return v;
}

} // namespace

/* ---------------------------------------------------------------- database options */

SR_FN(jlong, index_NativeDatabaseOptions, createOptionsInternal)(JNIEnv*, jclass) { return handle(new DbOptions()); }

SR_FN(jlong, index_NativeDatabaseOptions, copyOptionsInternal)(JNIEnv*, jclass, jlong h) { return handle(new DbOptions(*ptr<DbOptions>(h))); }

SR_FN(void, index_NativeDatabaseOptions, disposeInternal)(JNIEnv*, jobject, jlong h) { delete ptr<DbOptions>(h); }

SR_FN(void, index_NativeDatabaseOptions, setForceWriteConflictChecking)(JNIEnv*, jobject, jlong h, jboolean v) { ptr<DbOptions>(h)->forceWriteConflict = v; }

SR_FN(void, index_NativeDatabaseOptions, setWalEnabled)(JNIEnv*, jobject, jlong h, jboolean v) { ptr<DbOptions>(h)->walEnabled = v; }

SR_FN(void, index_NativeDatabaseOptions, setCompression)(JNIEnv*, jobject, jlong h, jbyte v) { ptr<DbOptions>(h)->compression = v; }

SR_FN(void, index_NativeDatabaseOptions, setDictionaryBlockSize)(JNIEnv*, jobject, jlong h, jlong v) { ptr<DbOptions>(h)->dictBlockSize = v; }

SR_FN(void, index_NativeDatabaseOptions, addDependency)(JNIEnv* env, jobject, jlong h, jint t, jint b, jint u, jboolean ctx) {
	DbOptions* o = ptr<DbOptions>(h);
	if (!ternaryPerm(t) || (b != -1 && !isBinaryOrdinal(b)) || (u != -1 && !isUnaryOrdinal(u))) {
		throwJava(env, "java/lang/IllegalArgumentException", "Unknown index order");
		return;
	}
	auto add = [](std::vector<int>& v, int x) { if (x != -1 && std::find(v.begin(), v.end(), x) == v.end()) v.push_back(x); };
	add(o->ternary, t);
	add(o->binary, b);
	add(o->unary, u);
	o->context = o->context || ctx;
}

SR_FN(jboolean, index_NativeDatabaseOptions, checkForCountIndicesInternal)(JNIEnv*, jobject, jlong h) {
	DbOptions* o = ptr<DbOptions>(h);
	return o->ternary.empty() || !o->binary.empty() || !o->unary.empty() || o->context;
}

/* ---------------------------------------------------------------- reader and writer options */

SR_FN(jlong, index_NativeReaderOptions, createOptions)(JNIEnv*, jclass) { return handle(new ReaderOptions()); }
SR_FN(void, index_NativeReaderOptions, disposeInternal)(JNIEnv*, jobject, jlong h) { delete ptr<ReaderOptions>(h); }
SR_FN(void, index_NativeReaderOptions, setUseCacheInternal)(JNIEnv*, jobject, jlong h, jboolean v) { ptr<ReaderOptions>(h)->useCache = v; }
SR_FN(void, index_NativeReaderOptions, setUseChecksumsInternal)(JNIEnv*, jobject, jlong h, jboolean v) { ptr<ReaderOptions>(h)->useChecksums = v; }
SR_FN(void, index_NativeReaderOptions, setReadAheadSizeInternal)(JNIEnv*, jobject, jlong h, jlong v) { ptr<ReaderOptions>(h)->readAhead = v; }

SR_FN(jlong, index_NativeWriterOptions, createOptions)(JNIEnv*, jclass) { return handle(new WriterOptions()); }
SR_FN(jlong, index_NativeWriterOptions, copy)(JNIEnv*, jobject, jlong h) { return handle(new WriterOptions(*ptr<WriterOptions>(h))); }
SR_FN(void, index_NativeWriterOptions, disposeInternal)(JNIEnv*, jobject, jlong h) { delete ptr<WriterOptions>(h); }
SR_FN(void, index_NativeWriterOptions, setExpectedSize)(JNIEnv*, jobject, jlong h, jlong v) { ptr<WriterOptions>(h)->expectedSize = v; }
SR_FN(void, index_NativeWriterOptions, setTernBufferMem)(JNIEnv*, jobject, jlong h, jlong v) { ptr<WriterOptions>(h)->ternBufferMem = v; }
SR_FN(void, index_NativeWriterOptions, setBufferBlockSize)(JNIEnv*, jobject, jlong h, jlong v) { ptr<WriterOptions>(h)->bufferBlockSize = v; }
SR_FN(void, index_NativeWriterOptions, setLineageBlockSize)(JNIEnv*, jobject, jlong h, jlong v) { ptr<WriterOptions>(h)->lineageBlockSize = v; }
SR_FN(void, index_NativeWriterOptions, setCollectStats)(JNIEnv*, jobject, jlong h, jboolean v) { ptr<WriterOptions>(h)->collectStats = v; }
SR_FN(void, index_NativeWriterOptions, setUseWal)(JNIEnv*, jobject, jlong h, jboolean v) { ptr<WriterOptions>(h)->useWal = v; }
SR_FN(jlong, index_NativeWriterOptions, getExpectedSize)(JNIEnv*, jobject, jlong h) { return ptr<WriterOptions>(h)->expectedSize; }
SR_FN(jlong, index_NativeWriterOptions, getAggBufferMem)(JNIEnv*, jobject, jlong h) { return ptr<WriterOptions>(h)->aggBufferMem; }
SR_FN(jlong, index_NativeWriterOptions, getTernBufferMem)(JNIEnv*, jobject, jlong h) { return ptr<WriterOptions>(h)->ternBufferMem; }
SR_FN(jlong, index_NativeWriterOptions, getBufferBlockSize)(JNIEnv*, jobject, jlong h) { return ptr<WriterOptions>(h)->bufferBlockSize; }
SR_FN(jlong, index_NativeWriterOptions, getLineageBlockSize)(JNIEnv*, jobject, jlong h) { return ptr<WriterOptions>(h)->lineageBlockSize; }
SR_FN(jboolean, index_NativeWriterOptions, getCollectStats)(JNIEnv*, jobject, jlong h) { return ptr<WriterOptions>(h)->collectStats; }
SR_FN(jboolean, index_NativeWriterOptions, getUseWal)(JNIEnv*, jobject, jlong h) { return ptr<WriterOptions>(h)->useWal; }

/* ---------------------------------------------------------------- database */

SR_FN(void, index_NativeDatabase, dispose)(JNIEnv*, jobject, jlong) {
	// the database object stays with the kernel until it closes; its data stays on disk
}

SR_FN(jlong, index_NativeDatabase, getRocksDBHandle)(JNIEnv*, jobject, jlong h) { return handle(ptr<Database>(h)->kernel); }

SR_FN(jstring, index_NativeDatabase, databaseName)(JNIEnv* env, jclass, jlong h) {
	Database* db = ptr<Database>(h);
	std::shared_lock<std::shared_mutex> lock(db->kernel->mu);
	return env->NewStringUTF(db->name.c_str());
}

SR_FN(jboolean, index_NativeDatabase, isDatabaseValid)(JNIEnv*, jclass, jlong h) { return ptr<Database>(h)->valid; }

SR_FN(void, index_NativeDatabase, setName)(JNIEnv* env, jobject, jlong h, jstring theName) {
	Database* db = ptr<Database>(h);
	{
		std::unique_lock<std::shared_mutex> lock(db->kernel->mu);
		renameDatabase(db->kernel, db, str(env, theName));
	}
	saveIfDirty(db->kernel);
}

SR_FN(jlong, index_NativeDatabase, getOptionsInternal)(JNIEnv* env, jobject self) {
	Database* db = ptr<Database>(nativeAddressField(env, self));
	if (!db) return handle(new DbOptions());
	return handle(new DbOptions(db->opts));
}

SR_FN(jlong, index_NativeDatabase, getTernaryIndex)(JNIEnv* env, jobject, jlong h, jint ordinal) {
	Database* db = ptr<Database>(h);
	std::unique_lock<std::shared_mutex> lock(db->kernel->mu);
	Index* idx = ternaryIndex(db, ordinal);
	if (!idx) throwJava(env, "java/lang/IllegalArgumentException", "Unknown ternary order " + std::to_string(ordinal));
	return handle(idx);
}

SR_FN(jlong, index_NativeDatabase, getBinaryIndex)(JNIEnv* env, jobject, jlong h, jint ordinal) {
	Index* idx = countIndex(ptr<Database>(h), KIND_BINARY, ordinal);
	if (!idx) throwJava(env, "java/lang/IllegalArgumentException", "Unknown binary order " + std::to_string(ordinal));
	return handle(idx);
}

SR_FN(jlong, index_NativeDatabase, getUnaryIndex)(JNIEnv* env, jobject, jlong h, jint ordinal) {
	Index* idx = countIndex(ptr<Database>(h), KIND_UNARY, ordinal);
	if (!idx) throwJava(env, "java/lang/IllegalArgumentException", "Unknown unary order " + std::to_string(ordinal));
	return handle(idx);
}

SR_FN(jlong, index_NativeDatabase, getContextIndex)(JNIEnv*, jobject, jlong h) { return handle(ptr<Database>(h)->context); }

SR_FN(jlong, index_NativeDatabase, getContextIndexIfPresent)(JNIEnv*, jobject, jlong h) {
	Database* db = ptr<Database>(h);
	return storesContext(db) ? handle(db->context) : 0;
}

SR_FN(jintArray, index_NativeDatabase, getStoredTernaryOrders)(JNIEnv* env, jobject, jlong h) { return intArray(env, storedTernary(ptr<Database>(h))); }
SR_FN(jintArray, index_NativeDatabase, getStoredBinaryOrders)(JNIEnv* env, jobject, jlong h) { return intArray(env, storedBinary(ptr<Database>(h))); }
SR_FN(jintArray, index_NativeDatabase, getStoredUnaryOrders)(JNIEnv* env, jobject, jlong h) { return intArray(env, storedUnary(ptr<Database>(h))); }

SR_FN(jlong, index_NativeDatabase, openNewPipeline)(JNIEnv*, jobject, jlong h, jboolean del, jlong ts, jlong) {
	Pipeline* p = new Pipeline();
	p->db = ptr<Database>(h);
	p->del = del;
	p->ts = ts;
	return handle(p);
}

SR_FN(void, index_NativeDatabase, compactDictionary)(JNIEnv*, jobject, jlong h, jboolean) {
	saveIfDirty(ptr<Database>(h)->kernel);
}

SR_FN(void, index_NativeDatabase, compactAll0)(JNIEnv* env, jobject, jlong h, jstring, jobject listener) {
	compact(env, ptr<Database>(h)->kernel, listener);
}

SR_FN(void, index_NativeDatabase, printTernaryLevelStats)(JNIEnv*, jobject, jlong h) {
	Database* db = ptr<Database>(h);
	std::shared_lock<std::shared_mutex> lock(db->kernel->mu);
	for (auto& e : db->ternary) fprintf(stderr, "database %s ternary %d level 0: %zu keys\n", db->name.c_str(), e.first, e.second->keys.size());
}

/* summary: create timestamp, ternary block, (ordinal, block) per stored binary and unary order,
   context block when stored, then dictionary, values, the three statistics sets, statistics
   transactions, equality transactions and equality index */
SR_FN(jlong, index_NativeDatabase, getSummaryStatisticsInternal)(JNIEnv* env, jobject, jlong h, jobject theBuffer) {
	Database* db = ptr<Database>(h);
	char* start = (char*) env->GetDirectBufferAddress(theBuffer);
	std::vector<int> b = storedBinary(db), u = storedUnary(db);
	bool ctx = storesContext(db);
	size_t need = 8 + 208 + (b.size() + u.size()) * 212 + (ctx ? 208 : 0) + 8 * 208;
	if (!start || (size_t) env->GetDirectBufferCapacity(theBuffer) < need) {
		throwState(env, "Statistics buffer too small");
		return 0;
	}
	std::shared_lock<std::shared_mutex> lock(db->kernel->mu);
	char* p = start;
	memcpy(p, &db->createTs, 8);
	p += 8;
	writeSummary(p, (i64) db->quads.size(), (i64) db->quads.size() * 32, 0);
	for (int o : b) { writeOrdinal(p, o); Index* i = countIndex(db, KIND_BINARY, o); writeSummary(p, (i64) i->counts.size(), (i64) i->counts.size() * 24, (i64) i->counts.size() * 8); }
	for (int o : u) { writeOrdinal(p, o); Index* i = countIndex(db, KIND_UNARY, o); writeSummary(p, (i64) i->counts.size(), (i64) i->counts.size() * 16, (i64) i->counts.size() * 8); }
	if (ctx) writeSummary(p, (i64) db->context->counts.size(), (i64) db->context->counts.size() * 8, (i64) db->context->counts.size() * 8);
	for (ColumnFamily* cf : db->cfs) {
		i64 kb;
		i64 vb = kvBytes(cf, &kb);
		writeSummary(p, (i64) cf->kv.size(), kb, vb);
	}
	return (jlong) (p - start);
}

SR_FN(jlong, index_NativeDatabase, getCompactionStatisticsInternal)(JNIEnv* env, jobject, jlong h, jobject theBuffer) {
	Database* db = ptr<Database>(h);
	char* start = (char*) env->GetDirectBufferAddress(theBuffer);
	std::vector<int> b = storedBinary(db), u = storedUnary(db);
	bool ctx = storesContext(db);
	size_t block = COMPACTION_LONGS * 8;
	size_t need = 9 * block + (b.size() + u.size()) * (4 + block) + (ctx ? block : 0);
	if (!start || (size_t) env->GetDirectBufferCapacity(theBuffer) < need) {
		throwState(env, "Statistics buffer too small");
		return 0;
	}
	std::shared_lock<std::shared_mutex> lock(db->kernel->mu);
	char* p = start;
	writeCompaction(p, (i64) db->quads.size(), (i64) db->quads.size() * 32);
	for (int o : b) { writeOrdinal(p, o); writeCompaction(p, (i64) countIndex(db, KIND_BINARY, o)->counts.size(), (i64) countIndex(db, KIND_BINARY, o)->counts.size() * 32); }
	for (int o : u) { writeOrdinal(p, o); writeCompaction(p, (i64) countIndex(db, KIND_UNARY, o)->counts.size(), (i64) countIndex(db, KIND_UNARY, o)->counts.size() * 24); }
	if (ctx) writeCompaction(p, (i64) db->context->counts.size(), (i64) db->context->counts.size() * 16);
	for (ColumnFamily* cf : db->cfs) {
		i64 kb;
		i64 vb = kvBytes(cf, &kb);
		writeCompaction(p, (i64) cf->kv.size(), kb + vb);
	}
	return (jlong) (p - start);
}

/* number of ternary indexes, then per index: ordinal, number of levels, and per level: level,
   files, live data size, entries */
SR_FN(jlong, index_NativeDatabase, getTernaryLevelMetaData)(JNIEnv* env, jobject, jlong h, jobject theBuffer) {
	Database* db = ptr<Database>(h);
	char* start = (char*) env->GetDirectBufferAddress(theBuffer);
	std::shared_lock<std::shared_mutex> lock(db->kernel->mu);
	std::vector<int> t = storedTernary(db);
	size_t need = 4 + t.size() * (8 + 28);
	if (!start || (size_t) env->GetDirectBufferCapacity(theBuffer) < need) {
		throwState(env, "Statistics buffer too small");
		return 0;
	}
	char* p = start;
	writeOrdinal(p, (int) t.size());
	for (int o : t) {
		writeOrdinal(p, o);
		writeOrdinal(p, 1);
		writeOrdinal(p, 0);
		Index* idx = ternaryIndex(db, o);
		// files, live data size, entries
		i64 v[3] = {1, (i64) idx->keys.size() * 32, (i64) idx->keys.size()};
		memcpy(p, v, 24);
		p += 24;
	}
	return (jlong) (p - start);
}

/* ---------------------------------------------------------------- ternary index */

SR_FN(jboolean, index_NativeTernaryIndex, contains)(JNIEnv*, jobject, jlong h, jlong ts, jlong x, jlong y, jlong z, jlong c) {
	return containsQuad(h, ts, K4{x, y, z, c});
}

SR_FN(jlong, index_NativeTernaryIndex, newReaderInternal)(JNIEnv*, jobject, jlong h, jlong ts, jlong) {
	return handle(quadReader(h, ts, nullptr, nullptr));
}

SR_FN(jlong, index_NativeTernaryIndex, newHeadReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong ex, jlong ey, jlong ez, jlong ec) {
	K4 end{ex, ey, ez, ec};
	return handle(quadReader(h, ts, nullptr, &end));
}

SR_FN(jlong, index_NativeTernaryIndex, newTailReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sx, jlong sy, jlong sz, jlong sc) {
	K4 start{sx, sy, sz, sc};
	return handle(quadReader(h, ts, &start, nullptr));
}

SR_FN(jlong, index_NativeTernaryIndex, newRangeReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sx, jlong sy, jlong sz, jlong sc, jlong ex, jlong ey, jlong ez, jlong ec) {
	K4 start{sx, sy, sz, sc}, end{ex, ey, ez, ec};
	return handle(quadReader(h, ts, &start, &end));
}

SR_FN(jlong, index_NativeTernaryIndex, newSampleReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sx, jlong sy, jlong sz, jlong sc, jlong ex, jlong ey, jlong ez, jlong ec,
                                                        jint, jlong maxSamples, jlong totalEstimate, jdouble) {
	K4 start{sx, sy, sz, sc}, end{ex, ey, ez, ec};
	Reader* r = quadReader(h, ts, &start, &end);
	r->sample = true;
	r->maxSamples = maxSamples < 0 ? LLONG_MAX : maxSamples;
	r->probability = totalEstimate > 0 && maxSamples >= 0 && maxSamples < totalEstimate ? (double) maxSamples / (double) totalEstimate : 1.0;
	return handle(r);
}

SR_FN(jlong, index_NativeTernaryIndex, estimateSize)(JNIEnv*, jobject, jlong h) { return estimateOf(h); }
SR_FN(jlong, index_NativeTernaryIndex, size)(JNIEnv*, jobject, jlong h, jlong ts) { return sizeOf(h, ts); }

SR_FN(void, index_NativeTernaryIndex, compactInternal)(JNIEnv* env, jobject, jlong h, jobject listener) {
	compact(env, ptr<Index>(h)->db->kernel, listener);
}

SR_FN(void, index_NativeTernaryIndex, flushInternal)(JNIEnv*, jobject, jlong h) { saveIfDirty(ptr<Index>(h)->db->kernel); }

SR_FN(void, index_NativeTernaryIndex, directVacuumInternal)(JNIEnv*, jobject, jlong h, jlong, jlong) {
	Index* idx = ptr<Index>(h);
	{
		std::unique_lock<std::shared_mutex> lock(idx->db->kernel->mu);
		vacuumDatabase(idx->db);
	}
	saveIfDirty(idx->db->kernel);
}

SR_FN(jlong, index_NativeTernaryIndex, newDumpInternal)(JNIEnv*, jobject, jlong h, jlong) {
	Dump* d = new Dump();
	d->idx = ptr<Index>(h);
	return handle(d);
}

SR_FN(void, index_NativeTernaryIndexDumpReader, nativeDispose)(JNIEnv*, jobject, jlong h) { delete ptr<Dump>(h); }

/* per quad: x, y, z, context, the lineage length (16) and the lineage: the begin timestamp of the
   newest version and 1 when that version is a delete */
SR_FN(jint, index_NativeTernaryIndexDumpReader, readBlock)(JNIEnv* env, jobject, jlong h, jint maxEntries, jobject theBuffer) {
	Dump* d = ptr<Dump>(h);
	char* out = (char*) env->GetDirectBufferAddress(theBuffer);
	jlong cap = env->GetDirectBufferCapacity(theBuffer);
	const int row = 32 + 4 + 16;
	Database* db = d->idx->db;
	std::shared_lock<std::shared_mutex> lock(db->kernel->mu);
	auto it = d->positioned ? d->idx->keys.upper_bound(d->cur) : d->idx->keys.begin();
	int n = 0;
	for (; it != d->idx->keys.end() && n < maxEntries && (jlong) (n + 1) * row <= cap; ++it) {
		d->cur = *it;
		d->positioned = true;
		K4 q = keyToQuad(d->idx, *it);
		auto v = db->quads.find(q);
		if (v == db->quads.end() || v->second.empty()) continue;
		char* p = out + (size_t) n * row;
		memcpy(p, q.data(), 32);
		int32_t len = 16;
		memcpy(p + 32, &len, 4);
		i64 lineage[2] = {v->second.back().ts, v->second.back().del ? 1 : 0};
		memcpy(p + 36, lineage, 16);
		n++;
	}
	return n * row;
}

/* ---------------------------------------------------------------- count indexes */

SR_FN(jlong, index_NativeAggregateIndex, estimateSize)(JNIEnv*, jclass, jlong h) { return estimateOf(h); }

SR_FN(void, index_NativeAggregateIndex, compactInternal)(JNIEnv* env, jclass, jlong h, jobject listener) {
	compact(env, ptr<Index>(h)->db->kernel, listener);
}

SR_FN(jlong, index_NativeAggregateIndex, vacuumInternal)(JNIEnv*, jclass, jlong h) {
	CountVacuum* v = new CountVacuum();
	v->idx = ptr<Index>(h);
	return handle(v);
}

SR_FN(void, index_NativeAggregateIndex, flushInternal)(JNIEnv*, jclass, jlong h) { saveIfDirty(ptr<Index>(h)->db->kernel); }

SR_FN(void, index_DirectCountVacuumer, vacuumInternal__J)(JNIEnv*, jobject, jlong h) {
	CountVacuum* v = ptr<CountVacuum>(h);
	std::unique_lock<std::shared_mutex> lock(v->idx->db->kernel->mu);
	vacuumIndex(v->idx, -1, &v->more, &v->resume, &v->started);
}

SR_FN(void, index_DirectCountVacuumer, vacuumInternal__JJ)(JNIEnv*, jobject, jlong h, jlong rows) {
	CountVacuum* v = ptr<CountVacuum>(h);
	std::unique_lock<std::shared_mutex> lock(v->idx->db->kernel->mu);
	vacuumIndex(v->idx, rows, &v->more, &v->resume, &v->started);
}

SR_FN(jboolean, index_DirectCountVacuumer, hasMoreRows)(JNIEnv*, jobject, jlong h) { return ptr<CountVacuum>(h)->more; }

SR_FN(void, index_DirectCountVacuumer, disposeInternal)(JNIEnv*, jobject, jlong h) { delete ptr<CountVacuum>(h); }

SR_FN(jboolean, index_NativeBinaryIndex, contains)(JNIEnv*, jobject, jlong h, jlong ts, jlong x, jlong y, jlong c) { return countOf(h, ts, x, y, c) > 0; }
SR_FN(jlong, index_NativeBinaryIndex, count)(JNIEnv*, jobject, jlong h, jlong ts, jlong x, jlong y, jlong c) { return countOf(h, ts, x, y, c); }
SR_FN(jlong, index_NativeBinaryIndex, newReaderInternal__JJJ)(JNIEnv*, jobject, jlong h, jlong ts, jlong) {
	return handle(countReader(h, ts, false, 0, 0, 0, false, 0, 0, 0));
}
SR_FN(jlong, index_NativeBinaryIndex, newHeadReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong ex, jlong ey, jlong ec) {
	return handle(countReader(h, ts, false, 0, 0, 0, true, ex, ey, ec));
}
SR_FN(jlong, index_NativeBinaryIndex, newTailReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sx, jlong sy, jlong sc) {
	return handle(countReader(h, ts, true, sx, sy, sc, false, 0, 0, 0));
}
SR_FN(jlong, index_NativeBinaryIndex, newReaderInternal__JJJJJJJJJ)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sx, jlong sy, jlong sc, jlong ex, jlong ey, jlong ec) {
	return handle(countReader(h, ts, true, sx, sy, sc, true, ex, ey, ec));
}
SR_FN(jlong, index_NativeBinaryIndex, size)(JNIEnv*, jobject, jlong h, jlong ts) { return sizeOf(h, ts); }

SR_FN(jboolean, index_NativeUnaryIndex, contains)(JNIEnv*, jobject, jlong h, jlong ts, jlong x, jlong c) { return countOf(h, ts, x, 0, c) > 0; }
SR_FN(jlong, index_NativeUnaryIndex, count)(JNIEnv*, jobject, jlong h, jlong ts, jlong x, jlong c) { return countOf(h, ts, x, 0, c); }
SR_FN(jlong, index_NativeUnaryIndex, newReaderInternal__JJJ)(JNIEnv*, jobject, jlong h, jlong ts, jlong) {
	return handle(countReader(h, ts, false, 0, 0, 0, false, 0, 0, 0));
}
SR_FN(jlong, index_NativeUnaryIndex, newHeadReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong ex, jlong ec) {
	return handle(countReader(h, ts, false, 0, 0, 0, true, ex, 0, ec));
}
SR_FN(jlong, index_NativeUnaryIndex, newTailReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sx, jlong sc) {
	return handle(countReader(h, ts, true, sx, 0, sc, false, 0, 0, 0));
}
SR_FN(jlong, index_NativeUnaryIndex, newReaderInternal__JJJJJJJ)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sx, jlong sc, jlong ex, jlong ec) {
	return handle(countReader(h, ts, true, sx, 0, sc, true, ex, 0, ec));
}
SR_FN(jlong, index_NativeUnaryIndex, size)(JNIEnv*, jobject, jlong h, jlong ts) { return sizeOf(h, ts); }

SR_FN(jboolean, index_NativeContextIndex, contains)(JNIEnv*, jobject, jlong h, jlong ts, jlong c) { return countOf(h, ts, 0, 0, c) > 0; }
SR_FN(jlong, index_NativeContextIndex, count)(JNIEnv*, jobject, jlong h, jlong ts, jlong c) { return countOf(h, ts, 0, 0, c); }
SR_FN(jlong, index_NativeContextIndex, newReaderInternal__JJJ)(JNIEnv*, jobject, jlong h, jlong ts, jlong) {
	return handle(countReader(h, ts, false, 0, 0, 0, false, 0, 0, 0));
}
SR_FN(jlong, index_NativeContextIndex, newHeadReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong ec) {
	return handle(countReader(h, ts, false, 0, 0, 0, true, 0, 0, ec));
}
SR_FN(jlong, index_NativeContextIndex, newTailReader)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sc) {
	return handle(countReader(h, ts, true, 0, 0, sc, false, 0, 0, 0));
}
SR_FN(jlong, index_NativeContextIndex, newReaderInternal__JJJJJ)(JNIEnv*, jobject, jlong h, jlong ts, jlong, jlong sc, jlong ec) {
	return handle(countReader(h, ts, true, 0, 0, sc, true, 0, 0, ec));
}
SR_FN(jlong, index_NativeContextIndex, size)(JNIEnv*, jobject, jlong h, jlong ts) { return sizeOf(h, ts); }

/* ---------------------------------------------------------------- block readers */

SR_FN(void, index_NativeReader, dispose)(JNIEnv*, jobject, jlong h) { delete ptr<Reader>(h); }

#define SR_READ_BLOCK(cls)                                                                      \
	SR_FN(jint, index_##cls, readBlock)(JNIEnv*, jobject, jlong h, jlong buffer, jint n) {     \
		Reader* r = ptr<Reader>(h);                                                           \
		int count = readRecords(r, reinterpret_cast<i64*>(buffer), n);                        \
		return count * elementLongs(r->idx) * 8;                                              \
	}                                                                                         \
	SR_FN(void, index_##cls, resetToFirst)(JNIEnv*, jobject, jlong h) { resetFirst(ptr<Reader>(h)); }

SR_READ_BLOCK(DirectTernaryReader)
SR_READ_BLOCK(DirectBinaryReader)
SR_READ_BLOCK(DirectUnaryReader)
SR_READ_BLOCK(DirectContextReader)

SR_FN(void, index_DirectTernaryReader, resetTo)(JNIEnv*, jobject, jlong h, jlong x, jlong y, jlong z, jlong c) {
	Reader* r = ptr<Reader>(h);
	resetFirst(r);
	seek(r, quadToKey(r->idx, K4{x, y, z, c}));
}

SR_FN(void, index_DirectTernaryReader, seekTo)(JNIEnv*, jobject, jlong h, jlong x, jlong y, jlong z, jlong c) {
	Reader* r = ptr<Reader>(h);
	seek(r, quadToKey(r->idx, K4{x, y, z, c}));
}

SR_FN(void, index_DirectBinaryReader, resetTo)(JNIEnv*, jobject, jlong h, jlong x, jlong y, jlong c) {
	Reader* r = ptr<Reader>(h);
	resetFirst(r);
	seek(r, countTupleToKey(r->idx, x, y, c));
}

SR_FN(void, index_DirectBinaryReader, seekTo)(JNIEnv*, jobject, jlong h, jlong x, jlong y, jlong c) {
	Reader* r = ptr<Reader>(h);
	seek(r, countTupleToKey(r->idx, x, y, c));
}

SR_FN(void, index_DirectUnaryReader, resetTo)(JNIEnv*, jobject, jlong h, jlong x, jlong c) {
	Reader* r = ptr<Reader>(h);
	resetFirst(r);
	seek(r, countTupleToKey(r->idx, x, 0, c));
}

SR_FN(void, index_DirectUnaryReader, seekTo)(JNIEnv*, jobject, jlong h, jlong x, jlong c) {
	Reader* r = ptr<Reader>(h);
	seek(r, countTupleToKey(r->idx, x, 0, c));
}

SR_FN(void, index_DirectContextReader, resetTo)(JNIEnv*, jobject, jlong h, jlong c) {
	Reader* r = ptr<Reader>(h);
	resetFirst(r);
	seek(r, countTupleToKey(r->idx, 0, 0, c));
}

SR_FN(void, index_DirectContextReader, seekTo)(JNIEnv*, jobject, jlong h, jlong c) {
	Reader* r = ptr<Reader>(h);
	seek(r, countTupleToKey(r->idx, 0, 0, c));
}

/* ---------------------------------------------------------------- pipelines */

SR_FN(void, index_NativePipelineWriter, disposeInternal)(JNIEnv*, jobject, jlong h) { delete ptr<Pipeline>(h); }

SR_FN(jlong, index_NativePipelineWriter, terminate)(JNIEnv*, jobject, jlong h) { return ptr<Pipeline>(h)->changes; }

SR_FN(jlong, index_NativePipelineWriter, openPipeBuilder)(JNIEnv*, jobject, jlong h) {
	PipeBuilder* b = new PipeBuilder();
	b->pipeline = ptr<Pipeline>(h);
	b->buffer.assign((size_t) PIPE_QUADS * 4, 0);
	return handle(b);
}

SR_FN(jobject, index_NativePipelineBuilder, getQuadBuffer)(JNIEnv* env, jclass, jlong h) {
	PipeBuilder* b = ptr<PipeBuilder>(h);
	return env->NewDirectByteBuffer(b->buffer.data(), (jlong) b->buffer.size() * 8);
}

SR_FN(void, index_NativePipelineBuilder, disposeInternal)(JNIEnv*, jobject, jlong h) { delete ptr<PipeBuilder>(h); }

SR_FN(void, index_NativePipelineBuilder, submitInternal)(JNIEnv* env, jobject, jlong h, jint n) {
	PipeBuilder* b = ptr<PipeBuilder>(h);
	Pipeline* p = b->pipeline;
	if (n < 0 || n > PIPE_QUADS) {
		throwIO(env, "Invalid number of quads " + std::to_string(n));
		return;
	}
	if (p->db->dropped) {
		throwIO(env, "The database " + p->db->name + " was dropped");
		return;
	}
	std::unique_lock<std::shared_mutex> lock(p->db->kernel->mu);
	// with conflict checking forced, a quad another transaction wrote and did not commit before
	// this one began aborts the write, before any quad of the batch is applied
	if (p->db->opts.forceWriteConflict) {
		for (int i = 0; i < n; i++) {
			const i64* q = b->buffer.data() + (size_t) i * 4;
			if (writeConflict(p->db, K4{q[0], q[1], q[2], q[3]}, p->ts)) {
				throwJava(env, "com/selrobex/mvcc/api/WriteConflictException",
				          "Transaction " + std::to_string(p->ts) + " conflicts with another transaction on a quad of " + p->db->name);
				return;
			}
		}
	}
	for (int i = 0; i < n; i++) {
		const i64* q = b->buffer.data() + (size_t) i * 4;
		if (applyQuad(p->db, K4{q[0], q[1], q[2], q[3]}, p->ts, p->del, true)) p->changes++;
	}
}
