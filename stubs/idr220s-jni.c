/*
 * Stand-in for the card reader device and its driver library idr220s-jni, which can't be had
 * here. It answers Reader's and Utils' native methods from a folder that stands for the reader
 * with a card on it: SerialOpenPort(port) names the folder, and each call reads the file named
 * like its native method (TypeABlocks holds a Mifare card's 16-byte blocks). The wlt photo
 * decoder is not rebuilt: dewlt writes a 102 x 126 grey BMP from the wlt bytes.
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define OK_B 0x90
#define FAIL 0x80
#define BLOCK 16

static char card[PATH_MAX];
static int opened;

static FILE *open_file(const char *name, const char *mode)
{
	char path[PATH_MAX + 64];
	if (!opened)
		return NULL;
	snprintf(path, sizeof path, "%s/%s", card, name);
	return fopen(path, mode);
}

/* Copies the file into the array, no more than it holds; ok when the file is there. */
static jint copy_file(JNIEnv *env, const char *name, jbyteArray out, jint ok)
{
	jbyte buf[4096];
	FILE *f = open_file(name, "rb");
	size_t n;
	if (!f)
		return FAIL;
	n = fread(buf, 1, sizeof buf, f);
	fclose(f);
	if (out && n > (size_t)(*env)->GetArrayLength(env, out))
		n = (*env)->GetArrayLength(env, out);
	if (out)
		(*env)->SetByteArrayRegion(env, out, 0, (jsize)n, buf);
	return ok;
}

/* Reads (write == 0) or writes block no of TypeABlocks through buf; 0, or FAIL past its end. */
static jint block_io(int no, jbyte *buf, int write)
{
	long at = (long)no * BLOCK;
	FILE *f = open_file("TypeABlocks", write ? "r+b" : "rb");
	int ok;
	if (!f)
		return FAIL;
	ok = fseek(f, 0, SEEK_END) == 0 && ftell(f) >= at + BLOCK && fseek(f, at, SEEK_SET) == 0
		&& (write ? fwrite(buf, 1, BLOCK, f) : fread(buf, 1, BLOCK, f)) == BLOCK;
	return fclose(f) == 0 && ok ? 0 : FAIL;
}

/* Moves one block between TypeABlocks and the caller's array of at least 16 bytes. */
static jint block(JNIEnv *env, jbyte no, jbyteArray data, int write)
{
	jbyte buf[BLOCK];
	jint ret;
	if (!data || (*env)->GetArrayLength(env, data) < BLOCK)
		return FAIL;
	if (write)
		(*env)->GetByteArrayRegion(env, data, 0, BLOCK, buf);
	ret = block_io(no & 0xff, buf, write);
	if (ret == 0 && !write)
		(*env)->SetByteArrayRegion(env, data, 0, BLOCK, buf);
	return ret;
}

