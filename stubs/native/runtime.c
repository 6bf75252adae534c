/*
 * Stand-in for the runtime's native half in libv (see engine.h): the calls the Java side relies on
 * do their real work here. LibraryLoader.setenv exports the variable with setenv(3), and
 * Library.resolveLinkages reads the DT_NEEDED entries of an ELF file.
 */
#include <elf.h>
#include <stdlib.h>

#include "engine.h"

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_init(JNIEnv *env, jclass clazz) {
    engine_line line;
    engine_begin(&line, "LibraryLoader.init");
    engine_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_debugWait(JNIEnv *env, jclass clazz) {
    engine_line line;
    engine_begin(&line, "LibraryLoader.debugWait");
    engine_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_setenv(JNIEnv *env, jclass clazz, jstring name, jstring value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(n, v, 1);
    engine_line line;
    engine_begin(&line, "LibraryLoader.setenv");
    engine_argument(&line, n);
    engine_argument(&line, v);
    engine_end(env, &line);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

/* Collects the names of the DT_NEEDED entries of the ELF image at data, at most max of them. */
#define NEEDED(Ehdr, Shdr, Dyn)                                                              \
    static int needed_##Ehdr(const unsigned char *data, size_t size, const char **names, int max) { \
        const Ehdr *header = (const Ehdr *) data;                                            \
        int count = 0;                                                                       \
        if (size < sizeof(Ehdr) || header->e_shoff + (size_t) header->e_shnum * sizeof(Shdr) > size) \
            return 0;                                                                        \
        const Shdr *sections = (const Shdr *) (data + header->e_shoff);                      \
        for (int i = 0; i < header->e_shnum; i++) {                                          \
            if (sections[i].sh_type != SHT_DYNAMIC || sections[i].sh_link >= header->e_shnum) \
                continue;                                                                    \
            const Shdr *strings = &sections[sections[i].sh_link];                            \
            const Dyn *entry = (const Dyn *) (data + sections[i].sh_offset);                 \
            const Dyn *end = (const Dyn *) (data + sections[i].sh_offset + sections[i].sh_size); \
            for (; entry < end && entry->d_tag != DT_NULL && count < max; entry++) {         \
                if (entry->d_tag == DT_NEEDED && strings->sh_offset + entry->d_un.d_val < size) \
                    names[count++] = (const char *) data + strings->sh_offset + entry->d_un.d_val; \
            }                                                                                \
        }                                                                                    \
        return count;                                                                        \
    }

NEEDED(Elf32_Ehdr, Elf32_Shdr, Elf32_Dyn)
NEEDED(Elf64_Ehdr, Elf64_Shdr, Elf64_Dyn)

JNIEXPORT jobjectArray JNICALL Java_com_drarovex_Library_resolveLinkages(JNIEnv *env, jobject self, jstring path) {
    const char *names[256];
    int count = 0;
    unsigned char *data = NULL;
    size_t size = 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (file != NULL) {
        fseek(file, 0, SEEK_END);
        size = (size_t) ftell(file);
        fseek(file, 0, SEEK_SET);
        data = malloc(size);
        if (data != NULL && fread(data, 1, size, file) == size && size > EI_CLASS
                && memcmp(data, ELFMAG, SELFMAG) == 0) {
            count = data[EI_CLASS] == ELFCLASS64
                    ? needed_Elf64_Ehdr(data, size, names, 256)
                    : needed_Elf32_Ehdr(data, size, names, 256);
        }
        fclose(file);
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, names[i]));
    free(data);
    return result;
}
