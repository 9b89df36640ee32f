/*
 * Stand-in for the app's native crypto core (library tenvault_ffi), written over
 * libsodium and cJSON. It exports the UniFFI-style C ABI that the Kotlin binding in
 * src/main/java/uniffi/tenvault_ffi calls through JNA.
 *
 * Build: gcc -shared -fPIC -O2 -o OUT/libtenvault_ffi.so stubs/native/tenvault_ffi.c -lsodium -lcjson
 *
 * Strings travel as raw UTF-8 bytes in a RustBuffer (no length prefix). Argument buffers
 * are owned (and freed) by the callee. On failure status->code is 2 and error_buf holds
 * a UTF-8 message; the returned buffer is then empty.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sodium.h>
#include <cjson/cJSON.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

#define KEY_BYTES   crypto_aead_xchacha20poly1305_ietf_KEYBYTES
#define NONCE_BYTES crypto_aead_xchacha20poly1305_ietf_NPUBBYTES
#define TAG_BYTES   crypto_aead_xchacha20poly1305_ietf_ABYTES
#define SALT_BYTES  crypto_pwhash_SALTBYTES
#define B64         sodium_base64_VARIANT_ORIGINAL

/* Must match the constants checked in tenvault_ffi.kt. */
#define CONTRACT_VERSION            29u
#define CHECKSUM_CREATE_VAULT       17251u
#define CHECKSUM_ENCRYPT            40962u
#define CHECKSUM_DECRYPT            8733u
#define CHECKSUM_CHANGE_PASSWORD    55107u

static const RustBuffer EMPTY = {0, 0, NULL};

/* A NUL-terminated copy of an argument, with its byte length. */
typedef struct { char *p; size_t n; } Str;

static RustBuffer buf_from(const void *p, size_t n)
{
    RustBuffer b = EMPTY;
    b.data = malloc(n ? n : 1);
    if (b.data) {
        if (n) memcpy(b.data, p, n);
        b.capacity = b.len = n;
    }
    return b;
}

/* Takes ownership of an argument buffer: copies it, then wipes and frees the original. */
static Str take(RustBuffer b)
{
    Str s = {malloc(b.len + 1), b.len};
    if (s.p) {
        if (b.len) memcpy(s.p, b.data, b.len);
        s.p[b.len] = '\0';
    }
    if (b.data) {
        sodium_memzero(b.data, b.len);
        free(b.data);
    }
    return s;
}

static void drop(Str *s)
{
    if (s->p) {
        sodium_memzero(s->p, s->n);
        free(s->p);
    }
}

static RustBuffer finish(RustCallStatus *st, const char *err, RustBuffer out)
{
    if (!err) return out;
    st->code = 2;
    st->error_buf = buf_from(err, strlen(err));
    return EMPTY;
}

/* Decodes a JSON string of standard padded base64; returns the byte count or -1. */
static long b64_decode(const cJSON *item, unsigned char *out, size_t cap)
{
    size_t n;
    if (!cJSON_IsString(item)) return -1;
    if (sodium_base642bin(out, cap, item->valuestring, strlen(item->valuestring),
                          NULL, &n, NULL, B64) != 0) return -1;
    return (long)n;
}

/* Prints obj compactly into a new RustBuffer. Returns 0 on success. */
static int emit(const cJSON *obj, RustBuffer *out)
{
    char *s = cJSON_PrintUnformatted(obj);
    if (!s) return -1;
    *out = buf_from(s, strlen(s));
    cJSON_free(s);
    return out->data ? 0 : -1;
}

/* Seals msg under key with a fresh nonce and adds nonce_b64/ciphertext_b64 to obj. */
static int seal_into(cJSON *obj, const unsigned char *key, const unsigned char *msg, size_t n)
{
    unsigned char nonce[NONCE_BYTES];
    char nonce_b64[sodium_base64_ENCODED_LEN(NONCE_BYTES, B64)];
    size_t clen = n + TAG_BYTES, blen = sodium_base64_ENCODED_LEN(clen, B64);
    unsigned char *c = malloc(clen);
    char *c_b64 = malloc(blen);
    int ok = c && c_b64;

    if (ok) {
        randombytes_buf(nonce, sizeof nonce);
        crypto_aead_xchacha20poly1305_ietf_encrypt(c, NULL, msg, n, NULL, 0, NULL, nonce, key);
        sodium_bin2base64(nonce_b64, sizeof nonce_b64, nonce, sizeof nonce, B64);
        sodium_bin2base64(c_b64, blen, c, clen, B64);
        ok = cJSON_AddStringToObject(obj, "nonce_b64", nonce_b64) != NULL
            && cJSON_AddStringToObject(obj, "ciphertext_b64", c_b64) != NULL;
    }
    free(c);
    free(c_b64);
    return ok ? 0 : -1;
}

