/*
 * nativelib: builds the printer commands for BluetoothManager and writes them
 * through BluetoothChatService.write(byte[]).
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>

#define ESC 0x1B

static jobject manager;     /* the BluetoothManager, from intializebtp2 */
static jobject chatService; /* the BluetoothChatService, from intializebtpchatsetup */

static void keep(JNIEnv *env, jobject *ref, jobject obj)
{
	if (*ref != NULL)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = (*env)->NewGlobalRef(env, obj);
}

/* Waits while the printer has asked for a pause (XOFF), then writes len bytes. */
static jint sendBytes(JNIEnv *env, const void *data, jsize len)
{
	if (chatService == NULL)
		return -1;
	jclass managerClass = (*env)->GetObjectClass(env, manager);
	jfieldID flag = (*env)->GetStaticFieldID(env, managerClass, "imgDataSendingFlag", "Z");
	while (!(*env)->GetStaticBooleanField(env, managerClass, flag))
		usleep(1000);
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
	jclass serviceClass = (*env)->GetObjectClass(env, chatService);
	jmethodID write = (*env)->GetMethodID(env, serviceClass, "write", "([B)V");
	(*env)->CallVoidMethod(env, chatService, write, bytes);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, serviceClass);
	(*env)->DeleteLocalRef(env, managerClass);
	return 0;
}

static jint sendTimes(JNIEnv *env, const void *data, jsize len, jint times)
{
	if (chatService == NULL)
		return -1;
	for (jint i = 0; i < times; i++)
		sendBytes(env, data, len);
	return 0;
}

JNIEXPORT void JNICALL
Java_com_ralritro_btgenie_BluetoothManager_intializebtp2(JNIEnv *env, jobject thiz, jobject ref)
{
	keep(env, &manager, ref);
}

JNIEXPORT void JNICALL
Java_com_ralritro_btgenie_BluetoothManager_intializebtpchatsetup(JNIEnv *env, jobject thiz,
		jobject service)
{
	keep(env, &chatService, service);
}

JNIEXPORT void JNICALL
Java_com_ralritro_btgenie_BluetoothManager_Prnteridentify(JNIEnv *env, jobject thiz)
{
	const char cmd[] = { ESC, 'Q', 'D' };
	sendBytes(env, cmd, sizeof cmd);
}

JNIEXPORT void JNICALL
Java_com_ralritro_btgenie_BluetoothManager_batterystatus(JNIEnv *env, jobject thiz)
{
	const char cmd[] = { ESC, 'Q', 'C' };
	sendBytes(env, cmd, sizeof cmd);
}

JNIEXPORT jint JNICALL
Java_com_ralritro_btgenie_BluetoothManager_setnativesleeptime(JNIEnv *env, jobject thiz, jint n)
{
	const char cmd[] = { ESC, 'Q', 'S', (char) n };
	return sendBytes(env, cmd, sizeof cmd);
}

JNIEXPORT jint JNICALL
Java_com_ralritro_btgenie_BluetoothManager_nativeLF(JNIEnv *env, jobject thiz, jint count)
{
	return sendTimes(env, "\n", 1, count);
}

JNIEXPORT jint JNICALL
Java_com_ralritro_btgenie_BluetoothManager_vardotlinespace(JNIEnv *env, jobject thiz, jint n)
{
	const char cmd[] = { ESC, 'J', (char) n };
	return sendBytes(env, cmd, sizeof cmd);
}

JNIEXPORT jint JNICALL
Java_com_ralritro_btgenie_BluetoothManager_setdefault_1dotlinespace(JNIEnv *env, jobject thiz,
		jint n)
{
	const char cmd[] = { ESC, '3', (char) n };
	return sendBytes(env, cmd, sizeof cmd);
}

JNIEXPORT void JNICALL
Java_com_ralritro_btgenie_BluetoothManager_btpnativesenddata(JNIEnv *env, jobject thiz,
		jstring string, jint hw, jint length)
{
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	jsize available = (jsize) strlen(chars);
	sendTimes(env, chars, length < available ? length : available, hw);
	(*env)->ReleaseStringUTFChars(env, string, chars);
}

JNIEXPORT void JNICALL
Java_com_ralritro_btgenie_BluetoothManager_btpnativesendbytemsg(JNIEnv *env, jobject thiz,
		jbyteArray message)
{
	jsize len = (*env)->GetArrayLength(env, message);
	jbyte *bytes = (*env)->GetByteArrayElements(env, message, NULL);
	sendBytes(env, bytes, len);
	(*env)->ReleaseByteArrayElements(env, message, bytes, JNI_ABORT);
}