#define READER(name) JNICALL Java_com_Evtator_iDR220SDK_Reader_##name
#define COPY(name, ok) \
	JNIEXPORT jint READER(name)(JNIEnv *env, jclass cls, jbyteArray out) \
	{ return copy_file(env, #name, out, ok); }

JNIEXPORT jint READER(SerialOpenPort)(JNIEnv *env, jclass cls, jstring port)
{
	struct stat st;
	const char *p = (*env)->GetStringUTFChars(env, port, NULL);
	opened = stat(p, &st) == 0 && S_ISDIR(st.st_mode);
	snprintf(card, sizeof card, "%s", p);
	(*env)->ReleaseStringUTFChars(env, port, p);
	return opened ? 0 : FAIL;
}

JNIEXPORT jint READER(SerialClosePort)(JNIEnv *env, jclass cls)
{
	opened = 0;
	return 0;
}

JNIEXPORT jint READER(TypeBGetSAMStatus)(JNIEnv *env, jclass cls)
{
	return copy_file(env, "TypeBGetSAMID", NULL, OK_B);
}

COPY(TypeBGetSAMID, OK_B)
COPY(getIDCardCID, OK_B)
COPY(TypeBFindCard, OK_B)
COPY(TypeBSelectCard, OK_B)
COPY(TypeBReadCardNo, OK_B)
COPY(TypeBReadBaseMsg, OK_B)
COPY(TypeBReadBaseFPMsg, OK_B)
COPY(TypeBReadNewAppMsg, OK_B)
COPY(TypeASearch, 0)
COPY(TypeAReadCID, 0)

JNIEXPORT jint READER(TypeAAuth)(JNIEnv *env, jclass cls, jbyte sectornr, jbyte mode,
		jbyte passmode, jbyteArray key, jbyteArray snr)
{
	jbyte trailer[BLOCK], k[6];
	if (!key || (*env)->GetArrayLength(env, key) < 6
			|| block_io((sectornr & 0xff) * 4 + 3, trailer, 0) != 0)
		return FAIL;
	(*env)->GetByteArrayRegion(env, key, 0, 6, k);
	return memcmp(k, trailer, 6) == 0 || memcmp(k, trailer + 10, 6) == 0 ? 0 : FAIL;
}

JNIEXPORT jint READER(TypeAReadBlock)(JNIEnv *env, jclass cls, jbyte no, jbyte mode, jbyteArray data)
{
	return block(env, no, data, 0);
}

JNIEXPORT jint READER(TypeAWriteBlock)(JNIEnv *env, jclass cls, jbyte no, jbyte type, jbyteArray data)
{
	return block(env, no, data, 1);
}

JNIEXPORT jint READER(TypeAReadBlockEncy)(JNIEnv *env, jclass cls, jbyte no, jbyte type,
		jbyte group, jbyteArray data, jbyteArray snr)
{
	return block(env, no, data, 0);
}

JNIEXPORT jint READER(TypeAWriteBlockEncy)(JNIEnv *env, jclass cls, jbyte no, jbyte flag0,
		jbyte flag1, jbyteArray data, jbyteArray snr)
{
	return block(env, no, data, 1);
}

JNIEXPORT jint READER(TypeABeepLed)(JNIEnv *env, jclass cls, jbyte beep, jbyte led)
{
	if (!opened)
		return FAIL;
	fprintf(stderr, "idr220s stand-in: beep %d times, LED %d times\n", beep & 0xff, led & 0xff);
	return 0;
}

static void put32(jbyte *p, int v)
{
	p[0] = (jbyte)v, p[1] = (jbyte)(v >> 8), p[2] = (jbyte)(v >> 16), p[3] = (jbyte)(v >> 24);
}

JNIEXPORT jint JNICALL Java_com_pelderex_utils_Utils_dewlt(JNIEnv *env, jclass cls,
		jbyteArray wlt, jbyteArray bmp)
{
	enum { W = 102, H = 126, ROW = 308, SIZE = 54 + ROW * H };
	static jbyte out[SIZE];
	jsize n = wlt ? (*env)->GetArrayLength(env, wlt) : 0;
	jbyte *in;
	int x, y, i = 0;
	if (n == 0 || !bmp || (*env)->GetArrayLength(env, bmp) < SIZE)
		return -1;
	in = (*env)->GetByteArrayElements(env, wlt, NULL);
	memset(out, 0, SIZE);
	out[0] = 'B', out[1] = 'M';
	put32(out + 2, SIZE), put32(out + 10, 54), put32(out + 14, 40);
	put32(out + 18, W), put32(out + 22, H), put32(out + 34, ROW * H);
	out[26] = 1, out[28] = 24;
	for (y = 0; y < H; y++)
		for (x = 0; x < W; x++, i++)
			memset(out + 54 + y * ROW + x * 3, in[i % n], 3);
	(*env)->ReleaseByteArrayElements(env, wlt, in, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, bmp, 0, SIZE, out);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_pelderex_utils_Utils_getJNIVersion(JNIEnv *env, jclass cls)
{
	return 1;
}
