/*
 * Stand-in for the native storage library "Starrocks": entry points of the key-value column
 * families, the write batches (RocksDB's write batch layout), the SST file writers and their
 * import, the buffered column family readers and the statistics vacuum.
 */
#include "jni_util.h"

#include <algorithm>
#include <cstring>
#include <fstream>

using namespace sr;

namespace {

/* ---------------------------------------------------------------- column families */

ColumnFamily* cfOf(jlong h) { return ptr<ColumnFamily>(h); }

jbyteArray getValue(JNIEnv* env, ColumnFamily* cf, const std::string& key) {
	Kernel* k = cf->db->kernel;
	std::shared_lock<std::shared_mutex> lock(k->mu);
	auto it = cf->kv.find(key);
	if (it == cf->kv.end()) return nullptr;
	return toArray(env, it->second);
}

std::string bufferBytes(JNIEnv* env, jobject buffer, jint size) {
	if (buffer == nullptr || size <= 0) return std::string();
	const char* p = (const char*) env->GetDirectBufferAddress(buffer);
	if (p) return std::string(p, (size_t) size);
	// a heap buffer: read through its backing array
	jclass c = env->GetObjectClass(buffer);
	jmethodID array = env->GetMethodID(c, "array", "()[B");
	jmethodID offset = env->GetMethodID(c, "arrayOffset", "()I");
	if (!array || !offset) return std::string();
	jbyteArray a = (jbyteArray) env->CallObjectMethod(buffer, array);
	jint off = env->CallIntMethod(buffer, offset);
	if (env->ExceptionCheck() || !a) return std::string();
	std::string r((size_t) size, '\0');
	env->GetByteArrayRegion(a, off, size, (jbyte*) &r[0]);
	return r;
}

/* ---------------------------------------------------------------- write batches */

struct WriteBatch {
	std::vector<char> data;
};

const int DEFAULT_BATCH_CAPACITY = 4 * 1024 * 1024;

bool readVarint(const char* p, size_t n, size_t* pos, uint32_t* out) {
	uint32_t v = 0;
	for (int shift = 0; shift <= 28 && *pos < n; shift += 7) {
		uint8_t b = (uint8_t) p[(*pos)++];
		v |= (uint32_t) (b & 0x7f) << shift;
		if (!(b & 0x80)) { *out = v; return true; }
	}
	return false;
}

bool readSlice(const char* p, size_t n, size_t* pos, std::string* out) {
	uint32_t len;
	if (!readVarint(p, n, pos, &len) || *pos + len > n) return false;
	out->assign(p + *pos, len);
	*pos += len;
	return true;
}

/* applies the records of a RocksDB write batch: an 8-byte sequence and a 4-byte count, then per
   record a tag, the column family id (for the column family tags) and length-prefixed slices */
bool applyBatch(Kernel* k, const char* p, size_t n, std::string* error) {
	if (n < 12) return true;
	uint32_t count;
	memcpy(&count, p + 8, 4);
	size_t pos = 12;
	std::unique_lock<std::shared_mutex> lock(k->mu);
	for (uint32_t i = 0; i < count && pos < n; i++) {
		uint8_t tag = (uint8_t) p[pos++];
		uint32_t cfId = 0;
		bool withCf = tag == 0x4 || tag == 0x5 || tag == 0x8 || tag == 0xE;
		if (withCf && !readVarint(p, n, &pos, &cfId)) { *error = "Corrupted write batch"; return false; }
		std::string key, value;
		if (!readSlice(p, n, &pos, &key)) { *error = "Corrupted write batch"; return false; }
		if (tag == 0x1 || tag == 0x5 || tag == 0xE || tag == 0xF) {
			if (!readSlice(p, n, &pos, &value)) { *error = "Corrupted write batch"; return false; }
		} else if (tag != 0x0 && tag != 0x4 && tag != 0x7 && tag != 0x8) {
			*error = "Unsupported write batch record " + std::to_string(tag);
			return false;
		}
		auto it = k->cfs.find((int) cfId);
		if (it == k->cfs.end() || it->second->db->dropped) { *error = "Unknown column family " + std::to_string(cfId); return false; }
		std::map<std::string, std::string>& kv = it->second->kv;
		if (tag == 0x1 || tag == 0x5) kv[key] = value;
		else if (tag == 0xE || tag == 0xF) kv.erase(kv.lower_bound(key), kv.lower_bound(value));
		else kv.erase(key);
	}
	k->dirty = true;
	return true;
}

void writeBatch(JNIEnv* env, jlong theDb, jlong theBatch, jint written) {
	WriteBatch* b = ptr<WriteBatch>(theBatch);
	std::string error;
	size_t n = written < 0 ? 0 : std::min((size_t) written, b->data.size());
	if (!applyBatch(ptr<Kernel>(theDb), b->data.data(), n, &error)) throwIO(env, error);
}

jlong allocateBatch(jint capacity) {
	WriteBatch* b = new WriteBatch();
	b->data.assign(capacity > 0 ? (size_t) capacity : (size_t) DEFAULT_BATCH_CAPACITY, 0);
	return handle(b);
}

/* ---------------------------------------------------------------- SST files */

struct SstWriter {
	std::string path;
	ColumnFamily* cf;
	std::string data;
	bool finished = false;
};

const char SST_MAGIC[8] = {'S', 'R', 'S', 'S', 'T', 'V', '1', '\n'};

void putU32(std::string& s, uint32_t v) { s.append((const char*) &v, 4); }
void putI64(std::string& s, i64 v) { s.append((const char*) &v, 8); }

void addKV(SstWriter* w, const std::string& key, const std::string& value) {
	w->data.push_back('K');
	putU32(w->data, (uint32_t) key.size());
	w->data.append(key);
	putU32(w->data, (uint32_t) value.size());
	w->data.append(value);
}

void addIndexRecords(SstWriter* w, char type, const i64* p, int count, int width, i64 ts, bool transactional, bool del) {
	for (int i = 0; i < count; i++) {
		w->data.push_back(type);
		putI64(w->data, ts);
		w->data.push_back(transactional ? 1 : 0);
		w->data.push_back(del ? 1 : 0);
		for (int j = 0; j < 4; j++) putI64(w->data, j < width ? p[(size_t) i * width + j] : 0);
	}
}

bool importFile(Kernel* k, ColumnFamily* cf, const std::string& path, std::string* error) {
	std::ifstream f(path, std::ios::binary);
	if (!f) { *error = "Cannot read " + path; return false; }
	std::string d((std::istreambuf_iterator<char>(f)), std::istreambuf_iterator<char>());
	if (d.size() < 8 || memcmp(d.data(), SST_MAGIC, 8) != 0) { *error = "Not an SST file written by this library: " + path; return false; }
	std::unique_lock<std::shared_mutex> lock(k->mu);
	if (cf->db->dropped) { *error = "The database " + cf->db->name + " was dropped"; return false; }
	size_t pos = 8;
	auto u32 = [&](uint32_t* v) { if (pos + 4 > d.size()) return false; memcpy(v, d.data() + pos, 4); pos += 4; return true; };
	auto i64v = [&](i64* v) { if (pos + 8 > d.size()) return false; memcpy(v, d.data() + pos, 8); pos += 8; return true; };
	while (pos < d.size()) {
		char type = d[pos++];
		if (type == 'K') {
			uint32_t kl, vl;
			if (!u32(&kl) || pos + kl > d.size()) break;
			std::string key = d.substr(pos, kl);
			pos += kl;
			if (!u32(&vl) || pos + vl > d.size()) break;
			cf->kv[key] = d.substr(pos, vl);
			pos += vl;
			continue;
		}
		i64 ts;
		K4 v;
		if (!i64v(&ts) || pos + 2 > d.size()) break;
		bool transactional = d[pos++] != 0, del = d[pos++] != 0;
		bool ok = true;
		for (int j = 0; j < 4 && ok; j++) ok = i64v(&v[j]);
		if (!ok) break;
		Index* idx = cf->index;
		if (!idx) { *error = "The column family " + cf->name + " holds no index"; return false; }
		if (type == 'T') {
			applyQuad(idx->db, v, ts, del, transactional);
		} else if (type == 'B') {
			addCountDelta(idx, countTupleToKey(idx, v[0], v[1], v[2]), ts, del ? -v[3] : v[3]);
		} else if (type == 'U') {
			addCountDelta(idx, countTupleToKey(idx, v[0], 0, v[1]), ts, del ? -v[2] : v[2]);
		} else if (type == 'C') {
			addCountDelta(idx, countTupleToKey(idx, 0, 0, v[0]), ts, del ? -v[1] : v[1]);
		} else {
			*error = "Corrupted SST file " + path;
			return false;
		}
	}
	if (pos != d.size()) { *error = "Truncated SST file " + path; return false; }
	k->dirty = true;
	return true;
}

jlong createWriter(JNIEnv* env, jstring thePath, jlong theCf) {
	SstWriter* w = new SstWriter();
	w->path = str(env, thePath);
	w->cf = cfOf(theCf);
	w->data.assign(SST_MAGIC, 8);
	return handle(w);
}

void finishWriter(JNIEnv* env, jlong h) {
	SstWriter* w = ptr<SstWriter>(h);
	std::ofstream f(w->path, std::ios::binary | std::ios::trunc);
	f.write(w->data.data(), (std::streamsize) w->data.size());
	if (!f) {
		throwIO(env, "Cannot write " + w->path);
		return;
	}
	w->finished = true;
}

void flushIndexBuffer(SstWriter* w, const char* buffer, char type, int width, jlong ts, jint count, bool transactional, bool del) {
	addIndexRecords(w, type, reinterpret_cast<const i64*>(buffer), count, width, ts, transactional, del);
}

/* ---------------------------------------------------------------- buffered readers */

const jbyte STATUS_INITIAL = 0, STATUS_BUFFER_TOO_SMALL = 1, STATUS_FINISHED = 2;

struct CfIterator {
	ColumnFamily* cf;
	std::string prefix;
	bool positioned = false;
	std::string cur;   // the current entry when positioned
	bool valid = false;
};

void seekFirst(CfIterator* it) {
	std::shared_lock<std::shared_mutex> lock(it->cf->db->kernel->mu);
	auto e = it->cf->kv.lower_bound(it->prefix);
	it->positioned = true;
	it->valid = e != it->cf->kv.end() && e->first.compare(0, it->prefix.size(), it->prefix) == 0;
	if (it->valid) it->cur = e->first;
}

void advance(CfIterator* it) {
	if (!it->positioned) { seekFirst(it); return; }
	if (!it->valid) return;
	std::shared_lock<std::shared_mutex> lock(it->cf->db->kernel->mu);
	auto e = it->cf->kv.upper_bound(it->cur);
	it->valid = e != it->cf->kv.end() && e->first.compare(0, it->prefix.size(), it->prefix) == 0;
	if (it->valid) it->cur = e->first;
}

} // namespace

