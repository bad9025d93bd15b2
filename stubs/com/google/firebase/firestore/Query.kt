// Stand-in for Firestore's Query (see FirebaseFirestore.kt): filters and an order applied to the
// documents directly under one collection path when get() runs.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val steps: List<(List<DocumentSnapshot>) -> List<DocumentSnapshot>>
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun then(step: (List<DocumentSnapshot>) -> List<DocumentSnapshot>) = Query(db, path, steps + step)

    fun whereEqualTo(field: String, value: Any?) = then { ds -> ds.filter { same(it.data?.get(field), value) } }

    fun whereArrayContains(field: String, value: Any) =
        then { ds -> ds.filter { d -> (d.data?.get(field) as? List<*>)?.any { same(it, value) } == true } }

    fun whereIn(field: String, values: List<Any?>) =
        then { ds -> ds.filter { d -> values.any { same(d.data?.get(field), it) } } }

    // As in Firestore, documents without the field are left out of an ordered query.
    fun orderBy(field: String, direction: Direction) = then { ds ->
        val sorted = ds.filter { it.data?.get(field) != null }.sortedWith { a, b -> compare(a.data!![field], b.data!![field]) }
        if (direction == Direction.DESCENDING) sorted.reversed() else sorted
    }

    fun get(): Task<QuerySnapshot> = db.run {
        val prefix = "$path/"
        // Results keep write order, while Firestore sorts unordered results by document id.
        var found = db.docs.keys.filter { it.startsWith(prefix) && '/' !in it.removePrefix(prefix) }.map { db.snapshot(it) }
        for (step in steps) found = step(found)
        QuerySnapshot(found)
    }

    private companion object {
        fun same(a: Any?, b: Any?) =
            if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

        @Suppress("UNCHECKED_CAST")
        fun compare(a: Any?, b: Any?): Int =
            if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble())
            else (a as Comparable<Any>).compareTo(b as Any)
    }
}
