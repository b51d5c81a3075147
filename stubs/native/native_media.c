/*
 * Stand-in for the native_media renderer library behind
 * com.fenredor.nanoxplayer.NativeMediaWrapper.
 *
 * Between nativeOnCreate and nativeOnDestroy the renderer hands out one
 * android.graphics.SurfaceTexture per media id, made through JNI and kept as a global ref; with no
 * renderer there is no texture.
 * Frames announced for a media id are counted and a draw of that id takes them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

struct media_texture {
    int media_id;
    jobject texture;
    int frames_pending;
    long frames_drawn;
    struct media_texture *next;
};

static int renderer_created = 0;
static int surface_width = 0;
static int surface_height = 0;
static int surface_created = 0;
static int next_texture_name = 1;
static struct media_texture *textures = NULL;

static struct media_texture *find_texture(int media_id)
{
    struct media_texture *t;
    for (t = textures; t != NULL; t = t->next) {
        if (t->media_id == media_id)
            return t;
    }
    return NULL;
}

static void drop_textures(JNIEnv *env)
{
    while (textures != NULL) {
        struct media_texture *t = textures;
        textures = t->next;
        (*env)->DeleteGlobalRef(env, t->texture);
        free(t);
    }
}

JNIEXPORT void JNICALL
Java_com_fenredor_nanoxplayer_NativeMediaWrapper_nativeOnCreate(JNIEnv *env, jclass clazz)
{
    renderer_created = 1;
}

JNIEXPORT void JNICALL
Java_com_fenredor_nanoxplayer_NativeMediaWrapper_nativeOnDestroy(JNIEnv *env, jclass clazz)
{
    drop_textures(env);
    renderer_created = 0;
    surface_created = 0;
}

JNIEXPORT void JNICALL
Java_com_fenredor_nanoxplayer_NativeMediaWrapper_nativeSurfaceCreated(JNIEnv *env, jclass clazz)
{
    surface_created = 1;
}

JNIEXPORT void JNICALL
Java_com_fenredor_nanoxplayer_NativeMediaWrapper_nativeSurfaceChanged(JNIEnv *env, jclass clazz, jint width, jint height)
{
    surface_width = width;
    surface_height = height;
}

JNIEXPORT jobject JNICALL
Java_com_fenredor_nanoxplayer_NativeMediaWrapper_nativeGetSurfaceTexture(JNIEnv *env, jclass clazz, jint media_id)
{
    struct media_texture *t;
    jclass cls;
    jmethodID ctor;
    jobject local;

    if (!renderer_created)
        return NULL;
    t = find_texture(media_id);
    if (t != NULL)
        return (*env)->NewLocalRef(env, t->texture);

    cls = (*env)->FindClass(env, "android/graphics/SurfaceTexture");
    if (cls == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    if (ctor == NULL)
        return NULL;
    local = (*env)->NewObject(env, cls, ctor, (jint) next_texture_name);
    if (local == NULL)
        return NULL;

    t = calloc(1, sizeof(*t));
    if (t == NULL)
        return NULL;
    t->media_id = media_id;
    t->texture = (*env)->NewGlobalRef(env, local);
    t->next = textures;
    textures = t;
    next_texture_name++;
    return local;
}

JNIEXPORT void JNICALL
Java_com_fenredor_nanoxplayer_NativeMediaWrapper_nativeFrameAailable(JNIEnv *env, jclass clazz, jint media_id)
{
    struct media_texture *t = find_texture(media_id);
    if (t != NULL)
        t->frames_pending++;
}

JNIEXPORT void JNICALL
Java_com_fenredor_nanoxplayer_NativeMediaWrapper_nativeDrawFrame(JNIEnv *env, jclass clazz, jint media_id)
{
    struct media_texture *t = find_texture(media_id);
    if (t != NULL && t->frames_pending > 0) {
        t->frames_drawn += t->frames_pending;
        t->frames_pending = 0;
    }
}
