/*
 * Stand-in for the native PDF renderer library "pdf" (libpdf.so) behind
 * com.obnomex.pdf.engine.PDFCore's native methods.
 *
 * It opens the real PDF file, walks its page tree (catalog /Pages, /Kids, with inherited
 * /MediaBox and /Rotate) and reports the page count and each page's size in points. It renders
 * no content: the render calls fill the bitmap white through Bitmap.eraseColor (there is no
 * libjnigraphics on the host). State is kept per PDFCore instance in its "handle" field.
 * Objects kept in compressed object streams (/Type /ObjStm, FlateDecode) are read through zlib.
 * Plain C, no platform code: builds with gcc (-lz) on x86 and Arm. Files whose page tree cannot be
 * walked fall back to counting /Type /Page objects.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

typedef struct {
	long num;
	size_t off;
} obj_entry;

typedef struct {
	char *buf;
	size_t len;
	obj_entry *objs;
	int nobjs;
	int count;
	int cap;
	int *width;
	int *height;
	int selected;
} pdf_doc;

/* ---- tokenizer over the file buffer ---- */

static int is_ws(char c) {
	return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '\0';
}

static int is_delim(char c) {
	return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
}

static size_t skip_ws(const pdf_doc *d, size_t p) {
	while (p < d->len) {
		if (is_ws(d->buf[p])) {
			p++;
		} else if (d->buf[p] == '%') {
			while (p < d->len && d->buf[p] != '\n' && d->buf[p] != '\r')
				p++;
		} else {
			break;
		}
	}
	return p;
}

/* Returns the position after the token starting at p (p must be past white space). */
static size_t skip_token(const pdf_doc *d, size_t p) {
	if (p >= d->len)
		return p;
	char c = d->buf[p];
	if (c == '<' && p + 1 < d->len && d->buf[p + 1] == '<')
		return p + 2;
	if (c == '>' && p + 1 < d->len && d->buf[p + 1] == '>')
		return p + 2;
	if (c == '[' || c == ']' || c == '{' || c == '}')
		return p + 1;
	if (c == '(') {
		int depth = 0;
		while (p < d->len) {
			if (d->buf[p] == '\\') {
				p += 2;
				continue;
			}
			if (d->buf[p] == '(')
				depth++;
			else if (d->buf[p] == ')' && --depth == 0)
				return p + 1;
			p++;
		}
		return p;
	}
	if (c == '<') {
		while (p < d->len && d->buf[p] != '>')
			p++;
		return p + 1;
	}
	if (c == '/')
		p++;
	while (p < d->len && !is_ws(d->buf[p]) && !is_delim(d->buf[p]))
		p++;
	return p;
}

/* Skips one whole value (a dictionary or array with its contents, or a single token). */
static size_t skip_value(const pdf_doc *d, size_t p) {
	p = skip_ws(d, p);
	if (p >= d->len)
		return p;
	int depth = 0;
	do {
		p = skip_ws(d, p);
		if (p >= d->len)
			return p;
		const char *t = d->buf + p;
		if (t[0] == '[' || (t[0] == '<' && p + 1 < d->len && t[1] == '<'))
			depth++;
		else if (t[0] == ']' || (t[0] == '>' && p + 1 < d->len && t[1] == '>'))
			depth--;
		p = skip_token(d, p);
	} while (depth > 0);
	return p;
}

static int token_is(const pdf_doc *d, size_t p, const char *s) {
	size_t n = strlen(s);
	size_t e = skip_token(d, p);
	return e - p == n && memcmp(d->buf + p, s, n) == 0;
}

/* ---- objects ---- */

static int is_digit(char c) {
	return c >= '0' && c <= '9';
}

/* Finds every "N G obj" in the file; a later definition of N replaces an earlier one. */
static void index_objects(pdf_doc *d) {
	int cap = 64;
	d->objs = malloc(sizeof(obj_entry) * cap);
	d->nobjs = 0;
	for (size_t p = 0; p + 3 <= d->len; p++) {
		if (memcmp(d->buf + p, "obj", 3) != 0 || (p + 3 < d->len && !is_ws(d->buf[p + 3]) && !is_delim(d->buf[p + 3])))
			continue;
		size_t q = p;
		while (q > 0 && is_ws(d->buf[q - 1]))
			q--;
		size_t ge = q;
		while (q > 0 && is_digit(d->buf[q - 1]))
			q--;
		if (q == ge || q == 0)
			continue;
		size_t ns = q;
		while (ns > 0 && is_ws(d->buf[ns - 1]))
			ns--;
		if (ns == q)
			continue;
		size_t ne = ns;
		while (ns > 0 && is_digit(d->buf[ns - 1]))
			ns--;
		if (ns == ne || (ns > 0 && !is_ws(d->buf[ns - 1])))
			continue;
		long num = strtol(d->buf + ns, NULL, 10);
		int i;
		for (i = 0; i < d->nobjs && d->objs[i].num != num; i++)
			;
		if (i == d->nobjs) {
			if (d->nobjs == cap) {
				cap *= 2;
				d->objs = realloc(d->objs, sizeof(obj_entry) * cap);
			}
			d->nobjs++;
		}
		d->objs[i].num = num;
		d->objs[i].off = p + 3;
	}
}

