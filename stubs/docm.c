/*
 * Stand-in for the native library "docm" that DOCMUtil loads. The real library's values are hidden
 * from a reader; this one decodes nothing and holds none of them:
 *   get(bytes)  hands back a copy of the bytes it is given;
 *   getpath()   the system property "docm.path", else the environment variable DOCM_PATH;
 *   getuser()   the system property "docm.user", else DOCM_USER;
 *   getpass()   the system property "docm.pass", else DOCM_PASS.
 * Each setting is read at call time; an unset one gives "".
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL Java_com_calvotor_docm_DOCMUtil_get(JNIEnv *env, jclass cls, jbyteArray her)
{
	jsize n = (*env)->GetArrayLength(env, her);
	jbyteArray out = (*env)->NewByteArray(env, n);
	jbyte *bytes = (*env)->GetByteArrayElements(env, her, NULL);
	(*env)->SetByteArrayRegion(env, out, 0, n, bytes);
	(*env)->ReleaseByteArrayElements(env, her, bytes, JNI_ABORT);
	return out;
}

static jstring setting(JNIEnv *env, const char *property, const char *variable)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, property));
	if (value == NULL) {
		const char *text = getenv(variable);
		value = (*env)->NewStringUTF(env, text ? text : "");
	}
	return value;
}

JNIEXPORT jstring JNICALL Java_com_calvotor_docm_DOCMUtil_getpath(JNIEnv *env, jclass cls)
{
	return setting(env, "docm.path", "DOCM_PATH");
}

JNIEXPORT jstring JNICALL Java_com_calvotor_docm_DOCMUtil_getuser(JNIEnv *env, jclass cls)
{
	return setting(env, "docm.user", "DOCM_USER");
}

JNIEXPORT jstring JNICALL Java_com_calvotor_docm_DOCMUtil_getpass(JNIEnv *env, jclass cls)
{
	return setting(env, "docm.pass", "DOCM_PASS");
}
