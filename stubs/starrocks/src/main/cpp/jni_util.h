/*
 * Stand-in for the native storage library "Starrocks": JNI helpers shared by the entry points.
 */
#ifndef STARROCKS_JNI_UTIL_H
#define STARROCKS_JNI_UTIL_H

#include "starrocks.h"

#include <string>

#define SR_FN(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_drasator_starrocks_##cls##_##name

namespace sr {

inline void throwJava(JNIEnv* env, const char* cls, const std::string& msg) {
	if (env->ExceptionCheck()) return;
	jclass c = env->FindClass(cls);
	if (c == nullptr) {
		env->ExceptionClear();
		c = env->FindClass("java/lang/RuntimeException");
	}
	env->ThrowNew(c, msg.c_str());
}

inline void throwIO(JNIEnv* env, const std::string& msg) { throwJava(env, "java/io/IOException", msg); }
inline void throwState(JNIEnv* env, const std::string& msg) { throwJava(env, "java/lang/IllegalStateException", msg); }

inline std::string str(JNIEnv* env, jstring s) {
	if (s == nullptr) return std::string();
	const char* c = env->GetStringUTFChars(s, nullptr);
	std::string r(c ? c : "");
	if (c) env->ReleaseStringUTFChars(s, c);
	return r;
}

inline std::string bytes(JNIEnv* env, jbyteArray a, jint len) {
	if (a == nullptr || len <= 0) return std::string();
	std::string r((size_t) len, '\0');
	env->GetByteArrayRegion(a, 0, len, (jbyte*) &r[0]);
	return r;
}

inline jbyteArray toArray(JNIEnv* env, const std::string& s) {
	jbyteArray a = env->NewByteArray((jsize) s.size());
	if (a && !s.empty()) env->SetByteArrayRegion(a, 0, (jsize) s.size(), (const jbyte*) s.data());
	return a;
}

inline jobjectArray toStringArray(JNIEnv* env, const std::vector<std::string>& v) {
	jclass sc = env->FindClass("java/lang/String");
	jobjectArray a = env->NewObjectArray((jsize) v.size(), sc, nullptr);
	for (size_t i = 0; i < v.size(); i++) {
		jstring s = env->NewStringUTF(v[i].c_str());
		env->SetObjectArrayElement(a, (jsize) i, s);
		env->DeleteLocalRef(s);
	}
	return a;
}

/* the 8 bytes of a long as they lie in memory, which is how the Java side hands over keys it
   already turned into big-endian order */
inline std::string rawLong(i64 v) { return std::string((const char*) &v, 8); }

inline std::string bigEndian(i64 v) {
	std::string r(8, '\0');
	for (int i = 0; i < 8; i++) r[i] = (char) ((uint64_t) v >> (56 - 8 * i));
	return r;
}

inline i64 fromBigEndian(const std::string& s) {
	uint64_t v = 0;
	for (size_t i = 0; i < 8 && i < s.size(); i++) v = (v << 8) | (uint8_t) s[i];
	return (i64) v;
}

/* calls NativeProgressListener.onProgress(done, estimated); true when the listener asks to stop */
inline bool progress(JNIEnv* env, jobject listener, i64 done, i64 estimated) {
	if (listener == nullptr) return false;
	jclass c = env->GetObjectClass(listener);
	jmethodID m = env->GetMethodID(c, "onProgress", "(JJ)Z");
	if (m == nullptr) { env->ExceptionClear(); return false; }
	jboolean stop = env->CallBooleanMethod(listener, m, (jlong) done, (jlong) estimated);
	if (env->ExceptionCheck()) return true;
	return stop;
}

template <typename T> inline T* ptr(jlong h) { return reinterpret_cast<T*>(h); }
template <typename T> inline jlong handle(T* p) { return reinterpret_cast<jlong>(p); }

} // namespace sr

#endif