/* Position of the value of object num, or (size_t)-1. */
static size_t find_object(const pdf_doc *d, long num) {
	for (int i = 0; i < d->nobjs; i++)
		if (d->objs[i].num == num)
			return skip_ws(d, d->objs[i].off);
	return (size_t) -1;
}

/* If the value at p is a reference "N G R", returns N, else -1. */
static long ref_at(const pdf_doc *d, size_t p) {
	p = skip_ws(d, p);
	if (p >= d->len || !is_digit(d->buf[p]))
		return -1;
	long num = strtol(d->buf + p, NULL, 10);
	size_t q = skip_ws(d, skip_token(d, p));
	if (q >= d->len || !is_digit(d->buf[q]))
		return -1;
	q = skip_ws(d, skip_token(d, q));
	return token_is(d, q, "R") ? num : -1;
}

/* Follows a reference at p to the referenced object's value. */
static size_t resolve(const pdf_doc *d, size_t p) {
	long r = ref_at(d, p);
	return r < 0 ? skip_ws(d, p) : find_object(d, r);
}

/* Value of a top-level key of the dictionary at p, or (size_t)-1. */
static size_t dict_get(const pdf_doc *d, size_t p, const char *key) {
	if (p == (size_t) -1)
		return p;
	p = skip_ws(d, p);
	if (!token_is(d, p, "<<"))
		return (size_t) -1;
	p = skip_token(d, p);
	size_t klen = strlen(key);
	for (;;) {
		p = skip_ws(d, p);
		if (p >= d->len || token_is(d, p, ">>"))
			return (size_t) -1;
		size_t e = skip_token(d, p);
		int match = d->buf[p] == '/' && e - p - 1 == klen && memcmp(d->buf + p + 1, key, klen) == 0;
		if (match)
			return skip_ws(d, e);
		size_t v = skip_ws(d, e);
		if (ref_at(d, v) >= 0) /* a reference value "N G R" is three tokens */
			p = skip_token(d, skip_ws(d, skip_token(d, skip_ws(d, skip_token(d, v)))));
		else
			p = skip_value(d, v);
	}
}

static int name_is(const pdf_doc *d, size_t p, const char *name) {
	if (p == (size_t) -1)
		return 0;
	p = skip_ws(d, p);
	size_t e = skip_token(d, p);
	return d->buf[p] == '/' && e - p - 1 == strlen(name) && memcmp(d->buf + p + 1, name, e - p - 1) == 0;
}

/* Reads four numbers of a box array at p; returns 1 on success. */
static int read_box(const pdf_doc *d, size_t p, double box[4]) {
	if (p == (size_t) -1)
		return 0;
	p = resolve(d, p);
	if (p == (size_t) -1 || !token_is(d, p, "["))
		return 0;
	p = skip_token(d, p);
	for (int i = 0; i < 4; i++) {
		p = skip_ws(d, p);
		if (p >= d->len || token_is(d, p, "]"))
			return 0;
		box[i] = strtod(d->buf + p, NULL);
		p = skip_token(d, p);
	}
	return 1;
}

static void add_page(pdf_doc *d, const double box[4], int rotate) {
	if (d->count == d->cap) {
		d->cap = d->cap ? d->cap * 2 : 16;
		d->width = realloc(d->width, sizeof(int) * d->cap);
		d->height = realloc(d->height, sizeof(int) * d->cap);
	}
	double w = box[2] - box[0], h = box[3] - box[1];
	if (w < 0)
		w = -w;
	if (h < 0)
		h = -h;
	int iw = (int) (w + 0.5), ih = (int) (h + 0.5);
	if (iw < 1)
		iw = 1;
	if (ih < 1)
		ih = 1;
	rotate = ((rotate % 360) + 360) % 360;
	d->width[d->count] = rotate == 90 || rotate == 270 ? ih : iw;
	d->height[d->count] = rotate == 90 || rotate == 270 ? iw : ih;
	d->count++;
}

