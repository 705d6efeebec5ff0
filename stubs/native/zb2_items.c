/* Stand-in for the native face engine/renderer: the FX item table, its lists and states, and how applied items are drawn. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "zb2.h"

/* Categories in the order of the name prefixes; an item's kind (what it draws) is its name's prefix,
 * its category (the list it is in) the same unless items.txt names another. */
enum { EYE, MOUTH, SKIN, PROP, FILTER, XMAS, HALLOWEEN, VALENTINE, NECRODIA, N_CATEGORIES };
static const char *category_names[N_CATEGORIES] = {
	"eye", "mouth", "skin", "prop", "filter", "xmas", "halloween", "valentine", "necrodia"
};
/* as in the thumbnails */
static const unsigned category_colours[N_CATEGORIES] = {
	0x55bb88, 0xee5555, 0xcc9966, 0x4488dd, 0xaaaaaa, 0xffcc33, 0xff8800, 0xff66cc, 0x8855cc
};

#define ITEMS_FILE "items/items.txt"
#define ITEMS_PLIST "fxitems.plist"
#define MAX_ITEMS 128
#define NAME_SIZE 64
#define KEY_SIZE (NAME_SIZE + 8)

typedef struct {
	char name[NAME_SIZE];
	char app[16];	/* related application code, "" for none */
	int category, price;
	int owned;
	int on;		/* as set by setOnOffFxItemOfName */
	int drawn;	/* on when the drawing was last updated */
} fx_item;

/* Guarded by zb2_lock */
static fx_item items[MAX_ITEMS];
static int n_items;
static jobject assets;	/* global ref to the AssetManager given to initialize */

enum { ALL, OWNED, NOT_OWNED, ON_FACE };

static int category_of(const char *name)
{
	int c;
	for (c = 0; c < N_CATEGORIES; c++)
		if (strncmp(name, category_names[c], strlen(category_names[c])) == 0)
			return c;
	return -1;
}

static int is_filter(const char *name)
{
	return category_of(name) == FILTER;
}

/* Props and seasonal items are drawn in front of the face (and of the filters). */
static int draws_fg(const char *name)
{
	int kind = category_of(name);
	return kind >= PROP && kind != FILTER;
}

static fx_item *find(const char *name)
{
	int i;
	for (i = 0; i < n_items; i++)
		if (strcmp(items[i].name, name) == 0)
			return &items[i];
	return NULL;
}

/* The whole asset, NUL-terminated, read through AssetManager.open and InputStream.read. */
static char *read_asset(JNIEnv *env, jobject am, const char *path)
{
	jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "open",
		"(Ljava/lang/String;)Ljava/io/InputStream;");
	jobject in = open ? (*env)->CallObjectMethod(env, am, open, (*env)->NewStringUTF(env, path)) : NULL;
	char *text = NULL, *more;
	size_t len = 0;
	jint n;

	if (in && !(*env)->ExceptionCheck(env)) {
		jclass c = (*env)->GetObjectClass(env, in);
		jmethodID read = (*env)->GetMethodID(env, c, "read", "([B)I");
		jmethodID close = (*env)->GetMethodID(env, c, "close", "()V");
		jbyteArray buf = (*env)->NewByteArray(env, 4096);
		while ((n = (*env)->CallIntMethod(env, in, read, buf)) > 0 && !(*env)->ExceptionCheck(env)) {
			if (!(more = realloc(text, len + n + 1)))
				break;
			text = more;
			(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)text + len);
			len += n;
		}
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, in, close);
	}
	if ((*env)->ExceptionCheck(env)) {	/* no such asset: no items */
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (text)
		text[len] = '\0';
	return text;
}

/* Lines `name price relatedApp [category]`; '#' starts a comment line. */
static int parse(char *text, fx_item *table)
{
	char *line, *next, category[16];
	fx_item *it;
	int n = 0;

	for (line = strtok_r(text, "\r\n", &next); line && n < MAX_ITEMS; line = strtok_r(NULL, "\r\n", &next)) {
		it = &table[n];
		memset(it, 0, sizeof *it);
		category[0] = '\0';
		if (line[0] == '#' || sscanf(line, "%63s %d %15s %15s", it->name, &it->price, it->app, category) < 3)
			continue;
		if ((it->category = category_of(category[0] ? category : it->name)) < 0)
			continue;
		if (strcmp(it->app, "-") == 0)
			it->app[0] = '\0';
		it->owned = it->price == 0 && !it->app[0];
		n++;
	}
	return n;
}