/* ---------------------------------------------------------------- NativeKVStore */

SR_FN(jlong, NativeKVStore, getRocksDBAddress)(JNIEnv*, jclass, jlong k) { return k; }

SR_FN(jstring, NativeKVStore, getCFName)(JNIEnv* env, jclass, jlong h) {
	ColumnFamily* cf = cfOf(h);
	std::shared_lock<std::shared_mutex> lock(cf->db->kernel->mu);
	return env->NewStringUTF(cf->name.c_str());
}

SR_FN(jint, NativeKVStore, getCFId)(JNIEnv*, jclass, jlong h) { return cfOf(h)->id; }

SR_FN(jlong, NativeKVStore, size)(JNIEnv*, jclass, jlong, jlong h, jboolean) {
	ColumnFamily* cf = cfOf(h);
	std::shared_lock<std::shared_mutex> lock(cf->db->kernel->mu);
	if (cf->index) return cf->index->kind == KIND_TERNARY ? (jlong) cf->index->keys.size() : (jlong) cf->index->counts.size();
	return (jlong) cf->kv.size();
}

SR_FN(void, NativeKVStore, flush)(JNIEnv*, jclass, jlong k, jlong) { saveIfDirty(ptr<Kernel>(k)); }

SR_FN(jbyteArray, NativeKVStore, multiGetLongBE)(JNIEnv* env, jobject, jlong, jlong h, jlongArray theKeys) {
	ColumnFamily* cf = cfOf(h);
	jsize n = env->GetArrayLength(theKeys);
	std::vector<jlong> keys((size_t) n);
	if (n > 0) env->GetLongArrayRegion(theKeys, 0, n, keys.data());
	std::string out;
	{
		std::shared_lock<std::shared_mutex> lock(cf->db->kernel->mu);
		for (jlong key : keys) {
			auto it = cf->kv.find(bigEndian(key));
			uint32_t len = it == cf->kv.end() ? 0 : (uint32_t) it->second.size();
			for (int s = 24; s >= 0; s -= 8) out.push_back((char) (len >> s));
			if (len) out.append(it->second);
		}
	}
	return toArray(env, out);
}

