// Stand-in for Firestore's DocumentReference (see FirebaseFirestore.kt).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = db.run { db.snapshot(path) }

    fun set(data: Map<String, Any?>): Task<Void?> = db.run { db.write(path, data, merge = false); null }

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> =
        db.run { db.write(path, data, options.merge); null }

    // Like Firestore, an update of a document that does not exist fails.
    fun update(data: Map<String, Any?>): Task<Void?> = db.run {
        if (path !in db.docs) throw IllegalStateException("NOT_FOUND: No document to update: $path")
        db.write(path, data, merge = true)
        null
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void?> {
        val fields = linkedMapOf(field to value)
        // Dotted names stay literal keys here; Firestore's update reads them as nested field
        // paths.
        moreFieldsAndValues.toList().chunked(2).forEach { (k, v) -> fields[k as String] = v }
        return update(fields)
    }
}