/* A String[] of n strings laid stride bytes apart. */
static jobjectArray string_array(JNIEnv *env, int n, const char *strings, size_t stride)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	jstring s;
	int i;
	for (i = 0; a && i < n; i++) {
		s = (*env)->NewStringUTF(env, strings + i * stride);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return a;
}

static void key_of(char *key, const char *state, const char *name)
{
	snprintf(key, KEY_SIZE, "%s.%s", state, name);
}

/* Ownership and on/off last through JNIRes.checkPlist/updatePlist (SharedPreferences, needing
 * JNIRes.mainAct); without them the state stays in memory only. */
static void load_states(JNIEnv *env, fx_item *table, int n)
{
	char keys[2 * MAX_ITEMS][KEY_SIZE];
	jclass res = zb2_res_class(env);
	jmethodID m = res ? (*env)->GetStaticMethodID(env, res, "checkPlist",
		"(Ljava/lang/String;[Ljava/lang/String;)[Ljava/lang/String;") : NULL;
	jobjectArray vals;
	jstring v;
	const char *s;
	int i;

	for (i = 0; i < n; i++) {
		key_of(keys[2 * i], "owned", table[i].name);
		key_of(keys[2 * i + 1], "on", table[i].name);
	}
	vals = m ? (*env)->CallStaticObjectMethod(env, res, m, (*env)->NewStringUTF(env, ITEMS_PLIST),
		string_array(env, 2 * n, keys[0], KEY_SIZE)) : NULL;
	for (i = 0; vals && !(*env)->ExceptionCheck(env) && i < 2 * n; i++) {
		v = (*env)->GetObjectArrayElement(env, vals, i);
		if (v && (s = (*env)->GetStringUTFChars(env, v, NULL))) {
			if (s[0] && i % 2 == 0)
				table[i / 2].owned = atoi(s);
			else if (s[0])
				table[i / 2].on = atoi(s);
			(*env)->ReleaseStringUTFChars(env, v, s);
		}
		(*env)->DeleteLocalRef(env, v);
	}
	(*env)->ExceptionClear(env);
}

static void store_state(JNIEnv *env, const char *state, const char *name, int value)
{
	char key[KEY_SIZE], val[12];
	jclass res = zb2_res_class(env);
	jmethodID m = res ? (*env)->GetStaticMethodID(env, res, "updatePlist",
		"(Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;)V") : NULL;

	key_of(key, state, name);
	snprintf(val, sizeof val, "%d", value);
	if (m)
		(*env)->CallStaticVoidMethod(env, res, m, (*env)->NewStringUTF(env, ITEMS_PLIST),
			string_array(env, 1, key, 0), string_array(env, 1, val, 0));
	(*env)->ExceptionClear(env);
}

void zb2_items_load(JNIEnv *env, jobject am)
{
	fx_item *table = calloc(MAX_ITEMS, sizeof *table);
	char *text = am ? read_asset(env, am, ITEMS_FILE) : NULL;
	jobject ref = am ? (*env)->NewGlobalRef(env, am) : NULL;
	int n = text && table ? parse(text, table) : 0;

	free(text);
	load_states(env, table, n);
	pthread_mutex_lock(&zb2_lock);
	if (assets)
		(*env)->DeleteGlobalRef(env, assets);
	assets = ref;
	memcpy(items, table, sizeof table[0] * n);
	n_items = n;
	zb2_items_apply();
	pthread_mutex_unlock(&zb2_lock);
	free(table);
}

void zb2_items_apply(void)
{
	int i;
	for (i = 0; i < n_items; i++)
		items[i].drawn = items[i].on;
}

/* Names of the items of a category (-1 for all) in one of the states. Never null. */
static jobjectArray item_list(JNIEnv *env, int category, int which)
{
	static char names[MAX_ITEMS][NAME_SIZE];
	jobjectArray a;
	fx_item *it;
	int i, n = 0;

	pthread_mutex_lock(&zb2_lock);
	for (i = 0; i < n_items; i++) {
		it = &items[i];
		if ((category < 0 || it->category == category)
			&& (which == ALL || (which == OWNED && it->owned) || (which == NOT_OWNED && !it->owned)
				|| (which == ON_FACE && it->on)))
			strcpy(names[n++], it->name);
	}
	a = string_array(env, n, names[0], NAME_SIZE);
	pthread_mutex_unlock(&zb2_lock);
	return a;
}