SR_FN(jbyteArray, NativeKVStore, getLong)(JNIEnv* env, jobject, jlong, jlong h, jlong key) {
	return getValue(env, cfOf(h), rawLong(key));
}

SR_FN(jbyteArray, NativeKVStore, getBB)(JNIEnv* env, jobject, jlong, jlong h, jobject key, jint size) {
	std::string k = bufferBytes(env, key, size);
	if (env->ExceptionCheck()) return nullptr;
	return getValue(env, cfOf(h), k);
}

SR_FN(jbyteArray, NativeKVStore, getBA)(JNIEnv* env, jobject, jlong, jlong h, jbyteArray key, jint size) {
	return getValue(env, cfOf(h), bytes(env, key, size));
}

SR_FN(void, NativeKVStore, put)(JNIEnv* env, jobject, jlong, jlong h, jbyteArray key, jint ks, jbyteArray value, jint vs) {
	ColumnFamily* cf = cfOf(h);
	std::string k = bytes(env, key, ks), v = bytes(env, value, vs);
	std::unique_lock<std::shared_mutex> lock(cf->db->kernel->mu);
	cf->kv[k] = v;
	cf->db->kernel->dirty = true;
}

SR_FN(jbyteArray, NativeKVStore, putIfAbsent)(JNIEnv* env, jobject, jlong, jlong h, jbyteArray key, jint ks, jbyteArray value, jint vs) {
	ColumnFamily* cf = cfOf(h);
	std::string k = bytes(env, key, ks), v = bytes(env, value, vs);
	std::string existing;
	{
		std::unique_lock<std::shared_mutex> lock(cf->db->kernel->mu);
		auto r = cf->kv.emplace(k, v);
		if (r.second) {
			cf->db->kernel->dirty = true;
			return nullptr;
		}
		existing = r.first->second;
	}
	return toArray(env, existing);
}