static int derive_kek(unsigned char kek[KEY_BYTES], const Str *pw, const unsigned char *salt)
{
    return crypto_pwhash(kek, KEY_BYTES, pw->p, pw->n, salt,
                         crypto_pwhash_OPSLIMIT_INTERACTIVE, crypto_pwhash_MEMLIMIT_INTERACTIVE,
                         crypto_pwhash_ALG_ARGON2ID13);
}

/* Opens the wrapped data key of meta with pw. Returns NULL on success, else a message. */
static const char *unwrap_dek(const Str *meta, const Str *pw, unsigned char dek[KEY_BYTES])
{
    unsigned char salt[SALT_BYTES], nonce[NONCE_BYTES], ct[KEY_BYTES + TAG_BYTES], kek[KEY_BYTES];
    cJSON *root = cJSON_ParseWithOpts(meta->p, NULL, 1);
    const cJSON *w = cJSON_GetObjectItemCaseSensitive(root, "wrapped_dek");
    const char *err = "invalid meta";

    if (b64_decode(cJSON_GetObjectItemCaseSensitive(root, "salt_b64"), salt, sizeof salt) == sizeof salt
        && b64_decode(cJSON_GetObjectItemCaseSensitive(w, "nonce_b64"), nonce, sizeof nonce) == sizeof nonce
        && b64_decode(cJSON_GetObjectItemCaseSensitive(w, "ciphertext_b64"), ct, sizeof ct) == sizeof ct) {
        if (derive_kek(kek, pw, salt) != 0)
            err = "key derivation failed";
        else if (crypto_aead_xchacha20poly1305_ietf_decrypt(dek, NULL, NULL, ct, sizeof ct,
                                                            NULL, 0, nonce, kek) != 0)
            err = "wrong password or damaged meta";
        else
            err = NULL;
    }
    sodium_memzero(kek, sizeof kek);
    cJSON_Delete(root);
    return err;
}

/* Builds a meta with a fresh salt that wraps dek under pw. Returns NULL on success. */
static const char *build_meta(const Str *pw, const unsigned char dek[KEY_BYTES], RustBuffer *out)
{
    unsigned char salt[SALT_BYTES], kek[KEY_BYTES];
    char salt_b64[sodium_base64_ENCODED_LEN(SALT_BYTES, B64)];
    cJSON *root = cJSON_CreateObject(), *w;
    const char *err = "out of memory";

    randombytes_buf(salt, sizeof salt);
    sodium_bin2base64(salt_b64, sizeof salt_b64, salt, sizeof salt, B64);
    if (derive_kek(kek, pw, salt) != 0)
        err = "key derivation failed";
    else if (cJSON_AddStringToObject(root, "salt_b64", salt_b64)
             && (w = cJSON_AddObjectToObject(root, "wrapped_dek")) != NULL
             && seal_into(w, kek, dek, KEY_BYTES) == 0 && emit(root, out) == 0)
        err = NULL;
    sodium_memzero(kek, sizeof kek);
    cJSON_Delete(root);
    return err;
}

static const char *start(const Str *a, const Str *b, const Str *c)
{
    if (sodium_init() < 0) return "libsodium init failed";
    if (!a->p || !b->p || (c && !c->p)) return "out of memory";
    return NULL;
}

uint32_t ffi_tenvault_ffi_uniffi_contract_version(void) { return CONTRACT_VERSION; }
uint16_t uniffi_tenvault_ffi_checksum_func_tv_create_vault(void) { return CHECKSUM_CREATE_VAULT; }
uint16_t uniffi_tenvault_ffi_checksum_func_tv_encrypt(void) { return CHECKSUM_ENCRYPT; }
uint16_t uniffi_tenvault_ffi_checksum_func_tv_decrypt(void) { return CHECKSUM_DECRYPT; }
uint16_t uniffi_tenvault_ffi_checksum_func_tv_change_password(void) { return CHECKSUM_CHANGE_PASSWORD; }

RustBuffer ffi_tenvault_ffi_rustbuffer_alloc(int64_t size, RustCallStatus *st)
{
    RustBuffer b = EMPTY;
    if (size < 0 || (uint64_t)size >= SIZE_MAX) return finish(st, "invalid buffer size", b);
    b.data = calloc((size_t)size ? (size_t)size : 1, 1);
    if (!b.data) return finish(st, "out of memory", b);
    b.capacity = b.len = (uint64_t)size;
    return b;
}

void ffi_tenvault_ffi_rustbuffer_free(RustBuffer b, RustCallStatus *st)
{
    (void)st;
    if (b.data) {
        sodium_memzero(b.data, b.len);
        free(b.data);
    }
}