#define ITEM_LISTS(Cat, category) \
JNIEXPORT jobjectArray JNICALL ZB2_FN(getFx##Cat##ItemList)(JNIEnv *env, jclass cls) \
	{ return item_list(env, category, ALL); } \
JNIEXPORT jobjectArray JNICALL ZB2_FN(getFx##Cat##OwnedItemList)(JNIEnv *env, jclass cls) \
	{ return item_list(env, category, OWNED); } \
JNIEXPORT jobjectArray JNICALL ZB2_FN(getFx##Cat##NotOwnedItemList)(JNIEnv *env, jclass cls) \
	{ return item_list(env, category, NOT_OWNED); }

ITEM_LISTS(Eye, EYE)
ITEM_LISTS(Mouth, MOUTH)
ITEM_LISTS(Skin, SKIN)
ITEM_LISTS(Prop, PROP)
ITEM_LISTS(Filter, FILTER)
ITEM_LISTS(Xmas, XMAS)
ITEM_LISTS(Halloween, HALLOWEEN)
ITEM_LISTS(Valentine, VALENTINE)
ITEM_LISTS(Necrodia, NECRODIA)

JNIEXPORT jobjectArray JNICALL ZB2_FN(getItemListOfCurrentFace)(JNIEnv *env, jclass cls)
{
	return item_list(env, -1, ON_FACE);
}

/* Reads the table and the stored states again. */
JNIEXPORT void JNICALL ZB2_FN(renewFxItemList)(JNIEnv *env, jclass cls)
{
	jobject am;
	pthread_mutex_lock(&zb2_lock);
	am = assets ? (*env)->NewLocalRef(env, assets) : NULL;
	pthread_mutex_unlock(&zb2_lock);
	if (am)
		zb2_items_load(env, am);
}

JNIEXPORT jstring JNICALL ZB2_FN(getFxThumbnailPathWithName)(JNIEnv *env, jclass cls, jstring name)
{
	char n[NAME_SIZE], path[NAME_SIZE + 32];
	zb2_jstring(env, name, n, sizeof n);
	snprintf(path, sizeof path, "items/%s/thumb.png", n);
	return (*env)->NewStringUTF(env, path);
}

enum { PRICE, ON_OFF };

static jint item_value(JNIEnv *env, jstring name, int what)
{
	char n[NAME_SIZE];
	fx_item *it;
	jint v = 0;

	zb2_jstring(env, name, n, sizeof n);
	pthread_mutex_lock(&zb2_lock);
	if ((it = find(n)))
		v = what == PRICE ? it->price : it->on;
	pthread_mutex_unlock(&zb2_lock);
	return v;
}

JNIEXPORT jint JNICALL ZB2_FN(getBrainPriceWithItemName)(JNIEnv *env, jclass cls, jstring name)
{
	return item_value(env, name, PRICE);
}

JNIEXPORT jint JNICALL ZB2_FN(getOnOffWithItemName)(JNIEnv *env, jclass cls, jstring name)
{
	return item_value(env, name, ON_OFF);
}

JNIEXPORT jint JNICALL ZB2_FN(fxItemIsFilter)(JNIEnv *env, jclass cls, jstring name)
{
	char n[NAME_SIZE];
	zb2_jstring(env, name, n, sizeof n);
	return is_filter(n);
}

JNIEXPORT jint JNICALL ZB2_FN(fxItemDrawsFg)(JNIEnv *env, jclass cls, jstring name)
{
	char n[NAME_SIZE];
	zb2_jstring(env, name, n, sizeof n);
	return draws_fg(n);
}

JNIEXPORT jstring JNICALL ZB2_FN(getRelatedApplicationWithItemName)(JNIEnv *env, jclass cls, jstring name)
{
	char n[NAME_SIZE], app[16] = "";
	fx_item *it;

	zb2_jstring(env, name, n, sizeof n);
	pthread_mutex_lock(&zb2_lock);
	if ((it = find(n)))
		strcpy(app, it->app);
	pthread_mutex_unlock(&zb2_lock);
	return (*env)->NewStringUTF(env, app);
}

/* Sets and stores the owned (OWNED) or on (ON_FACE) state of a known item; others are ignored. */
static void set_state(JNIEnv *env, jstring name, int which, int value)
{
	char n[NAME_SIZE];
	fx_item *it;

	zb2_jstring(env, name, n, sizeof n);
	pthread_mutex_lock(&zb2_lock);
	if ((it = find(n))) {
		if (which == OWNED)
			it->owned = value;
		else
			it->on = value;
	}
	pthread_mutex_unlock(&zb2_lock);
	if (it)
		store_state(env, which == OWNED ? "owned" : "on", n, value);
}

JNIEXPORT void JNICALL ZB2_FN(setOnOffFxItemOfName)(JNIEnv *env, jclass cls, jstring name, jint onOff)
{
	set_state(env, name, ON_FACE, onOff != 0);
}

JNIEXPORT void JNICALL ZB2_FN(setOwnedWithItemName)(JNIEnv *env, jclass cls, jstring name, jint owned)
{
	set_state(env, name, OWNED, owned != 0);
}

/* Applies the on/off set to the drawing, then tells Java (runs on the GL thread). */
JNIEXPORT void JNICALL ZB2_FN(updateDrawWithFxItemList)(JNIEnv *env, jclass cls, jint num)
{
	pthread_mutex_lock(&zb2_lock);
	zb2_items_apply();
	pthread_mutex_unlock(&zb2_lock);
	zb2_res_call(env, "updateFxItemsDone", "()V");
}

static void fill_circle(unsigned char *rgb, int w, int h, double cx, double cy, double r, unsigned colour)
{
	int x, y;
	unsigned char *p;
	for (y = (int)(cy - r); y <= (int)(cy + r); y++) {
		for (x = (int)(cx - r); x <= (int)(cx + r); x++) {
			if (x < 0 || y < 0 || x >= w || y >= h || (x - cx) * (x - cx) + (y - cy) * (y - cy) > r * r)
				continue;
			p = rgb + ((size_t)y * w + x) * 3;
			p[0] = colour >> 16;
			p[1] = colour >> 8 & 0xff;
			p[2] = colour & 0xff;
		}
	}
}

/* A filter mixes a third of its own colour (from its name) into every pixel. */
static void tint(unsigned char *rgb, int w, int h, const char *name)
{
	unsigned colour = 2166136261u;
	size_t i;
	int c;
	for (; *name; name++)
		colour = (colour ^ (unsigned char)*name) * 16777619u;
	for (i = 0; i < (size_t)w * h * 3; i++) {
		c = colour >> (16 - i % 3 * 8) & 0xff;
		rgb[i] = (rgb[i] * 2 + (c | 0x40)) / 3;
	}
}

/* A solid mark in the item's category colour: on the eyes, the mouth, the cheeks (skin) or the
 * forehead (props and seasonal items). */
static void mark(unsigned char *rgb, int w, int h, const double *pts, double r, const fx_item *it)
{
	unsigned colour = category_colours[it->category];
	double ex = (pts[0] + pts[2]) / 2, ey = (pts[1] + pts[3]) / 2;

	switch (category_of(it->name)) {
	case EYE:
		fill_circle(rgb, w, h, pts[0], pts[1], r, colour);
		fill_circle(rgb, w, h, pts[2], pts[3], r, colour);
		break;
	case MOUTH:
		fill_circle(rgb, w, h, pts[4], pts[5], r, colour);
		break;
	case SKIN:
		fill_circle(rgb, w, h, pts[0], (pts[1] + pts[5]) / 2, r * 0.7, colour);
		fill_circle(rgb, w, h, pts[2], (pts[3] + pts[5]) / 2, r * 0.7, colour);
		break;
	default:
		fill_circle(rgb, w, h, ex + (ex - pts[4]) * 0.8, ey + (ey - pts[5]) * 0.8, r * 1.2, colour);
	}
}

void zb2_items_paint(unsigned char *rgb, int w, int h, const double pts[6], double r)
{
	int pass, i;
	/* marks behind the filters, the filters' tint, then the marks in front */
	for (pass = 0; pass < 3; pass++) {
		for (i = 0; i < n_items; i++) {
			if (!items[i].drawn)
				continue;
			if (is_filter(items[i].name)) {
				if (pass == 1)
					tint(rgb, w, h, items[i].name);
			} else if (pass == (draws_fg(items[i].name) ? 2 : 0)) {
				mark(rgb, w, h, pts, r, &items[i]);
			}
		}
	}
}
