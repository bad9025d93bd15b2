// Stand-ins for Firestore's FieldValue sentinels and SetOptions (see FirebaseFirestore.kt). A sentinel
// is resolved against the field's current value when the write runs.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

abstract class FieldValue internal constructor() {
    internal abstract fun apply(current: Any?): Any

    companion object {
        fun increment(n: Double): FieldValue = object : FieldValue() {
            override fun apply(current: Any?) = ((current as? Number)?.toDouble() ?: 0.0) + n
        }

        fun arrayUnion(vararg elements: Any): FieldValue = object : FieldValue() {
            override fun apply(current: Any?): Any {
                val list = (current as? List<*>)?.toMutableList() ?: mutableListOf()
                elements.filter { it !in list }.forEach { list.add(it) }
                return list
            }
        }

        fun serverTimestamp(): FieldValue = object : FieldValue() {
            // Uses this device's clock; Firestore sets the time on the server.
            override fun apply(current: Any?) = Timestamp.now()
        }
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        fun merge() = SetOptions(true)
    }
}
