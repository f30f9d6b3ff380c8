/*
 * Stand-in for the game engine (libgame, the cocos2d-x game that draws the game and calls the
 * Java side). It defines every native method that the Java sources declare; each logs its name
 * and arguments under the tag "game" through android.util.Log and does no more.
 * nativeOnBackPressed answers false (the engine does not take the key) and getLocalizableString
 * answers the name it was given.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

/* Logs one line under the tag "game". */
static void say(JNIEnv *env, const char *fmt, ...) {
    char line[20000];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

/* Copies a Java string (or "null") into buf. */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        snprintf(buf, size, "null");
    } else {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

#define BOOL(v) ((v) ? "true" : "false")
#define FN(cls, name) Java_com_zalvera_##cls##_##name
#define STR(s, buf) utf(env, s, buf, sizeof buf)

/* com.zalvera.baliboo.GameActivity */
JNIEXPORT void JNICALL FN(baliboo_GameActivity, initMemory)(JNIEnv *env, jobject self) {
    say(env, "initMemory()");
}

/* com.zalvera.integrations.CommonUtilites */
JNIEXPORT void JNICALL FN(integrations_CommonUtilites, alertDialogResponse)(JNIEnv *env, jclass c) {
    say(env, "alertDialogResponse()");
}
JNIEXPORT void JNICALL FN(integrations_CommonUtilites, alertDialogQuestionResponse)(JNIEnv *env, jclass c, jint val) {
    say(env, "alertDialogQuestionResponse(%d)", (int) val);
}
JNIEXPORT jstring JNICALL FN(integrations_CommonUtilites, getLocalizableString)(JNIEnv *env, jclass c, jstring name) {
    char a[4096];
    say(env, "getLocalizableString(%s)", STR(name, a));
    return name;
}
JNIEXPORT jboolean JNICALL FN(integrations_CommonUtilites, nativeOnBackPressed)(JNIEnv *env, jclass c) {
    say(env, "nativeOnBackPressed()");
    return JNI_FALSE;
}
JNIEXPORT void JNICALL FN(integrations_CommonUtilites, nativeStopGoToFriends)(JNIEnv *env, jclass c) {
    say(env, "nativeStopGoToFriends()");
}
JNIEXPORT void JNICALL FN(integrations_CommonUtilites, registerPushId)(JNIEnv *env, jclass c, jstring id) {
    char a[4096];
    say(env, "registerPushId(%s)", STR(id, a));
}
JNIEXPORT void JNICALL FN(integrations_CommonUtilites, surveyComplete)(JNIEnv *env, jclass c, jstring id) {
    char a[4096];
    say(env, "surveyComplete(%s)", STR(id, a));
}

/* com.zalvera.integrations.AppMetrIntegration */
JNIEXPORT void JNICALL FN(integrations_AppMetrIntegration, executeCommand)(JNIEnv *env, jclass c, jstring id, jstring json) {
    char a[4096], b[8192];
    say(env, "executeCommand(%s, %s)", STR(id, a), STR(json, b));
}

/* com.zalvera.integrations.FacebookIntegration */
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, facebookDidLogin)(JNIEnv *env, jclass c, jstring token) {
    char a[4096];
    say(env, "facebookDidLogin(%s)", STR(token, a));
}
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, facebookDidNotLogin)(JNIEnv *env, jclass c, jboolean cancelled) {
    say(env, "facebookDidNotLogin(%s)", BOOL(cancelled));
}
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, onFacebookDidLoginFinish)(JNIEnv *env, jclass c) {
    say(env, "onFacebookDidLoginFinish()");
}
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, facebookDidLogout)(JNIEnv *env, jclass c) {
    say(env, "facebookDidLogout()");
}
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, facebookRequestLoggedInUserInfoResponse)(JNIEnv *env, jclass c, jstring id, jstring json, jboolean subsequent) {
    char a[4096], b[8192];
    say(env, "facebookRequestLoggedInUserInfoResponse(%s, %s, %s)", STR(id, a), STR(json, b), BOOL(subsequent));
}
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, facebookRequestLoggedInUserFriendsResponse)(JNIEnv *env, jclass c, jstring friends, jboolean subsequent) {
    char a[8192];
    say(env, "facebookRequestLoggedInUserFriendsResponse(%s, %s)", STR(friends, a), BOOL(subsequent));
}
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, onFacebookPageDidLiked)(JNIEnv *env, jclass c) {
    say(env, "onFacebookPageDidLiked()");
}
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, onPostSuccessfullySent)(JNIEnv *env, jclass c, jstring source) {
    char a[4096];
    say(env, "onPostSuccessfullySent(%s)", STR(source, a));
}
JNIEXPORT void JNICALL FN(integrations_FacebookIntegration, onOpenGraphActionSent)(JNIEnv *env, jclass c, jint error, jint id) {
    say(env, "onOpenGraphActionSent(%d, %d)", (int) error, (int) id);
}

/* com.zalvera.integrations.BillingIntegration */
JNIEXPORT void JNICALL FN(integrations_BillingIntegration, purchaseCompleted)(JNIEnv *env, jclass c, jstring product, jstring notifyId, jlong price, jstring currency) {
    char a[4096], b[4096], d[256];
    say(env, "purchaseCompleted(%s, %s, %lld, %s)", STR(product, a), STR(notifyId, b), (long long) price, STR(currency, d));
}
JNIEXPORT void JNICALL FN(integrations_BillingIntegration, purchaseFailed)(JNIEnv *env, jclass c, jstring product) {
    char a[4096];
    say(env, "purchaseFailed(%s)", STR(product, a));
}
JNIEXPORT void JNICALL FN(integrations_BillingIntegration, purchaseCancelled)(JNIEnv *env, jclass c, jstring product) {
    char a[4096];
    say(env, "purchaseCancelled(%s)", STR(product, a));
}
JNIEXPORT void JNICALL FN(integrations_BillingIntegration, purchaseUpdateInfo)(JNIEnv *env, jclass c, jstring product, jboolean enabled, jfloat price, jint currencyId, jstring currency) {
    char a[4096], d[256];
    say(env, "purchaseUpdateInfo(%s, %s, %g, %d, %s)", STR(product, a), BOOL(enabled), (double) price, (int) currencyId, STR(currency, d));
}
JNIEXPORT void JNICALL FN(integrations_BillingIntegration, purchaseItemUnavailable)(JNIEnv *env, jclass c, jstring item, jboolean unavailable) {
    char a[4096];
    say(env, "purchaseItemUnavailable(%s, %s)", STR(item, a), BOOL(unavailable));
}
JNIEXPORT void JNICALL FN(integrations_BillingIntegration, purchaseInterrupted)(JNIEnv *env, jclass c, jstring product, jboolean noItem) {
    char a[4096];
    say(env, "purchaseInterrupted(%s, %s)", STR(product, a), BOOL(noItem));
}
JNIEXPORT void JNICALL FN(integrations_BillingIntegration, purchaseBillingUnavailable)(JNIEnv *env, jclass c, jstring product) {
    char a[4096];
    say(env, "purchaseBillingUnavailable(%s)", STR(product, a));
}