SR_FN(void, NativeKVStore, remove)(JNIEnv* env, jobject, jlong, jlong h, jbyteArray key, jint ks) {
	ColumnFamily* cf = cfOf(h);
	std::string k = bytes(env, key, ks);
	std::unique_lock<std::shared_mutex> lock(cf->db->kernel->mu);
	cf->kv.erase(k);
	cf->db->kernel->dirty = true;
}

SR_FN(void, NativeKVStore, importFiles)(JNIEnv* env, jobject, jlong h, jlong k, jstring thePath) {
	std::string error;
	if (!importFile(ptr<Kernel>(k), cfOf(h), str(env, thePath), &error)) throwIO(env, error);
}

SR_FN(void, NativeKVStore, cleanupBlockCache0)(JNIEnv*, jobject, jlong) {
	// no block cache: everything is in memory
}

/* ---------------------------------------------------------------- write batches */

SR_FN(jlong, batches_buffer_source_DirectMemoryBuffer, allocateWriteBatch)(JNIEnv*, jobject, jint capacity) { return allocateBatch(capacity); }
SR_FN(void, batches_buffer_source_DirectMemoryBuffer, releaseWriteBatch)(JNIEnv*, jobject, jlong h) { delete ptr<WriteBatch>(h); }
SR_FN(jobject, batches_buffer_source_DirectMemoryBuffer, getBuffer)(JNIEnv* env, jobject, jlong h) {
	WriteBatch* b = ptr<WriteBatch>(h);
	return env->NewDirectByteBuffer(b->data.data(), (jlong) b->data.size());
}
SR_FN(void, batches_buffer_source_DirectMemoryBuffer, writeBatch)(JNIEnv* env, jobject, jlong db, jlong h, jboolean, jint written) { writeBatch(env, db, h, written); }

SR_FN(jlong, batches_buffer_source_SystemMemoryBuffer, allocateWriteBatch)(JNIEnv*, jobject, jint capacity) { return allocateBatch(capacity); }
SR_FN(void, batches_buffer_source_SystemMemoryBuffer, releaseWriteBatch)(JNIEnv*, jobject, jlong h) { delete ptr<WriteBatch>(h); }
SR_FN(jint, batches_buffer_source_SystemMemoryBuffer, getCapacity)(JNIEnv*, jobject, jlong h) { return (jint) ptr<WriteBatch>(h)->data.size(); }
SR_FN(jlong, batches_buffer_source_SystemMemoryBuffer, getBufferAddress)(JNIEnv*, jobject, jlong h) { return (jlong) ptr<WriteBatch>(h)->data.data(); }
SR_FN(void, batches_buffer_source_SystemMemoryBuffer, writeBatch)(JNIEnv* env, jobject, jlong db, jlong h, jboolean, jint written) { writeBatch(env, db, h, written); }

/* a direct write of one or two records: the long key (in memory order, already big-endian) goes
   to the first column family, the byte key to the other */
SR_FN(void, batches_impl_BaseRocksBatch, writeRecords)(JNIEnv* env, jobject, jlong db, jlong cf, jlong key, jbyteArray value, jint vlen,
                                                      jlong otherCf, jbyteArray keyBytes, jint klen, jbyteArray valueBytes, jint vblen) {
	Kernel* k = ptr<Kernel>(db);
	std::string v1 = cf ? bytes(env, value, vlen) : std::string();
	std::string k2 = otherCf ? bytes(env, keyBytes, klen) : std::string();
	std::string v2 = otherCf ? bytes(env, valueBytes, vblen) : std::string();
	std::unique_lock<std::shared_mutex> lock(k->mu);
	if (cf) cfOf(cf)->kv[rawLong(key)] = v1;
	if (otherCf) cfOf(otherCf)->kv[k2] = v2;
	k->dirty = true;
}

