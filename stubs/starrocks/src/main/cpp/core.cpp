/*
 * Stand-in for the native storage library "Starrocks": the storage model (kernel, transaction
 * records, column families, versioned quad indexes, count indexes) and its persistence.
 */
#include "starrocks.h"

#include <algorithm>
#include <cerrno>
#include <climits>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <sys/stat.h>
#include <unistd.h>

namespace sr {

/* ---------------------------------------------------------------- orders */

namespace {

struct TernaryDef { int ordinal; int perm[4]; };
// C first: CSPO CSOP CPSO CPOS COSP COPS; C last: SPOC SOPC PSOC POSC OSPC OPSC
const TernaryDef TERNARY_DEFS[12] = {
	{31, {3, 0, 1, 2}}, {32, {3, 0, 2, 1}}, {33, {3, 1, 0, 2}}, {34, {3, 1, 2, 0}},
	{35, {3, 2, 0, 1}}, {36, {3, 2, 1, 0}}, {37, {0, 1, 2, 3}}, {38, {0, 2, 1, 3}},
	{39, {1, 0, 2, 3}}, {310, {1, 2, 0, 3}}, {311, {2, 0, 1, 3}}, {312, {2, 1, 0, 3}}};

// x and y are the quad fields the Java selector takes; mode is the Java comparator:
// 0 context-x-y, 1 context-y-x, 2 x-y-context, 3 y-x-context
struct BinaryDef { int ordinal; int fx; int fy; int mode; };
const BinaryDef BINARY_DEFS[12] = {
	{21, 0, 1, 0}, {22, 1, 0, 1}, {23, 1, 2, 0}, {24, 2, 1, 1}, {25, 2, 0, 0}, {26, 0, 2, 1},
	{27, 0, 1, 2}, {28, 1, 0, 3}, {29, 1, 2, 2}, {210, 2, 1, 3}, {211, 2, 0, 2}, {212, 0, 2, 3}};

struct UnaryDef { int ordinal; int fx; bool contextFirst; };
const UnaryDef UNARY_DEFS[6] = {{11, 0, true}, {12, 1, true}, {13, 2, true}, {14, 0, false}, {15, 1, false}, {16, 2, false}};

const BinaryDef* binaryDef(int ordinal) {
	for (const BinaryDef& d : BINARY_DEFS) if (d.ordinal == ordinal) return &d;
	return nullptr;
}

const UnaryDef* unaryDef(int ordinal) {
	for (const UnaryDef& d : UNARY_DEFS) if (d.ordinal == ordinal) return &d;
	return nullptr;
}

const char* const CF_SUFFIXES[8] = {"dict", "value", "charset", "propset", "objset", "stattx", "eqtx", "eqindex"};

} // namespace

const int ALL_TERNARY[12] = {31, 32, 33, 34, 35, 36, 37, 38, 39, 310, 311, 312};
const int ALL_BINARY[12] = {21, 22, 23, 24, 25, 26, 27, 28, 29, 210, 211, 212};
const int ALL_UNARY[6] = {11, 12, 13, 14, 15, 16};

const int* ternaryPerm(int ordinal) {
	for (const TernaryDef& d : TERNARY_DEFS) if (d.ordinal == ordinal) return d.perm;
	return nullptr;
}

bool isBinaryOrdinal(int ordinal) { return binaryDef(ordinal) != nullptr; }
bool isUnaryOrdinal(int ordinal) { return unaryDef(ordinal) != nullptr; }

K4 quadToKey(const Index* idx, const K4& quad) {
	const int* p = ternaryPerm(idx->ordinal);
	return K4{quad[p[0]], quad[p[1]], quad[p[2]], quad[p[3]]};
}

K4 keyToQuad(const Index* idx, const K4& key) {
	const int* p = ternaryPerm(idx->ordinal);
	K4 q{0, 0, 0, 0};
	for (int i = 0; i < 4; i++) q[p[i]] = key[i];
	return q;
}

K4 countTupleToKey(const Index* idx, i64 x, i64 y, i64 c) {
	if (idx->kind == KIND_BINARY) {
		switch (binaryDef(idx->ordinal)->mode) {
			case 0: return K4{c, x, y, 0};
			case 1: return K4{c, y, x, 0};
			case 2: return K4{x, y, c, 0};
			default: return K4{y, x, c, 0};
		}
	}
	if (idx->kind == KIND_UNARY) {
		return unaryDef(idx->ordinal)->contextFirst ? K4{c, x, 0, 0} : K4{x, c, 0, 0};
	}
	return K4{c, 0, 0, 0};
}

void keyToCountTuple(const Index* idx, const K4& k, i64* x, i64* y, i64* c) {
	*x = 0; *y = 0; *c = 0;
	if (idx->kind == KIND_BINARY) {
		switch (binaryDef(idx->ordinal)->mode) {
			case 0: *c = k[0]; *x = k[1]; *y = k[2]; break;
			case 1: *c = k[0]; *y = k[1]; *x = k[2]; break;
			case 2: *x = k[0]; *y = k[1]; *c = k[2]; break;
			default: *y = k[0]; *x = k[1]; *c = k[2]; break;
		}
	} else if (idx->kind == KIND_UNARY) {
		if (unaryDef(idx->ordinal)->contextFirst) { *c = k[0]; *x = k[1]; }
		else { *x = k[0]; *c = k[1]; }
	} else {
		*c = k[0];
	}
}

K4 quadToCountKey(const Index* idx, const K4& q) {
	if (idx->kind == KIND_BINARY) {
		const BinaryDef* d = binaryDef(idx->ordinal);
		return countTupleToKey(idx, q[d->fx], q[d->fy], q[3]);
	}
	if (idx->kind == KIND_UNARY) {
		return countTupleToKey(idx, q[unaryDef(idx->ordinal)->fx], 0, q[3]);
	}
	return countTupleToKey(idx, 0, 0, q[3]);
}

/* ---------------------------------------------------------------- visibility */

/* whether a reader sees the version a writer wrote, following the reader's isolation level (as
   recorded; snapshot isolation for a timestamp of no recorded transaction); the rank orders the
   visible versions, newest last */
bool versionVisibleAs(Kernel* k, i64 writer, i64 readTs, int iso, i64* rank) {
	if (writer == readTs) {
		*rank = LLONG_MAX;
		return true;
	}
	auto it = k->txns.find(writer);
	if (it == k->txns.end()) {
		// data written outside a recorded transaction counts as committed at its timestamp
		*rank = writer;
		return writer < readTs;
	}
	const TxnRec& t = it->second;
	switch (iso) {
		case 0: // read uncommitted
			if (t.state == TX_ROLLEDBACK) return false;
			*rank = t.state == TX_COMMITTED ? t.commit : t.begin;
			return true;
		case 1: // read committed
			*rank = t.commit;
			return t.state == TX_COMMITTED;
		default: // snapshot isolation
			*rank = t.commit;
			return t.state == TX_COMMITTED && t.commit < readTs;
	}
}

bool versionVisible(Kernel* k, i64 writer, i64 readTs, i64* rank) {
	auto r = k->txns.find(readTs);
	return versionVisibleAs(k, writer, readTs, r == k->txns.end() ? 2 : r->second.iso, rank);
}

bool quadPresent(Kernel* k, const std::vector<Version>& versions, i64 readTs) {
	bool found = false, present = false;
	i64 best = LLONG_MIN;
	for (const Version& v : versions) {
		i64 rank;
		if (versionVisible(k, v.ts, readTs, &rank) && (!found || rank >= best)) {
			found = true;
			best = rank;
			present = !v.del;
		}
	}
	return present;
}

i64 visibleCount(Kernel* k, const std::vector<Delta>& deltas, i64 readTs) {
	i64 sum = 0, rank;
	for (const Delta& d : deltas) {
		if (versionVisible(k, d.ts, readTs, &rank)) sum += d.delta;
	}
	return sum;
}

/* ---------------------------------------------------------------- databases */

namespace {

ColumnFamily* newColumnFamily(Kernel* k, Database* db, const std::string& suffix, int id) {
	ColumnFamily* cf = new ColumnFamily();
	cf->id = id > 0 ? id : k->nextCfId++;
	if (cf->id >= k->nextCfId) k->nextCfId = cf->id + 1;
	cf->suffix = suffix;
	cf->name = db->name + "." + suffix + "_" + std::to_string(db->createTs);
	cf->db = db;
	k->cfs[cf->id] = cf;
	return cf;
}

Index* newIndex(Database* db, int kind, int ordinal) {
	Index* idx = new Index();
	idx->db = db;
	idx->kind = kind;
	idx->ordinal = ordinal;
	return idx;
}

void freeDatabase(Database* db) {
	for (auto& e : db->ternary) delete e.second;
	for (auto& e : db->binary) delete e.second;
	for (auto& e : db->unary) delete e.second;
	delete db->context;
	delete db;
}

Database* newDatabase(Kernel* k, const std::string& name, i64 ts, const DbOptions* opts, const int* cfIds) {
	Database* db = new Database();
	db->kernel = k;
	db->name = name;
	db->createTs = ts;
	if (opts) db->opts = *opts;
	for (int i = 0; i < 8; i++) db->cfs[i] = newColumnFamily(k, db, CF_SUFFIXES[i], cfIds ? cfIds[i] : 0);
	// the count indexes the options store are kept up to date; the context counts always are
	for (int o : storedBinary(db)) db->binary[o] = newIndex(db, KIND_BINARY, o);
	for (int o : storedUnary(db)) db->unary[o] = newIndex(db, KIND_UNARY, o);
	db->context = newIndex(db, KIND_CONTEXT, 0);
	for (int o : storedTernary(db)) db->ternary[o] = newIndex(db, KIND_TERNARY, o);
	return db;
}

} // namespace

std::vector<int> storedTernary(Database* db) {
	if (db->opts.ternary.empty()) return std::vector<int>(ALL_TERNARY, ALL_TERNARY + 12);
	return db->opts.ternary;
}

std::vector<int> storedBinary(Database* db) {
	if (db->opts.ternary.empty()) return std::vector<int>(ALL_BINARY, ALL_BINARY + 12);
	return db->opts.binary;
}

std::vector<int> storedUnary(Database* db) {
	if (db->opts.ternary.empty()) return std::vector<int>(ALL_UNARY, ALL_UNARY + 6);
	return db->opts.unary;
}

bool storesContext(Database* db) {
	return db->opts.ternary.empty() || db->opts.context;
}

Database* createDatabase(Kernel* k, const std::string& name, i64 ts, const DbOptions* opts) {
	Database* db = newDatabase(k, name, ts, opts, nullptr);
	k->dbs.push_back(db);
	k->dirty = true;
	return db;
}

void dropDatabase(Kernel* k, Database* db) {
	if (db->dropped) return;
	db->dropped = true;
	k->dbs.erase(std::remove(k->dbs.begin(), k->dbs.end(), db), k->dbs.end());
	// the handles stay valid until the kernel closes; only the data goes
	for (ColumnFamily* cf : db->cfs) cf->kv.clear();
	db->quads.clear();
	for (auto& e : db->ternary) e.second->keys.clear();
	for (auto& e : db->binary) e.second->counts.clear();
	for (auto& e : db->unary) e.second->counts.clear();
	db->context->counts.clear();
	k->graveyard.push_back(db);
	k->dirty = true;
}

void renameDatabase(Kernel* k, Database* db, const std::string& name) {
	db->name = name;
	for (ColumnFamily* cf : db->cfs) cf->name = name + "." + cf->suffix + "_" + std::to_string(db->createTs);
	k->dirty = true;
}

Index* ternaryIndex(Database* db, int ordinal) {
	auto it = db->ternary.find(ordinal);
	if (it != db->ternary.end()) return it->second;
	if (!ternaryPerm(ordinal)) return nullptr;
	// an order the database does not store yet is built from the quads
	Index* idx = newIndex(db, KIND_TERNARY, ordinal);
	for (auto& e : db->quads) idx->keys.insert(quadToKey(idx, e.first));
	db->ternary[ordinal] = idx;
	return idx;
}

Index* countIndex(Database* db, int kind, int ordinal) {
	if (kind == KIND_CONTEXT) return db->context;
	std::map<int, Index*>& m = kind == KIND_BINARY ? db->binary : db->unary;
	auto it = m.find(ordinal);
	return it == m.end() ? nullptr : it->second;
}

ColumnFamily* indexColumnFamily(Index* idx) {
	if (!idx->cf) {
		Kernel* k = idx->db->kernel;
		std::string suffix = (idx->kind == KIND_TERNARY ? "t" : idx->kind == KIND_BINARY ? "b" : idx->kind == KIND_UNARY ? "u" : "c") + std::to_string(idx->ordinal);
		ColumnFamily* cf = newColumnFamily(k, idx->db, suffix, 0);
		cf->index = idx;
		idx->cf = cf;
	}
	return idx->cf;
}

/* ---------------------------------------------------------------- writes */

void addCountDelta(Index* idx, const K4& key, i64 ts, i64 delta) {
	std::vector<Delta>& d = idx->counts[key];
	if (!d.empty() && d.back().ts == ts) d.back().delta += delta;
	else d.push_back(Delta{ts, delta});
}

bool writeConflict(Database* db, const K4& quad, i64 ts) {
	auto it = db->quads.find(quad);
	if (it == db->quads.end()) return false;
	for (const Version& v : it->second) {
		if (v.ts == ts) continue;
		auto t = db->kernel->txns.find(v.ts);
		if (t == db->kernel->txns.end()) continue;
		if (t->second.state == TX_ACTIVE || (t->second.state == TX_COMMITTED && t->second.commit > ts)) return true;
	}
	return false;
}

bool applyQuad(Database* db, const K4& quad, i64 ts, bool del, bool updateCounts) {
	Kernel* k = db->kernel;
	auto it = db->quads.find(quad);
	bool present = it != db->quads.end() && quadPresent(k, it->second, ts);
	if (del ? !present : present) return false;
	if (it == db->quads.end()) {
		it = db->quads.emplace(quad, std::vector<Version>()).first;
		for (auto& e : db->ternary) e.second->keys.insert(quadToKey(e.second, quad));
	}
	it->second.push_back(Version{ts, del});
	if (updateCounts) {
		i64 delta = del ? -1 : 1;
		for (auto& e : db->binary) addCountDelta(e.second, quadToCountKey(e.second, quad), ts, delta);
		for (auto& e : db->unary) addCountDelta(e.second, quadToCountKey(e.second, quad), ts, delta);
		addCountDelta(db->context, quadToCountKey(db->context, quad), ts, delta);
	}
	k->dirty = true;
	return true;
}

/* ---------------------------------------------------------------- maintenance */

namespace {

i64 oldestActive(Kernel* k) {
	for (auto& e : k->txns) if (e.second.state == TX_ACTIVE) return e.first;
	return LLONG_MAX;
}

// drops versions of rolled back transactions and folds the committed history that no active
// transaction can tell apart into its newest version
bool vacuumVersions(Kernel* k, std::vector<Version>& v, i64 horizon) {
	std::vector<Version> kept;
	i64 bestRank = LLONG_MIN;
	int best = -1;
	for (size_t i = 0; i < v.size(); i++) {
		auto it = k->txns.find(v[i].ts);
		if (it != k->txns.end() && it->second.state == TX_ROLLEDBACK) continue;
		i64 rank;
		bool old = versionVisibleAs(k, v[i].ts, horizon, 2, &rank) && rank != LLONG_MAX;
		if (!old) { kept.push_back(v[i]); continue; }
		if (best < 0 || rank >= bestRank) { best = (int) i; bestRank = rank; }
	}
	if (best >= 0 && !v[best].del) kept.insert(kept.begin(), v[best]);
	v.swap(kept);
	return v.empty();
}

bool vacuumDeltas(Kernel* k, std::vector<Delta>& d, i64 horizon) {
	std::vector<Delta> kept;
	i64 folded = 0, foldedTs = LLONG_MIN;
	bool any = false;
	for (const Delta& x : d) {
		auto it = k->txns.find(x.ts);
		if (it != k->txns.end() && it->second.state == TX_ROLLEDBACK) continue;
		i64 rank;
		if (versionVisibleAs(k, x.ts, horizon, 2, &rank) && rank != LLONG_MAX) {
			folded += x.delta;
			foldedTs = std::max(foldedTs, x.ts);
			any = true;
		} else {
			kept.push_back(x);
		}
	}
	if (any && folded != 0) kept.insert(kept.begin(), Delta{foldedTs, folded});
	d.swap(kept);
	return d.empty();
}

} // namespace

i64 vacuumDatabase(Database* db) {
	Kernel* k = db->kernel;
	i64 horizon = oldestActive(k);
	i64 removed = 0;
	for (auto it = db->quads.begin(); it != db->quads.end();) {
		if (vacuumVersions(k, it->second, horizon)) {
			for (auto& e : db->ternary) e.second->keys.erase(quadToKey(e.second, it->first));
			it = db->quads.erase(it);
			removed++;
		} else {
			++it;
		}
	}
	k->dirty = true;
	return removed;
}

i64 vacuumIndex(Index* idx, i64 maxRows, bool* more, K4* resume, bool* started) {
	Kernel* k = idx->db->kernel;
	i64 horizon = oldestActive(k);
	i64 rows = 0;
	auto it = *started ? idx->counts.lower_bound(*resume) : idx->counts.begin();
	*started = true;
	while (it != idx->counts.end() && (maxRows < 0 || rows < maxRows)) {
		if (vacuumDeltas(k, it->second, horizon)) it = idx->counts.erase(it);
		else ++it;
		rows++;
	}
	*more = it != idx->counts.end();
	if (*more) *resume = it->first;
	k->dirty = true;
	return rows;
}

/* ---------------------------------------------------------------- persistence */

namespace {

const char MAGIC[8] = {'S', 'R', 'S', 'T', 'A', 'T', 'E', '2'};
const char* const STATE_FILE = "starrocks.state";

struct Out {
	std::string buf;
	void u8(uint8_t v) { buf.push_back((char) v); }
	void i64v(i64 v) { buf.append((const char*) &v, 8); }
	void i32(int32_t v) { buf.append((const char*) &v, 4); }
	void str(const std::string& s) { i64v((i64) s.size()); buf.append(s); }
	void key(const K4& k) { for (i64 v : k) i64v(v); }
};

struct In {
	const std::string& buf;
	size_t pos = 0;
	bool bad = false;
	explicit In(const std::string& b) : buf(b) {}
	bool need(size_t n) { if (pos + n > buf.size()) { bad = true; return false; } return true; }
	uint8_t u8() { if (!need(1)) return 0; return (uint8_t) buf[pos++]; }
	i64 i64v() { i64 v = 0; if (need(8)) { memcpy(&v, buf.data() + pos, 8); pos += 8; } return v; }
	int32_t i32() { int32_t v = 0; if (need(4)) { memcpy(&v, buf.data() + pos, 4); pos += 4; } return v; }
	std::string str() { i64 n = i64v(); if (n < 0 || !need((size_t) n)) return std::string(); std::string s = buf.substr(pos, (size_t) n); pos += (size_t) n; return s; }
	K4 key() { K4 k; for (int i = 0; i < 4; i++) k[i] = i64v(); return k; }
};

void writeIntList(Out& o, const std::vector<int>& v) {
	o.i32((int32_t) v.size());
	for (int x : v) o.i32(x);
}

std::vector<int> readIntList(In& in) {
	std::vector<int> v;
	int32_t n = in.i32();
	for (int32_t i = 0; i < n && !in.bad; i++) v.push_back(in.i32());
	return v;
}

/* each version of a quad changed its presence (writes that change nothing add no version), so
   the counts are the sum of one delta per version */
void rebuildCounts(Database* db) {
	for (auto& e : db->quads) {
		for (const Version& v : e.second) {
			i64 delta = v.del ? -1 : 1;
			for (auto& b : db->binary) addCountDelta(b.second, quadToCountKey(b.second, e.first), v.ts, delta);
			for (auto& u : db->unary) addCountDelta(u.second, quadToCountKey(u.second, e.first), v.ts, delta);
			addCountDelta(db->context, quadToCountKey(db->context, e.first), v.ts, delta);
		}
	}
}

std::string serialize(Kernel* k) {
	Out o;
	o.buf.append(MAGIC, 8);
	o.i32(k->nextCfId);
	o.i64v((i64) k->txns.size());
	for (auto& e : k->txns) {
		o.i64v(e.second.begin); o.i64v(e.second.commit);
		o.u8(e.second.iso); o.u8(e.second.state); o.u8(e.second.writable);
	}
	o.i32((int32_t) k->dbs.size());
	for (Database* db : k->dbs) {
		o.str(db->name);
		o.i64v(db->createTs);
		o.u8(db->valid ? 1 : 0);
		o.u8(db->opts.forceWriteConflict); o.u8(db->opts.walEnabled);
		o.i32(db->opts.compression); o.i64v(db->opts.dictBlockSize);
		writeIntList(o, db->opts.ternary); writeIntList(o, db->opts.binary); writeIntList(o, db->opts.unary);
		o.u8(db->opts.context);
		for (ColumnFamily* cf : db->cfs) {
			o.i32(cf->id);
			o.i64v((i64) cf->kv.size());
			for (auto& e : cf->kv) { o.str(e.first); o.str(e.second); }
		}
		o.i64v((i64) db->quads.size());
		for (auto& e : db->quads) {
			o.key(e.first);
			o.i32((int32_t) e.second.size());
			for (const Version& v : e.second) { o.i64v(v.ts); o.u8(v.del); }
		}
		// the counts are not written: every version is a real change, so they follow from the quads
	}
	return o.buf;
}

bool deserialize(Kernel* k, const std::string& data) {
	if (data.size() < 8 || memcmp(data.data(), MAGIC, 8) != 0) return false;
	In in(data);
	in.pos = 8;
	k->nextCfId = in.i32();
	i64 nt = in.i64v();
	for (i64 i = 0; i < nt && !in.bad; i++) {
		TxnRec t;
		t.begin = in.i64v(); t.commit = in.i64v();
		t.iso = in.u8(); t.state = in.u8(); t.writable = in.u8();
		// a transaction still active when the kernel stopped never committed
		if (t.state == TX_ACTIVE) t.state = TX_ROLLEDBACK;
		k->txns[t.begin] = t;
	}
	int32_t nd = in.i32();
	for (int32_t i = 0; i < nd && !in.bad; i++) {
		std::string name = in.str();
		i64 ts = in.i64v();
		bool valid = in.u8() != 0;
		DbOptions opts;
		opts.forceWriteConflict = in.u8() != 0; opts.walEnabled = in.u8() != 0;
		opts.compression = in.i32(); opts.dictBlockSize = in.i64v();
		opts.ternary = readIntList(in); opts.binary = readIntList(in); opts.unary = readIntList(in);
		opts.context = in.u8() != 0;
		int ids[8];
		std::vector<std::map<std::string, std::string>> kvs(8);
		for (int c = 0; c < 8 && !in.bad; c++) {
			ids[c] = in.i32();
			i64 n = in.i64v();
			for (i64 j = 0; j < n && !in.bad; j++) { std::string key = in.str(); kvs[c][key] = in.str(); }
		}
		if (in.bad) break;
		Database* db = newDatabase(k, name, ts, &opts, ids);
		db->valid = valid;
		for (int c = 0; c < 8; c++) db->cfs[c]->kv.swap(kvs[c]);
		i64 nq = in.i64v();
		for (i64 j = 0; j < nq && !in.bad; j++) {
			K4 q = in.key();
			int32_t nv = in.i32();
			std::vector<Version>& v = db->quads[q];
			for (int32_t x = 0; x < nv && !in.bad; x++) { i64 vts = in.i64v(); bool del = in.u8() != 0; v.push_back(Version{vts, del}); }
			for (auto& e : db->ternary) e.second->keys.insert(quadToKey(e.second, q));
		}
		rebuildCounts(db);
		k->dbs.push_back(db);
	}
	return !in.bad;
}

bool readFile(const std::string& p, std::string* out) {
	std::ifstream f(p, std::ios::binary);
	if (!f) return false;
	out->assign((std::istreambuf_iterator<char>(f)), std::istreambuf_iterator<char>());
	return true;
}

} // namespace

bool fileExists(const std::string& p) {
	struct stat st;
	return stat(p.c_str(), &st) == 0;
}

bool makeDirs(const std::string& dir) {
	if (dir.empty()) return true;
	std::string cur;
	size_t pos = 0;
	while (pos != std::string::npos) {
		pos = dir.find('/', pos + 1);
		cur = dir.substr(0, pos);
		if (!cur.empty() && mkdir(cur.c_str(), 0755) != 0 && errno != EEXIST) return false;
	}
	return true;
}

bool copyFile(const std::string& from, const std::string& to) {
	std::string data;
	if (!readFile(from, &data)) return false;
	std::string tmp = to + ".tmp";
	{
		std::ofstream f(tmp, std::ios::binary | std::ios::trunc);
		if (!f) return false;
		f.write(data.data(), (std::streamsize) data.size());
		if (!f) return false;
	}
	return rename(tmp.c_str(), to.c_str()) == 0;
}

bool saveKernel(Kernel* k, const std::string& dir, std::string* error) {
	std::lock_guard<std::mutex> guard(k->saveMu);
	std::string data;
	{
		std::shared_lock<std::shared_mutex> lock(k->mu);
		data = serialize(k);
		k->dirty = false;
	}
	if (!makeDirs(dir)) { if (error) *error = "cannot create directory " + dir; return false; }
	std::string path = dir + "/" + STATE_FILE;
	std::string tmp = path + ".tmp";
	FILE* f = fopen(tmp.c_str(), "wb");
	if (!f) { if (error) *error = "cannot write " + tmp + ": " + strerror(errno); k->dirty = true; return false; }
	bool ok = fwrite(data.data(), 1, data.size(), f) == data.size();
	ok = fflush(f) == 0 && ok;
	ok = fsync(fileno(f)) == 0 && ok;
	fclose(f);
	if (!ok || rename(tmp.c_str(), path.c_str()) != 0) { if (error) *error = "cannot write " + path; k->dirty = true; return false; }
	return true;
}

bool saveIfDirty(Kernel* k) {
	if (!k->dirty) return true;
	return saveKernel(k, k->dataDir, nullptr);
}

std::vector<std::string> kernelFiles(Kernel* k) {
	return std::vector<std::string>{k->dataDir + "/" + STATE_FILE};
}

Kernel* readKernelState(const std::string& file) {
	std::string data;
	Kernel* k = new Kernel();
	if (!readFile(file, &data) || !deserialize(k, data)) {
		freeKernelState(k);
		return nullptr;
	}
	return k;
}

void freeKernelState(Kernel* k) {
	for (Database* db : k->dbs) freeDatabase(db);
	for (auto& e : k->cfs) delete e.second;
	delete k;
}

void replaceDatabaseData(Database* live, Database* from) {
	for (int i = 0; i < 8; i++) live->cfs[i]->kv = from->cfs[i]->kv;
	live->quads = from->quads;
	for (auto& e : live->ternary) {
		e.second->keys.clear();
		for (auto& q : live->quads) e.second->keys.insert(quadToKey(e.second, q.first));
	}
	for (auto& e : live->binary) e.second->counts = from->binary[e.first]->counts;
	for (auto& e : live->unary) e.second->counts = from->unary[e.first]->counts;
	live->context->counts = from->context->counts;
	live->kernel->dirty = true;
}

Kernel* openKernel(KernelOptions* opts, std::string* error, bool* corrupt) {
	*corrupt = false;
	Kernel* k = new Kernel();
	k->opts = *opts;
	k->dataDir = opts->dataDir;
	if (!makeDirs(k->dataDir)) {
		*error = "Cannot create the data directory " + k->dataDir;
		delete k;
		return nullptr;
	}
	std::string path = k->dataDir + "/" + STATE_FILE;
	if (fileExists(path)) {
		std::string data;
		if (!readFile(path, &data) || !deserialize(k, data)) {
			*error = "Corrupted storage state " + path;
			*corrupt = true;
			for (Database* db : k->dbs) freeDatabase(db);
			for (auto& e : k->cfs) delete e.second;
			delete k;
			return nullptr;
		}
	}
	// the timestamps handed out before must all lie behind the one the timestamp generator
	// continues from
	auto mat = opts->values.find("setInitialMatTimestampInternal");
	if (mat != opts->values.end()) {
		i64 initial = atoll(mat->second.c_str()), newest = 0;
		for (auto& e : k->txns) newest = std::max(newest, std::max(e.second.begin, e.second.commit));
		if (newest > initial) {
			*error = "Cannot start due to inconsistent txn_blocks file. The timestamp generator has '" + std::to_string(initial) +
			         "' but the txn store has '" + std::to_string(newest) + "'";
			*corrupt = true;
			for (Database* db : k->dbs) freeDatabase(db);
			for (auto& e : k->cfs) delete e.second;
			delete k;
			return nullptr;
		}
	}
	return k;
}

void closeKernel(Kernel* k) {
	saveIfDirty(k);
	for (Database* db : k->dbs) freeDatabase(db);
	for (Database* db : k->graveyard) freeDatabase(db);
	for (auto& e : k->cfs) delete e.second;
	delete k;
}

} // namespace sr
