/*
 * Stand-in for the native storage library "Starrocks": the dictionary vacuum, which removes from
 * the dictionary (value hash -> id) and the value table (big-endian id -> serialized value) of a
 * database the values no quad refers to.
 */
#include "jni_util.h"

#include <climits>
#include <cstring>
#include <sstream>
#include <unordered_set>

using namespace sr;

namespace {

struct DictVacuum {
	Database* db;
	std::unordered_set<i64> used;
	std::set<int> preservedTypes;
	std::map<i64, std::string> dictKeyById;
};

const int DICTIONARY_CF = 0, VALUE_CF = 1;

i64 varLong(const std::string& s) {
	uint64_t v = 0;
	for (unsigned char c : s) v = (v << 8) | c;
	return (i64) v;
}

} // namespace

/* the values in use are those of every quad with a version not rolled back; the dictionary is
   indexed by id once, so chunks can be vacuumed without scanning it again */
SR_FN(jlong, DictionaryVacuum, create)(JNIEnv* env, jclass, jlong theDb, jlong, jstring thePreserved) {
	DictVacuum* v = new DictVacuum();
	v->db = ptr<Database>(theDb);
	std::istringstream preserved(str(env, thePreserved));
	int type;
	while (preserved >> type) v->preservedTypes.insert(type);
	Kernel* k = v->db->kernel;
	std::shared_lock<std::shared_mutex> lock(k->mu);
	for (auto& e : v->db->quads) {
		bool live = false;
		for (const Version& ver : e.second) {
			auto t = k->txns.find(ver.ts);
			if (t == k->txns.end() || t->second.state != TX_ROLLEDBACK) { live = true; break; }
		}
		if (live) for (i64 id : e.first) v->used.insert(id);
	}
	for (auto& e : v->db->cfs[DICTIONARY_CF]->kv) v->dictKeyById[varLong(e.second)] = e.first;
	return handle(v);
}

SR_FN(jlong, DictionaryVacuum, firstValue)(JNIEnv*, jclass, jlong h) {
	DictVacuum* v = ptr<DictVacuum>(h);
	std::shared_lock<std::shared_mutex> lock(v->db->kernel->mu);
	auto& kv = v->db->cfs[VALUE_CF]->kv;
	return kv.empty() ? 0 : fromBigEndian(kv.begin()->first);
}

SR_FN(jlong, DictionaryVacuum, lastValue)(JNIEnv*, jclass, jlong h) {
	DictVacuum* v = ptr<DictVacuum>(h);
	std::shared_lock<std::shared_mutex> lock(v->db->kernel->mu);
	auto& kv = v->db->cfs[VALUE_CF]->kv;
	return kv.empty() ? 0 : fromBigEndian(kv.rbegin()->first);
}

SR_FN(jlongArray, DictionaryVacuum, vacuum)(JNIEnv* env, jclass, jlong h, jlong theStart, jlong theEnd, jobject theListener) {
	DictVacuum* v = ptr<DictVacuum>(h);
	std::vector<std::pair<i64, std::string>> removed;
	i64 total = 0;
	{
		std::unique_lock<std::shared_mutex> lock(v->db->kernel->mu);
		auto& values = v->db->cfs[VALUE_CF]->kv;
		auto& dict = v->db->cfs[DICTIONARY_CF]->kv;
		// ids are positive, so their big-endian keys sort like the numbers
		auto it = values.lower_bound(bigEndian(std::max<i64>(theStart, 0)));
		for (; it != values.end();) {
			if (it->first.size() != 8) { ++it; continue; }
			i64 id = fromBigEndian(it->first);
			if (id > theEnd) break;
			total++;
			bool keep = v->used.count(id) > 0 || (!it->second.empty() && v->preservedTypes.count((uint8_t) it->second[0]) > 0);
			if (keep) { ++it; continue; }
			removed.emplace_back(id, it->second);
			auto d = v->dictKeyById.find(id);
			if (d != v->dictKeyById.end()) dict.erase(d->second);
			it = values.erase(it);
		}
		if (!removed.empty()) v->db->kernel->dirty = true;
	}
	if (theListener) {
		jclass c = env->GetObjectClass(theListener);
		jmethodID m = env->GetMethodID(c, "onEntryRemoved", "(JLjava/nio/ByteBuffer;)V");
		for (auto& r : removed) {
			if (!m || env->ExceptionCheck()) break;
			jobject buffer = env->NewDirectByteBuffer((void*) r.second.data(), (jlong) r.second.size());
			env->CallVoidMethod(theListener, m, (jlong) r.first, buffer);
			env->DeleteLocalRef(buffer);
		}
	}
	if (env->ExceptionCheck()) return nullptr;
	jlongArray a = env->NewLongArray(2);
	jlong counts[2] = {total, (jlong) removed.size()};
	env->SetLongArrayRegion(a, 0, 2, counts);
	return a;
}

SR_FN(void, DictionaryVacuum, dispose)(JNIEnv*, jclass, jlong h) { delete ptr<DictVacuum>(h); }