/* reads theValueLength bytes at theOffset from the segment stored under theKeyOffset */
SR_FN(jboolean, batches_RocksBatchManager, lookUp)(JNIEnv* env, jobject, jlong, jlong h, jlong keyOffset, jlong offset, jint segmentSize, jbyteArray value,
                                                 jint valueLength, jint minOffset) {
	ColumnFamily* cf = cfOf(h);
	i64 segmentStart = offset - ((offset - minOffset) % segmentSize);
	i64 within = offset - segmentStart;
	std::shared_lock<std::shared_mutex> lock(cf->db->kernel->mu);
	auto it = cf->kv.find(rawLong(keyOffset));
	if (it == cf->kv.end() || within < 0 || within + valueLength > (i64) it->second.size()) return false;
	env->SetByteArrayRegion(value, 0, valueLength, (const jbyte*) it->second.data() + within);
	return true;
}

/* ---------------------------------------------------------------- SST writers */

SR_FN(jlong, BaseSstFileWriter, createSstFileWriter)(JNIEnv* env, jobject, jstring path, jlong cf, jbyte, jlong) { return createWriter(env, path, cf); }
SR_FN(void, BaseSstFileWriter, finish0)(JNIEnv* env, jobject, jlong h) { finishWriter(env, h); }
SR_FN(void, BaseSstFileWriter, disposeSstFileWriterHandle)(JNIEnv*, jobject, jlong h) { delete ptr<SstWriter>(h); }

SR_FN(jlong, index_BaseSstIndexWriter, createSstFileWriter)(JNIEnv* env, jobject, jstring path, jlong cf, jbyte, jlong) { return createWriter(env, path, cf); }
SR_FN(void, index_BaseSstIndexWriter, finish0)(JNIEnv* env, jobject, jlong h) { finishWriter(env, h); }
SR_FN(void, index_BaseSstIndexWriter, disposeSstFileWriterHandle)(JNIEnv*, jobject, jlong h) { delete ptr<SstWriter>(h); }
SR_FN(void, index_BaseSstIndexWriter, flush)(JNIEnv*, jobject, jlong, jlong) {
	// records reach the writer when a buffer is flushed; nothing is held back here
}

SR_FN(void, ValueSstFileWriter, addNextElement)(JNIEnv* env, jobject, jlong h, jlong key, jbyteArray value, jint len) {
	addKV(ptr<SstWriter>(h), rawLong(key), bytes(env, value, len));
}


#define SR_SST_GETCF(cls, name)                                                                  \
	SR_FN(jlong, index_##cls, name)(JNIEnv*, jobject, jlong h) {                                 \
		Index* idx = ptr<Index>(h);                                                            \
		std::unique_lock<std::shared_mutex> lock(idx->db->kernel->mu);                         \
		return handle(indexColumnFamily(idx));                                                 \
	}

SR_SST_GETCF(NativeSstTernaryIndexWriter, getTernaryIndexCfHandler)
SR_SST_GETCF(NativeSstBinaryIndexWriter, getBinaryIndexCfHandler)
SR_SST_GETCF(NativeSstUnaryIndexWriter, getUnaryIndexCfHandler)
SR_SST_GETCF(NativeSstContextIndexWriter, getContextIndexCfHandler)

SR_FN(void, index_DirectSSTMemoryBuffer, flushTernary)(JNIEnv* env, jobject, jobject buffer, jlong h, jlong ts, jint count, jlong, jboolean transactional, jboolean del) {
	flushIndexBuffer(ptr<SstWriter>(h), (const char*) env->GetDirectBufferAddress(buffer), 'T', 4, ts, count, transactional, del);
}
SR_FN(void, index_DirectSSTMemoryBuffer, flushBinary)(JNIEnv* env, jobject, jobject buffer, jlong h, jlong ts, jint count, jlong) {
	flushIndexBuffer(ptr<SstWriter>(h), (const char*) env->GetDirectBufferAddress(buffer), 'B', 4, ts, count, false, false);
}
SR_FN(void, index_DirectSSTMemoryBuffer, flushUnary)(JNIEnv* env, jobject, jobject buffer, jlong h, jlong ts, jint count, jlong) {
	flushIndexBuffer(ptr<SstWriter>(h), (const char*) env->GetDirectBufferAddress(buffer), 'U', 3, ts, count, false, false);
}
SR_FN(void, index_DirectSSTMemoryBuffer, flushContext)(JNIEnv* env, jobject, jobject buffer, jlong h, jlong ts, jint count, jlong) {
	flushIndexBuffer(ptr<SstWriter>(h), (const char*) env->GetDirectBufferAddress(buffer), 'C', 2, ts, count, false, false);
}

