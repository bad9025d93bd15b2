// Stand-in for Cloud Firestore (not served by any registry): an in-memory document store that keeps
// data only while the process lives. Only the members this app calls are here; each operation runs at
// once and hands back a completed play-services Task, so the app's `await()` calls work as written.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    // Document path ("negocios/n1/productos/p1") to its fields, in the order they were written.
    internal val docs = LinkedHashMap<String, MutableMap<String, Any>>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun <T> run(op: () -> T): Task<T> =
        try { Tasks.forResult(synchronized(this) { op() }) } catch (e: Exception) { Tasks.forException(e) }

    internal fun snapshot(path: String) = DocumentSnapshot(path.substringAfterLast('/'), docs[path]?.let { copy(it) })

    // Resolves FieldValue sentinels against the current value of each field.
    internal fun write(path: String, fields: Map<String, Any?>, merge: Boolean) {
        val doc = if (merge) docs.getOrPut(path) { LinkedHashMap() } else LinkedHashMap()
        for ((k, v) in fields) {
            val resolved = if (v is FieldValue) v.apply(doc[k]) else v
            // Unlike Firestore, which stores a null field, a null here removes the field.
            if (resolved == null) doc.remove(k) else doc[k] = copy(resolved)!!
        }
        docs[path] = doc
    }

    companion object {
        private val instance = FirebaseFirestore()
        /**
         * Unlike Firestore, getInstance needs no initialized FirebaseApp.
         */
        fun getInstance() = instance

        @Suppress("UNCHECKED_CAST")
        internal fun copy(value: Any?): Any? = when (value) {
            is Map<*, *> -> copy(value as Map<String, Any>)
            is List<*> -> value.map { copy(it) }
            else -> value
        }

        internal fun copy(map: Map<String, Any>): Map<String, Any> =
            map.mapValuesTo(LinkedHashMap()) { copy(it.value)!! }
    }
}