/* Walks the page tree from the node at p, passing down /MediaBox and /Rotate. */
static void walk(pdf_doc *d, size_t p, const double inherited[4], int rotate, int depth) {
	if (p == (size_t) -1 || depth > 32 || d->count > 100000)
		return;
	double box[4];
	memcpy(box, inherited, sizeof(box));
	read_box(d, dict_get(d, p, "MediaBox"), box);
	size_t r = dict_get(d, p, "Rotate");
	if (r != (size_t) -1)
		rotate = (int) strtol(d->buf + resolve(d, r), NULL, 10);
	size_t kids = dict_get(d, p, "Kids");
	if (name_is(d, dict_get(d, p, "Type"), "Page") || kids == (size_t) -1) {
		add_page(d, box, rotate);
		return;
	}
	kids = resolve(d, kids);
	if (kids == (size_t) -1 || !token_is(d, kids, "["))
		return;
	size_t q = skip_token(d, kids);
	for (;;) {
		q = skip_ws(d, q);
		if (q >= d->len || token_is(d, q, "]"))
			return;
		long ref = ref_at(d, q);
		if (ref < 0)
			return;
		walk(d, find_object(d, ref), box, rotate, depth + 1);
		q = skip_token(d, skip_ws(d, skip_token(d, skip_ws(d, skip_token(d, q)))));
	}
}

/* Root page tree node: the trailer's /Root catalog, else any /Type /Catalog object. */
static size_t find_page_tree(const pdf_doc *d) {
	size_t catalog = (size_t) -1;
	for (size_t p = d->len; p-- > 7 && catalog == (size_t) -1;) {
		if (memcmp(d->buf + p - 7, "trailer", 7) == 0) {
			size_t root = dict_get(d, skip_ws(d, p), "Root");
			if (root != (size_t) -1)
				catalog = resolve(d, root);
		}
	}
	for (int i = 0; i < d->nobjs && catalog == (size_t) -1; i++) {
		size_t o = skip_ws(d, d->objs[i].off);
		if (name_is(d, dict_get(d, o, "Type"), "Catalog"))
			catalog = o;
	}
	size_t pages = dict_get(d, catalog, "Pages");
	return pages == (size_t) -1 ? pages : resolve(d, pages);
}

static void add_object(pdf_doc *d, long num, size_t off, int replace, int *cap) {
	int i;
	for (i = 0; i < d->nobjs && d->objs[i].num != num; i++)
		;
	if (i < d->nobjs && !replace)
		return;
	if (i == d->nobjs) {
		if (d->nobjs == *cap) {
			*cap *= 2;
			d->objs = realloc(d->objs, sizeof(obj_entry) * *cap);
		}
		d->nobjs++;
	}
	d->objs[i].num = num;
	d->objs[i].off = off;
}

/* Inflates the stream of the object at p; returns a malloc'd buffer (length in *out_len) or NULL. */
static char *inflate_stream(const pdf_doc *d, size_t p, size_t *out_len) {
	size_t len_at = dict_get(d, p, "Length");
	size_t end = skip_value(d, p);
	end = skip_ws(d, end);
	if (len_at == (size_t) -1 || !token_is(d, end, "stream"))
		return NULL;
	size_t start = end + 6;
	if (start < d->len && d->buf[start] == '\r')
		start++;
	if (start < d->len && d->buf[start] == '\n')
		start++;
	long len = strtol(d->buf + resolve(d, len_at), NULL, 10);
	if (len <= 0 || start + (size_t) len > d->len)
		return NULL;
	z_stream z;
	memset(&z, 0, sizeof(z));
	if (inflateInit(&z) != Z_OK)
		return NULL;
	size_t cap = (size_t) len * 4 + 1024, n = 0;
	char *out = malloc(cap);
	z.next_in = (Bytef *) (d->buf + start);
	z.avail_in = (uInt) len;
	int rc;
	do {
		if (n == cap) {
			cap *= 2;
			out = realloc(out, cap);
		}
		z.next_out = (Bytef *) (out + n);
		z.avail_out = (uInt) (cap - n);
		rc = inflate(&z, Z_NO_FLUSH);
		n = cap - z.avail_out;
	} while (rc == Z_OK);
	inflateEnd(&z);
	if (rc != Z_STREAM_END) {
		free(out);
		return NULL;
	}
	*out_len = n;
	return out;
}