SR_FN(void, index_UnsafeSSTMemoryBuffer, flushTernary)(JNIEnv*, jobject, jlong address, jlong h, jlong ts, jint count, jlong, jboolean transactional, jboolean del) {
	flushIndexBuffer(ptr<SstWriter>(h), reinterpret_cast<const char*>(address), 'T', 4, ts, count, transactional, del);
}
SR_FN(void, index_UnsafeSSTMemoryBuffer, flushBinary)(JNIEnv*, jobject, jlong address, jlong h, jlong ts, jint count, jlong) {
	flushIndexBuffer(ptr<SstWriter>(h), reinterpret_cast<const char*>(address), 'B', 4, ts, count, false, false);
}
SR_FN(void, index_UnsafeSSTMemoryBuffer, flushUnary)(JNIEnv*, jobject, jlong address, jlong h, jlong ts, jint count, jlong) {
	flushIndexBuffer(ptr<SstWriter>(h), reinterpret_cast<const char*>(address), 'U', 3, ts, count, false, false);
}
SR_FN(void, index_UnsafeSSTMemoryBuffer, flushContext)(JNIEnv*, jobject, jlong address, jlong h, jlong ts, jint count, jlong) {
	flushIndexBuffer(ptr<SstWriter>(h), reinterpret_cast<const char*>(address), 'C', 2, ts, count, false, false);
}

/* ---------------------------------------------------------------- buffered column family readers */

SR_FN(jbyte, readers_BaseBufferedReader, iteratorfinished)(JNIEnv*, jclass) { return STATUS_FINISHED; }
SR_FN(jbyte, readers_BaseBufferedReader, buffertoosmall)(JNIEnv*, jclass) { return STATUS_BUFFER_TOO_SMALL; }
SR_FN(jbyte, readers_BaseBufferedReader, initial)(JNIEnv*, jclass) { return STATUS_INITIAL; }

/* an iterator over the entries whose key starts with the given prefix */
SR_FN(jlong, readers_BaseBufferedReader, createIterator)(JNIEnv* env, jobject, jlong, jlong cf, jbyteArray key, jint size) {
	CfIterator* it = new CfIterator();
	it->cf = cfOf(cf);
	it->prefix = bytes(env, key, size);
	return handle(it);
}

SR_FN(void, readers_BaseBufferedReader, iterateNext)(JNIEnv*, jobject, jlong h) { advance(ptr<CfIterator>(h)); }

SR_FN(void, readers_BaseBufferedReader, resetIterator)(JNIEnv*, jobject, jlong h) {
	CfIterator* it = ptr<CfIterator>(h);
	it->positioned = false;
	it->valid = false;
}

SR_FN(void, readers_BaseBufferedReader, disposeIterator)(JNIEnv*, jobject, jlong h) { delete ptr<CfIterator>(h); }

/* ---------------------------------------------------------------- statistics vacuum */

/* drops the statistics (characteristic sets, property and object statistics) written by
   transactions older than the one given: their keys start with the writer's id in big-endian
   order. The statistics transaction store, which names the newest, is left alone. */
SR_FN(void, StatisticVacuumingManager, vacuum)(JNIEnv*, jobject, jlong txId, jlong db) {
	Database* d = ptr<Database>(db);
	std::unique_lock<std::shared_mutex> lock(d->kernel->mu);
	for (int c = 2; c <= 4; c++) {
		auto& kv = d->cfs[c]->kv;
		for (auto it = kv.begin(); it != kv.end();) {
			if (it->first.size() >= 8 && fromBigEndian(it->first.substr(0, 8)) < txId) it = kv.erase(it);
			else ++it;
		}
	}
	d->kernel->dirty = true;
}

/* ---------------------------------------------------------------- buffered readers: fetching */

