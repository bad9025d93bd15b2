// Stand-in for Firestore's CollectionReference (see FirebaseFirestore.kt): a query over every
// document directly under this path, which can also add documents with generated ids.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path, emptyList()) {
    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun add(data: Map<String, Any?>): Task<DocumentReference> = db.run {
        val ref = document((1..20).map { ID_CHARS.random() }.joinToString(""))
        db.write(ref.path, data, merge = false)
        ref
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