RustBuffer uniffi_tenvault_ffi_fn_func_tv_create_vault(RustBuffer password, RustCallStatus *st)
{
    Str pw = take(password);
    unsigned char dek[KEY_BYTES];
    RustBuffer out = EMPTY;
    const char *err = start(&pw, &pw, NULL);

    if (!err) {
        crypto_aead_xchacha20poly1305_ietf_keygen(dek);
        err = build_meta(&pw, dek, &out);
    }
    sodium_memzero(dek, sizeof dek);
    drop(&pw);
    return finish(st, err, out);
}

RustBuffer uniffi_tenvault_ffi_fn_func_tv_encrypt(RustBuffer meta_json, RustBuffer password,
                                                  RustBuffer item_json, RustCallStatus *st)
{
    Str meta = take(meta_json), pw = take(password), item = take(item_json);
    unsigned char dek[KEY_BYTES];
    RustBuffer out = EMPTY;
    cJSON *parsed = NULL, *enc = NULL;
    const cJSON *id = NULL;
    const char *err = start(&meta, &pw, &item);

    if (!err) {
        parsed = cJSON_ParseWithOpts(item.p, NULL, 1);
        id = cJSON_GetObjectItemCaseSensitive(parsed, "id");
        if (!cJSON_IsString(id)) err = "item JSON has no string id";
    }
    if (!err) err = unwrap_dek(&meta, &pw, dek);
    if (!err) {
        enc = cJSON_CreateObject();
        if (!enc || !cJSON_AddStringToObject(enc, "id", id->valuestring)
            || !cJSON_AddNumberToObject(enc, "version", 1)
            || seal_into(enc, dek, (const unsigned char *)item.p, item.n) != 0
            || emit(enc, &out) != 0)
            err = "out of memory";
    }
    sodium_memzero(dek, sizeof dek);
    cJSON_Delete(parsed);
    cJSON_Delete(enc);
    drop(&meta);
    drop(&pw);
    drop(&item);
    return finish(st, err, out);
}

RustBuffer uniffi_tenvault_ffi_fn_func_tv_decrypt(RustBuffer meta_json, RustBuffer password,
                                                  RustBuffer enc_json, RustCallStatus *st)
{
    Str meta = take(meta_json), pw = take(password), enc = take(enc_json);
    unsigned char dek[KEY_BYTES], nonce[NONCE_BYTES];
    unsigned char *ct = NULL, *plain = NULL;
    unsigned long long plen = 0;
    long clen = -1;
    RustBuffer out = EMPTY;
    cJSON *parsed = NULL;
    const cJSON *c_item = NULL;
    const char *err = start(&meta, &pw, &enc);

    if (!err) {
        parsed = cJSON_ParseWithOpts(enc.p, NULL, 1);
        c_item = cJSON_GetObjectItemCaseSensitive(parsed, "ciphertext_b64");
        if (cJSON_IsString(c_item)) {
            size_t cap = strlen(c_item->valuestring) / 4 * 3 + 3;
            ct = malloc(cap);
            plain = malloc(cap);
            if (ct && plain) clen = b64_decode(c_item, ct, cap);
            else err = "out of memory";
        }
        if (!err && (clen < (long)TAG_BYTES
                     || b64_decode(cJSON_GetObjectItemCaseSensitive(parsed, "nonce_b64"),
                                   nonce, sizeof nonce) != sizeof nonce))
            err = "invalid encrypted item";
    }
    if (!err) err = unwrap_dek(&meta, &pw, dek);
    if (!err) {
        if (crypto_aead_xchacha20poly1305_ietf_decrypt(plain, &plen, NULL, ct, (unsigned long long)clen,
                                                       NULL, 0, nonce, dek) != 0)
            err = "damaged encrypted item";
        else if (!(out = buf_from(plain, (size_t)plen)).data)
            err = "out of memory";
        sodium_memzero(plain, (size_t)plen);
    }
    sodium_memzero(dek, sizeof dek);
    free(ct);
    free(plain);
    cJSON_Delete(parsed);
    drop(&meta);
    drop(&pw);
    drop(&enc);
    return finish(st, err, out);
}

RustBuffer uniffi_tenvault_ffi_fn_func_tv_change_password(RustBuffer meta_json, RustBuffer old_password,
                                                          RustBuffer new_password, RustCallStatus *st)
{
    Str meta = take(meta_json), old_pw = take(old_password), new_pw = take(new_password);
    unsigned char dek[KEY_BYTES];
    RustBuffer out = EMPTY;
    const char *err = start(&meta, &old_pw, &new_pw);

    if (!err) err = unwrap_dek(&meta, &old_pw, dek);
    if (!err) err = build_meta(&new_pw, dek, &out);
    sodium_memzero(dek, sizeof dek);
    drop(&meta);
    drop(&old_pw);
    drop(&new_pw);
    return finish(st, err, out);
}