namespace {

/* fills the buffer from the iterator's current entry on: a big-endian entry count, then per entry
   the key length and value length in native order, each followed by the bytes. An entry that does
   not fit an empty buffer stops the fetch with "buffer too small" and stays current. */
jbyte fetchEntries(JNIEnv* env, jlong theIterator, jobject theBuffer, jint theSize) {
	CfIterator* it = ptr<CfIterator>(theIterator);
	char* out = (char*) env->GetDirectBufferAddress(theBuffer);
	jlong cap = std::min<jlong>(theSize, env->GetDirectBufferCapacity(theBuffer));
	if (!out || cap < 4) {
		throwIO(env, "Invalid fetch buffer");
		return STATUS_FINISHED;
	}
	if (!it->positioned) seekFirst(it);
	std::shared_lock<std::shared_mutex> lock(it->cf->db->kernel->mu);
	size_t pos = 4;
	uint32_t count = 0;
	jbyte status = STATUS_INITIAL;
	while (true) {
		auto e = it->valid ? it->cf->kv.lower_bound(it->cur) : it->cf->kv.end();
		it->valid = e != it->cf->kv.end() && e->first.compare(0, it->prefix.size(), it->prefix) == 0;
		if (!it->valid) { status = STATUS_FINISHED; break; }
		it->cur = e->first;
		size_t need = 8 + e->first.size() + e->second.size();
		if (pos + need > (size_t) cap) {
			status = count == 0 ? STATUS_BUFFER_TOO_SMALL : STATUS_INITIAL;
			break;
		}
		int32_t kl = (int32_t) e->first.size(), vl = (int32_t) e->second.size();
		memcpy(out + pos, &kl, 4);
		memcpy(out + pos + 4, e->first.data(), kl);
		memcpy(out + pos + 4 + kl, &vl, 4);
		memcpy(out + pos + 8 + kl, e->second.data(), vl);
		pos += need;
		count++;
		auto n = std::next(e);
		it->valid = n != it->cf->kv.end() && n->first.compare(0, it->prefix.size(), it->prefix) == 0;
		if (!it->valid) { status = STATUS_FINISHED; break; }
		it->cur = n->first;
	}
	for (int i = 0; i < 4; i++) out[i] = (char) (count >> (24 - 8 * i));
	return status;
}

jbyteArray currentEntry(JNIEnv* env, jlong theIterator, bool key) {
	CfIterator* it = ptr<CfIterator>(theIterator);
	std::shared_lock<std::shared_mutex> lock(it->cf->db->kernel->mu);
	auto e = it->valid ? it->cf->kv.find(it->cur) : it->cf->kv.end();
	if (e == it->cf->kv.end()) {
		throwJava(env, "java/util/NoSuchElementException", "No current entry");
		return nullptr;
	}
	return toArray(env, key ? e->first : e->second);
}

jboolean seekTo(JNIEnv* env, jlong theIterator, jbyteArray theKey) {
	CfIterator* it = ptr<CfIterator>(theIterator);
	std::string key = bytes(env, theKey, env->GetArrayLength(theKey));
	std::shared_lock<std::shared_mutex> lock(it->cf->db->kernel->mu);
	auto e = it->cf->kv.lower_bound(std::max(key, it->prefix));
	it->positioned = true;
	it->valid = e != it->cf->kv.end() && e->first.compare(0, it->prefix.size(), it->prefix) == 0;
	if (it->valid) it->cur = e->first;
	return it->valid;
}

} // namespace