/* Adds the objects of every compressed object stream (/Type /ObjStm) to the buffer and the index. */
static void read_object_streams(pdf_doc *d) {
	int cap = d->nobjs * 2 + 16;
	d->objs = realloc(d->objs, sizeof(obj_entry) * cap);
	int plain = d->nobjs;
	for (int i = 0; i < plain; i++) {
		size_t o = skip_ws(d, d->objs[i].off);
		if (!name_is(d, dict_get(d, o, "Type"), "ObjStm"))
			continue;
		size_t first_at = dict_get(d, o, "First"), n_at = dict_get(d, o, "N");
		size_t filter = dict_get(d, o, "Filter");
		if (first_at == (size_t) -1 || n_at == (size_t) -1 || (filter != (size_t) -1 && !name_is(d, filter, "FlateDecode")))
			continue;
		long first = strtol(d->buf + resolve(d, first_at), NULL, 10);
		long count = strtol(d->buf + resolve(d, n_at), NULL, 10);
		size_t len = 0;
		char *data = inflate_stream(d, o, &len);
		if (data == NULL || first < 0 || (size_t) first > len) {
			free(data);
			continue;
		}
		/* appended behind a space; the header pairs "num offset" are read from the copy */
		size_t base = d->len + 1;
		d->buf = realloc(d->buf, base + len + 1);
		d->buf[d->len] = ' ';
		memcpy(d->buf + base, data, len);
		d->len = base + len;
		d->buf[d->len] = '\0';
		free(data);
		size_t q = base;
		for (long k = 0; k < count; k++) {
			q = skip_ws(d, q);
			long num = strtol(d->buf + q, NULL, 10);
			q = skip_ws(d, skip_token(d, q));
			long off = strtol(d->buf + q, NULL, 10);
			q = skip_token(d, q);
			if (base + first + off < d->len)
				add_object(d, num, base + first + off, 0, &cap);
		}
	}
}

static void free_doc(pdf_doc *d) {
	if (d == NULL)
		return;
	free(d->buf);
	free(d->objs);
	free(d->width);
	free(d->height);
	free(d);
}

static pdf_doc *open_doc(const char *path) {
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	pdf_doc *d = calloc(1, sizeof(pdf_doc));
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	fseek(f, 0, SEEK_SET);
	d->buf = malloc(len > 0 ? (size_t) len + 1 : 1);
	d->len = len > 0 ? fread(d->buf, 1, (size_t) len, f) : 0;
	d->buf[d->len] = '\0';
	fclose(f);
	d->selected = -1;
	if (d->len < 5 || memcmp(d->buf, "%PDF-", 5) != 0) {
		free_doc(d);
		return NULL;
	}
	index_objects(d);
	read_object_streams(d);
	const double letter[4] = {0, 0, 612, 792};
	walk(d, find_page_tree(d), letter, 0, 0);
	if (d->count == 0) {
		/* no usable page tree: every /Type /Page object in file order */
		for (int i = 0; i < d->nobjs; i++) {
			size_t o = skip_ws(d, d->objs[i].off);
			if (name_is(d, dict_get(d, o, "Type"), "Page")) {
				double box[4];
				memcpy(box, letter, sizeof(box));
				read_box(d, dict_get(d, o, "MediaBox"), box);
				add_page(d, box, 0);
			}
		}
	}
	return d;
}

/* ---- JNI ---- */

static jfieldID handle_field(JNIEnv *env, jobject self) {
	jclass cls = (*env)->GetObjectClass(env, self);
	return (*env)->GetFieldID(env, cls, "handle", "J");
}

static pdf_doc *doc_of(JNIEnv *env, jobject self) {
	return (pdf_doc *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

static void fill_white(JNIEnv *env, jobject bitmap) {
	if (bitmap == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID erase = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
	if (erase != NULL)
		(*env)->CallVoidMethod(env, bitmap, erase, (jint) 0xFFFFFFFF);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_setupPixelCache(JNIEnv *env, jclass cls, jint size) {
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject self) {
	free_doc(doc_of(env, self));
	(*env)->SetLongField(env, self, handle_field(env, self), (jlong) 0);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject self, jstring filename, jint cacheSize) {
	Java_com_obnomex_pdf_engine_PDFCore_releaseFile(env, self);
	if (filename == NULL)
		return 0;
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	pdf_doc *d = open_doc(path);
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (d == NULL)
		return 0;
	(*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) d);
	return d->count;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject self, jint index) {
	pdf_doc *d = doc_of(env, self);
	return d != NULL && index >= 0 && index < d->count ? d->width[index] : 612;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject self, jint index) {
	pdf_doc *d = doc_of(env, self);
	return d != NULL && index >= 0 && index < d->count ? d->height[index] : 792;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject self, jint index) {
	pdf_doc *d = doc_of(env, self);
	if (d != NULL)
		d->selected = index;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject self, jint index, jobject bitmap,
		jint x, jint y, jint pageW, jint pageH, jint maxW, jint maxH) {
	pdf_doc *d = doc_of(env, self);
	if (d == NULL || index < 0 || index >= d->count)
		return JNI_FALSE;
	fill_white(env, bitmap);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject self, jobject bitmap,
		jint x, jint y, jint pageW, jint pageH, jint maxW, jint maxH) {
	pdf_doc *d = doc_of(env, self);
	if (d == NULL)
		return JNI_FALSE;
	return Java_com_obnomex_pdf_engine_PDFCore_renderPage(env, self, d->selected, bitmap, x, y, pageW, pageH, maxW, maxH);
}
