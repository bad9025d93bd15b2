// Stand-ins for Firestore's DocumentSnapshot and QuerySnapshot (see FirebaseFirestore.kt): copies of
// the stored fields taken when the read ran.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any>?) {
    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?

    fun getDouble(field: String) = (data?.get(field) as Number?)?.toDouble()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}