#define SR_FETCH(cls)                                                                                        \
	SR_FN(jbyte, readers_##cls, fetchNext)(JNIEnv* env, jobject, jlong, jlong, jlong it, jobject buffer, jint size, jlong) { \
		return fetchEntries(env, it, buffer, size);                                                          \
	}                                                                                                        \
	SR_FN(jbyteArray, readers_##cls, currentKey)(JNIEnv* env, jobject, jlong it) { return currentEntry(env, it, true); }

SR_FETCH(CharacteristicStatsBufferedReader)
SR_FETCH(PropertyStatsBufferedReader)
SR_FETCH(DirectEqualityIndexReaderImpl)
SR_FETCH(ReversedEqualityIndexReaderImpl)

SR_FN(jbyteArray, readers_PropertyStatsBufferedReader, currentValue)(JNIEnv* env, jobject, jlong it) { return currentEntry(env, it, false); }
SR_FN(jbyteArray, readers_DirectEqualityIndexReaderImpl, currentValue)(JNIEnv* env, jobject, jlong it) { return currentEntry(env, it, false); }
SR_FN(jbyteArray, readers_ReversedEqualityIndexReaderImpl, currentValue)(JNIEnv* env, jobject, jlong it) { return currentEntry(env, it, false); }
SR_FN(jboolean, readers_DirectEqualityIndexReaderImpl, seek)(JNIEnv* env, jobject, jlong it, jbyteArray key) { return seekTo(env, it, key); }
SR_FN(jboolean, readers_ReversedEqualityIndexReaderImpl, seek)(JNIEnv* env, jobject, jlong it, jbyteArray key) { return seekTo(env, it, key); }

SR_FN(jlong, readers_DirectEqualityIndexReaderImpl, countPrefix)(JNIEnv* env, jclass, jlong, jlong cf, jbyteArray thePrefix) {
	ColumnFamily* c = cfOf(cf);
	std::string prefix = bytes(env, thePrefix, env->GetArrayLength(thePrefix));
	std::shared_lock<std::shared_mutex> lock(c->db->kernel->mu);
	jlong n = 0;
	for (auto e = c->kv.lower_bound(prefix); e != c->kv.end() && e->first.compare(0, prefix.size(), prefix) == 0; ++e) n++;
	return n;
}

/* ---------------------------------------------------------------- column family iterators */

#define SR_ITERATOR(cls)                                                                                     \
	SR_FN(jlong, iterator_##cls, create)(JNIEnv*, jclass, jlong, jlong cf) {                                 \
		CfIterator* it = new CfIterator();                                                                   \
		it->cf = cfOf(cf);                                                                                   \
		return handle(it);                                                                                   \
	}                                                                                                        \
	SR_FN(jboolean, iterator_##cls, seekToFirst)(JNIEnv*, jclass, jlong h) {                                 \
		seekFirst(ptr<CfIterator>(h));                                                                       \
		return ptr<CfIterator>(h)->valid;                                                                    \
	}                                                                                                        \
	SR_FN(jboolean, iterator_##cls, isValid)(JNIEnv*, jclass, jlong h) {                                     \
		CfIterator* it = ptr<CfIterator>(h);                                                                 \
		if (!it->positioned) seekFirst(it);                                                                  \
		return it->valid;                                                                                    \
	}                                                                                                        \
	SR_FN(jbyteArray, iterator_##cls, value)(JNIEnv* env, jclass, jlong h) { return currentEntry(env, h, false); } \
	SR_FN(void, iterator_##cls, next)(JNIEnv*, jclass, jlong h) { advance(ptr<CfIterator>(h)); }             \
	SR_FN(void, iterator_##cls, dispose)(JNIEnv*, jclass, jlong h) { delete ptr<CfIterator>(h); }

SR_ITERATOR(DefaultIterator)
SR_ITERATOR(LongKeyIterator)

SR_FN(jbyteArray, iterator_DefaultIterator, key)(JNIEnv* env, jclass, jlong h) { return currentEntry(env, h, true); }

SR_FN(jlong, iterator_LongKeyIterator, key)(JNIEnv* env, jclass, jlong h) {
	CfIterator* it = ptr<CfIterator>(h);
	if (!it->valid) {
		throwJava(env, "java/util/NoSuchElementException", "No current entry");
		return 0;
	}
	return fromBigEndian(it->cur);
}

SR_FN(void, iterator_LongKeyIterator, reset)(JNIEnv*, jclass, jlong h) {
	CfIterator* it = ptr<CfIterator>(h);
	it->positioned = false;
	it->valid = false;
}

/* ---------------------------------------------------------------- more SST buffers */

namespace {

void loadValues(JNIEnv* env, SstWriter* w, const char* p, jlong cap, jint count) {
	size_t pos = 0;
	for (jint i = 0; i < count; i++) {
		if (cap >= 0 && (jlong) (pos + 12) > cap) { throwIO(env, "Corrupted value buffer"); return; }
		std::string key(p + pos, 8);
		int32_t len;
		memcpy(&len, p + pos + 8, 4);
		pos += 12;
		if (len < 0 || (cap >= 0 && (jlong) (pos + len) > cap)) { throwIO(env, "Corrupted value buffer"); return; }
		addKV(w, key, std::string(p + pos, (size_t) len));
		pos += (size_t) len;
	}
}

} // namespace

SR_FN(void, sstbuffers_ValueUnsafeSstBuffer, bulkLoad)(JNIEnv* env, jobject, jlong h, jlong address, jint count) {
	loadValues(env, ptr<SstWriter>(h), reinterpret_cast<const char*>(address), -1, count);
}

/* entries: key length and value length in native order, each followed by the bytes */
SR_FN(void, DictionarySstFileWriter, bulkLoad)(JNIEnv* env, jobject, jlong h, jobject buffer, jint count) {
	const char* p = (const char*) env->GetDirectBufferAddress(buffer);
	jlong cap = env->GetDirectBufferCapacity(buffer);
	size_t pos = 0;
	for (jint i = 0; i < count; i++) {
		int32_t kl, vl;
		if ((jlong) (pos + 4) > cap) { throwIO(env, "Corrupted dictionary buffer"); return; }
		memcpy(&kl, p + pos, 4);
		if (kl < 0 || (jlong) (pos + 8 + kl) > cap) { throwIO(env, "Corrupted dictionary buffer"); return; }
		memcpy(&vl, p + pos + 4 + kl, 4);
		if (vl < 0 || (jlong) (pos + 8 + kl + vl) > cap) { throwIO(env, "Corrupted dictionary buffer"); return; }
		addKV(ptr<SstWriter>(h), std::string(p + pos + 4, (size_t) kl), std::string(p + pos + 8 + kl, (size_t) vl));
		pos += 8 + (size_t) kl + (size_t) vl;
	}
}

/* entries: the key as 8 big-endian bytes, the value length in native order, the value */
SR_FN(void, sstbuffers_ValueDirectSstBuffer, bulkLoad)(JNIEnv* env, jobject, jlong h, jobject buffer, jint count) {
	loadValues(env, ptr<SstWriter>(h), (const char*) env->GetDirectBufferAddress(buffer), env->GetDirectBufferCapacity(buffer), count);
}
